/*
 * Posts phone, code and password to the phone-binding endpoint, without a token in the URL. The
 * reply is typed as RegisterResponse, which has the same three fields as LoginResponse. The test
 * method logs each error before splitting API errors from network failures, assigns all three
 * fields and sends the request through HttpRequestSender.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.lang.reflect.Type;

/**
 * 认证账户，绑定手机号
 */
public class RegisterRequest extends BaseRequest<RegisterResponse> {

    /**
     * All three are Strings and stay null until the caller assigns them; test sets each one before
     * sending.
     */
    @Expose
    public String phone;
    @Expose
    public String code;
    @Expose
    public String password;

    public RegisterRequest(Response.Listener<RegisterResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/bind_phone";
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for every failure, before the APIError check.
                DebugLog.v("api", "=== onErrorResponseerror===:");
                if (error instanceof APIError) {
                    // API errors are cast but produce nothing visible here; network failures still
                    // reach AppUtils.
                    APIError apiError = (APIError) error;
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<RegisterResponse> listener = new Response.Listener<RegisterResponse>() {
            @Override
            public void onResponse(RegisterResponse response) {
            }
        };
        // The TypeToken subclass keeps the generic reply type at runtime for the constructor's
        // Type argument.
        RegisterRequest request = new RegisterRequest(listener, errorListener,
                new TypeToken<ApiResponse<RegisterResponse>>() {
                }.getType());
        request.phone = "10000000000";
        request.code = "1234";
        request.password = "10000000000";
        HttpRequestSender.getInstance().send(request);
    }
}
