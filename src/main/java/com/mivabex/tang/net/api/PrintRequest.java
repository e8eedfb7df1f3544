/*
 * Posts printer_id and order_id to the cloud-print endpoint, with the session token in the query
 * string; the reply is typed as ResultResponse. The test method sets up a listener that toasts API
 * errors and an empty success listener. It then wraps the reply type in a TypeToken and sends
 * without assigning either field.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.lang.reflect.Type;

/**
 * 打印
 */
public class PrintRequest extends BaseRequest<ResultResponse> {
    @Expose
    public String printer_id;

    @Expose
    public int order_id;

    public PrintRequest(Response.Listener<ResultResponse> listener,
                        Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        // The token is read from AccountManager each time the URL is built.
        return HOST + "/customer/order/cloud_print?token=" + AccountManager.getInstance().getToken();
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
                    APIError apiError = (APIError) error;
                    ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    //网络错误
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };
        Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
            }
        };
        // The TypeToken wraps ResultResponse in ApiResponse, so the Type passed in names the whole
        // wrapper type rather than just the payload class.
        PrintRequest request = new PrintRequest(listener, errorListener,
                new TypeToken<ApiResponse<ResultResponse>>() {
                }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
