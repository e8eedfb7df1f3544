/*
 * Confirms messages by posting a list of AckModel entries to the customer message confirm
 * endpoint, with the current account token appended as a query parameter. The @Expose fields carry
 * the payload, while getApiUrl and getApiMethod tell the inherited BaseRequest where and how to
 * send it. test() walks through the call order: build error and success listeners, construct the
 * request with a TypeToken for ApiResponse<ResultResponse>, then pass it to the HttpRequestSender
 * singleton.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AckModel;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AckRequest extends BaseRequest<ResultResponse> {

    /**
     * Starts as an empty, non-null list, so a request sent without adding entries carries zero
     * confirmations.
     */
    @Expose
    public List<AckModel> confirm = new ArrayList<AckModel>();

    public AckRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Reads the token again on every call, so the URL uses whichever account is current when
        // it is built.
        return HOST + "/customer/message/confirm" + "?token=" + AccountManager.getInstance().getToken();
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

        Listener<ResultResponse> listener = new Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
            }
        };

        AckRequest apiRequest = new AckRequest(listener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());

        HttpRequestSender.getInstance().send(apiRequest);
    }
}
