/*
 * Posts a phone number to the user_exist endpoint, with no token in the URL, and reads the reply's
 * exit field from CheckPhoneResponse. getApiUrl and getApiMethod give the inherited BaseRequest
 * its target and POST method. test() shows the call order: build error and success listeners,
 * construct the request with a TypeToken for the wrapped response, set phone, and pass it to the
 * HttpRequestSender singleton.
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

public class CheckPhoneRequest extends BaseRequest<CheckPhoneResponse> {

    @Expose
    public String phone;

    public CheckPhoneRequest(Listener<CheckPhoneResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Built without a token, so it does not read AccountManager.
        return HOST + "/customer/mine/user_exist";

    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs each failure at verbose level under the api tag before branching on the
                // error's type.
                DebugLog.v("api", "=== onErrorResponseerror===:");
                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<CheckPhoneResponse> listener = new Listener<CheckPhoneResponse>() {
            @Override
            public void onResponse(CheckPhoneResponse response) {
            }
        };

        CheckPhoneRequest request = new CheckPhoneRequest(listener, errorListener, new TypeToken<ApiResponse<CheckPhoneResponse>>() {
        }.getType());
        request.phone="13800000001";
        HttpRequestSender.getInstance().send(request);
    }
}
