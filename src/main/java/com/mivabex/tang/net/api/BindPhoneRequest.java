/*
 * Binds a phone by posting a verification code together with name, address, device_name and
 * region_code to the bind_phone endpoint. Its URL carries no token, while the reply,
 * BindPhoneResponse, includes one. test() shows the calling order: build the listeners, create a
 * request typed through TypeToken, set phone and code, then dispatch via the HttpRequestSender
 * singleton.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.lang.reflect.Type;

public class BindPhoneRequest extends BaseRequest<BindPhoneResponse> {

    @Expose
    public String code;

    @Expose
    public String name;

    @Expose
    public String phone;

    @Expose
    public String address;

    @Expose
    public String device_name;

    /**
     * Sent as an int here, while BindPhoneResponse returns region_code as a String.
     */
    @Expose
    public int region_code;


    public BindPhoneRequest(Listener<BindPhoneResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Built without a token, so it does not depend on AccountManager state.
        return HOST + "/customer/mine/bind_phone";
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                    ToastUtil.showToast(e.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<BindPhoneResponse> listener = new Listener<BindPhoneResponse>() {
            @Override
            public void onResponse(BindPhoneResponse response) {
            }
        };

        BindPhoneRequest apiRequest = new BindPhoneRequest(listener, errorListener, new TypeToken<ApiResponse<BindPhoneResponse>>() {
        }.getType());
        // Only phone and code are set, so the remaining fields go out as null or 0.
        apiRequest.phone = "13800000001";
        apiRequest.code = "1234";
        HttpRequestSender.getInstance().send(apiRequest);
    }
}
