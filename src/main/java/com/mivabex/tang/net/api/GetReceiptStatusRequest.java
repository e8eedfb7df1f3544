/*
 * Posts an order_id to the order response endpoint, with the session token in the query string,
 * and types the reply as GetReceiptStatusResponse, whose fields are all strings. The test method
 * sets up a listener that toasts API errors and an empty success listener. It then builds the
 * request with the TypeToken-wrapped reply type and sends it through HttpRequestSender without
 * assigning order_id.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.lang.reflect.Type;

public class GetReceiptStatusRequest extends BaseRequest<GetReceiptStatusResponse> {

    @Expose
    public int order_id;

    public GetReceiptStatusRequest(Response.Listener<GetReceiptStatusResponse> listener,
                                   Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/order/response?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The cast gives access to getErrorMessage, which is the text the toast displays;
                // non-API errors go to AppUtils for network handling.
                if (error instanceof APIError) {
                    APIError apiError = (APIError) error;
                    ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<GetReceiptStatusResponse> listener = new Response
                .Listener<GetReceiptStatusResponse>() {
            @Override
            public void onResponse(GetReceiptStatusResponse response) {
            }
        };
        GetReceiptStatusRequest request = new GetReceiptStatusRequest(listener, errorListener,
                new TypeToken<ApiResponse<GetReceiptStatusResponse>>() {
                }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
