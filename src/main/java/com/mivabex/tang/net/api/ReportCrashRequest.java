/*
 * Builds a token-bearing POST to the crash logger path, whose single exposed field, content,
 * carries the report text. The reply is parsed into a ResultResponse using the Type passed to the
 * constructor. Callers build that Type with an anonymous TypeToken so the generic ApiResponse
 * wrapper survives erasure. The test method wires both listeners, sets content to an empty string
 * and submits through HttpRequestSender.report rather than send.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import java.lang.reflect.Type;

public class ReportCrashRequest extends BaseRequest<ResultResponse> {
    public ReportCrashRequest(Response.Listener<ResultResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/logger/crash?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }

    @Expose
    public String content;

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only APIError instances are cast here; any other VolleyError reaches this
                // listener and nothing is done with it.
                if (volleyError instanceof APIError) {
                    APIError mAPIError = (APIError) volleyError;
                }
            }
        };
        Response.Listener<ResultResponse> successListener = new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {

            }
        };
        ReportCrashRequest request = new ReportCrashRequest(successListener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());

        request.content = "";
        HttpRequestSender.getInstance().report(request);
    }
}
