/*
 * Requests the list of express companies by POST. The class adds no @Expose fields, so the only
 * parameter shown here is the session token in the query string. Replies are typed as
 * GetOrderExpressCompanyListResponse. The test method pairs an error listener, which toasts server
 * errors and passes other failures to the network-error helper, with an empty success listener,
 * then sends through HttpRequestSender.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.lang.reflect.Type;

public class GetOrderExpressCompanyListRequest extends BaseRequest<GetOrderExpressCompanyListResponse> {

    public GetOrderExpressCompanyListRequest(Response.Listener<GetOrderExpressCompanyListResponse> listener, Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        // Read on each call, so the URL carries whatever token AccountManager holds at that
        // moment.
        return HOST + "/customer/order/list_company?token=" + AccountManager.getInstance().getToken();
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
        Response.Listener<GetOrderExpressCompanyListResponse> listener = new Response
                .Listener<GetOrderExpressCompanyListResponse>() {
            @Override
            public void onResponse(GetOrderExpressCompanyListResponse response) {
            }
        };
        // Generic arguments are erased at runtime, so the anonymous TypeToken subclass is what
        // carries the wrapped response type into the constructor.
        GetOrderExpressCompanyListRequest request = new GetOrderExpressCompanyListRequest(listener, errorListener,
                new TypeToken<ApiResponse<GetOrderExpressCompanyListResponse>>() {
                }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
