/*
 * Sends phone, password and device_name by POST to the login endpoint. Unlike the token-bearing
 * requests in this package, its URL has no token, and its reply, LoginResponse, has a token field.
 * The test method logs every error first, then separates API errors from network failures, fills
 * fixed credentials and sends through HttpRequestSender.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.lang.reflect.Type;

/**
 * 帐号登陆
 */
public class LoginRequest extends BaseRequest<LoginResponse> {

    @Expose
    public String phone;
    @Expose
    public String password;
    @Expose
    public String device_name = AppEnv.getLoginDeviceName();

    public LoginRequest(Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/login";
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged before the type check, so every failure, API or network, leaves a trace.
                DebugLog.v("api", "=== onErrorResponseerror===:");
                if (error instanceof APIError) {
                    // API errors are cast here but produce no message to the user in this
                    // callback.
                    APIError apiError = (APIError) error;
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
            }
        };
        LoginRequest request = new LoginRequest(listener, errorListener,
                new TypeToken<ApiResponse<LoginResponse>>() {
                }.getType());
        request.phone = "10000000000";
        request.password = "10000000000";
        HttpRequestSender.getInstance().send(request);
    }
}
