/*
 * Asks the server by POST for the messages of the orders listed in order_id_list, with the session
 * token in the query string. The reply is typed as GetMessageListResponse, the same result type
 * the history request uses. The test method builds both callbacks, wraps the reply type with a
 * TypeToken, fills the order list and sends through the HttpRequestSender singleton.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Request;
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

public class GetMessgeListRequest extends BaseRequest<GetMessageListResponse> {

    @Expose
    public int[] order_id_list;

    public GetMessgeListRequest(Response.Listener<GetMessageListResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/message/get_list?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof APIError) {
                    APIError apiError = (APIError) error;
                    ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<GetMessageListResponse> listener = new Response.Listener<GetMessageListResponse>() {
            @Override
            public void onResponse(GetMessageListResponse response) {
            }
        };
        // The anonymous TypeToken subclass keeps the generic ApiResponse<GetMessageListResponse>
        // type at runtime, which a plain class literal could not express.
        GetMessgeListRequest request = new GetMessgeListRequest(listener, errorListener,
                new TypeToken<ApiResponse<GetMessageListResponse>>() {
                }.getType());
        request.order_id_list = new int[]{};
        HttpRequestSender.getInstance().send(request);
    }

}
