/*
 * Posts a phone number and a numeric type to the send_code endpoint, with no token in the URL, and
 * reads a generic ResultResponse. The CODE_TYPE constants name the type values. test() shows the
 * order: listeners, a request typed through TypeToken, phone and type set, then dispatch via the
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

import java.lang.reflect.Type;

public class GetCodeRequest extends BaseRequest<ResultResponse> {

    /**
     * The four type values run from 1 to 4. No constant uses 0, which is what an unassigned type
     * field holds.
     */
    public final static int CODE_TYPE_REGISTER = 1;
    public final static int CODE_TYPE_FORGET_PASSWORD = 2;
    public final static int CODE_TYPE_BIND_PHONE = 3;
    public final static int CODE_TYPE_CHANGE_PHONE = 4;

    @Expose
    public String phone;

    /**
     * Set from one of the CODE_TYPE constants. test() sets CODE_TYPE_REGISTER, so the body sends
     * 1.
     */
    @Expose
    public int type;


    public GetCodeRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/send_code";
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

        GetCodeRequest request = new GetCodeRequest(listener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        request.phone = "13800000000";
        request.type = CODE_TYPE_REGISTER;
        HttpRequestSender.getInstance().send(request);
    }
}
