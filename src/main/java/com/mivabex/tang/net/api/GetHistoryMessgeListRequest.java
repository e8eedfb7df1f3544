/*
 * Builds a POST call for message history. Its public @Expose fields hold the query values,
 * getApiUrl adds the current session token to the endpoint, and the reply is typed as
 * GetMessageListResponse. The static test method shows the call order: create both listeners, wrap
 * the reply type in a TypeToken, then hand the request to the shared HttpRequestSender.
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

public class GetHistoryMessgeListRequest extends BaseRequest<GetMessageListResponse> {

    @Expose
    public int message_id;
    @Expose
    public int page_num = 10;
    @Expose
    public int order_id;

    public GetHistoryMessgeListRequest(Response.Listener<GetMessageListResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        // The token is read from the AccountManager singleton each time the URL is built, so it
        // reflects whoever is signed in at that moment.
        return HOST + "/customer/message/history?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Server-reported failures arrive as APIError and their message is toasted; any
                // other VolleyError goes to the network-error handler.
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
        GetHistoryMessgeListRequest request = new GetHistoryMessgeListRequest(listener, errorListener,
                new TypeToken<ApiResponse<GetMessageListResponse>>() {
                }.getType());
        HttpRequestSender.getInstance().send(request);
    }

}
