/*
 * Posts content text and a phone number to the feedback endpoint, with no token in the URL, and
 * reads the reply as a ResultResponse. getApiUrl and getApiMethod give the inherited BaseRequest
 * its target and POST method. test() shows the wiring: a logging error listener that routes
 * non-API failures to AppUtils.checkHttpResponseNetworkError, an empty success listener, a request
 * typed through TypeToken, then dispatch via the HttpRequestSender singleton.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.lang.reflect.Type;

public class FeedbackRequest extends BaseRequest<ResultResponse> {

    @Expose
    public String content;

    @Expose
    public String phone;

    public FeedbackRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Built without a token, so it does not read AccountManager state.
        return HOST + "/customer/mine/feedback";
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.v("api", "=== onErrorResponseerror===:");
                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<ResultResponse> listener = new Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
            }
        };

        // content and phone are not assigned before sending, so both stay null.
        FeedbackRequest request = new FeedbackRequest(listener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
