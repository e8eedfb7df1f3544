/*
 * Posts a location (lng and lat) plus an int type that defaults to 3 to the postman-matching
 * endpoint. The reply is typed as MatchCourierResponse, which holds courier and station lists. The
 * URL carries no session token. The test method builds the usual pair of listeners and sends with
 * lng and lat still at 0.0.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.lang.reflect.Type;

public class MatchCourierRequest extends BaseRequest<MatchCourierResponse> {

    /**
     * Shares its name with the constructor's Type parameter. Inside the constructor the name means
     * the parameter, so this int keeps its value of 3 unless it is set from outside.
     */
    @Expose
    public int type = 3;

    @Expose
    public double lng;

    @Expose
    public double lat;

    public MatchCourierRequest(Response.Listener<MatchCourierResponse> listener,
                               Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/order/matching_postman";
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof APIError) {
                    // Only APIError carries a server message to toast; other VolleyErrors go to
                    // the network-error helper.
                    APIError apiError = (APIError) error;
                    ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<MatchCourierResponse> listener = new Response.Listener<MatchCourierResponse>() {
            @Override
            public void onResponse(MatchCourierResponse response) {
            }
        };
        MatchCourierRequest request = new MatchCourierRequest(listener, errorListener,
                new TypeToken<ApiResponse<MatchCourierResponse>>() {
                }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
