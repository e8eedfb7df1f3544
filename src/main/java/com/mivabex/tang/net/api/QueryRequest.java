/*
 * Posts com_code and mail_num to the express-search endpoint with no token in the URL, and types
 * the reply as QueryResponse, a list of QueryModel records. The test method fills only mail_num,
 * leaves com_code at its initial value and sends through the shared HttpRequestSender. Its errors
 * are split between a toast for API errors and the network-error helper.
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

/**
 * 查询快递
 */
public class QueryRequest extends BaseRequest<QueryResponse> {

    /**
     * Initialized to an empty string rather than left null, so it has a non-null value even when
     * the caller never sets it.
     */
    @Expose
    public String com_code = "";
    @Expose
    public String mail_num;

    public QueryRequest(Response.Listener<QueryResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/search_express";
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
        Response.Listener<QueryResponse> listener = new Response.Listener<QueryResponse>() {
            @Override
            public void onResponse(QueryResponse response) {
            }
        };
        // Generic arguments are erased at runtime, so the anonymous TypeToken subclass is what
        // carries ApiResponse<QueryResponse> into the constructor.
        QueryRequest request = new QueryRequest(listener, errorListener,
                new TypeToken<ApiResponse<QueryResponse>>() {
                }.getType());
        request.mail_num = "305367593196";
        HttpRequestSender.getInstance().send(request);
    }
}
