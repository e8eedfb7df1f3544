/*
 * Requests orders by POST to the order list endpoint, with type and last_id as its @Expose values
 * and the session token appended to the URL. Replies are typed as GetReceiptListResponse, whose
 * end and order_list fields carry the result. The test method follows the usual sequence:
 * listeners, TypeToken-wrapped reply type, field values, then send.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;

import java.lang.reflect.Type;

public class GetReceiptListRequest extends BaseRequest<GetReceiptListResponse> {


    /**
     * Shares its name with the constructor's Type parameter. Inside the constructor the name
     * refers to that parameter, so this int is only set by assignment from outside, as test does.
     */
    @Expose
    public int type;
    @Expose
    public int last_id;

    public GetReceiptListRequest(Response.Listener<GetReceiptListResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/order/list?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Server errors are caught here without any message to the user; only non-API
                // failures reach the network-error helper.
                if (error instanceof APIError) {
                    APIError apiError = (APIError) error;
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<GetReceiptListResponse> listener = new Response
                .Listener<GetReceiptListResponse>() {
            @Override
            public void onResponse(GetReceiptListResponse response) {
            }
        };
        GetReceiptListRequest request = new GetReceiptListRequest(listener, errorListener,
                new TypeToken<ApiResponse<GetReceiptListResponse>>() {
                }.getType());
        request.type = 1;
        request.last_id = -1;
        HttpRequestSender.getInstance().send(request);
    }
}
