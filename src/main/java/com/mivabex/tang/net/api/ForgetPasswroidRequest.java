/*
 * Posts a phone number, its verification code and a password to the find_pwd endpoint, with no
 * token in the URL, and reads the reply as a ResultResponse. getApiUrl and getApiMethod tell the
 * inherited BaseRequest where and how to send it. test() shows the sequence: a logging error
 * listener, an empty success listener, a request typed through TypeToken, the three fields set,
 * then dispatch via the HttpRequestSender singleton.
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

public class ForgetPasswroidRequest extends BaseRequest<ResultResponse> {

    @Expose
    public String code;

    @Expose
    public String phone;

    @Expose
    public String password;


    public ForgetPasswroidRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // No token parameter, so this call does not depend on AccountManager.
        return HOST + "/customer/mine/find_pwd";
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs each failure at verbose level under the api tag. Non-API errors then go to
                // AppUtils.checkHttpResponseNetworkError.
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

        ForgetPasswroidRequest request = new ForgetPasswroidRequest(listener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        request.phone="13800000001";
        request.code="1234";
        request.password="13800000001";
        HttpRequestSender.getInstance().send(request);
    }

}
