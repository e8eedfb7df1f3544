/*
 * Sends a new display name for the signed-in account as one exposed field, name, in a
 * token-bearing POST. A successful reply is parsed into ResultResponse through the Type the caller
 * provides. The test method shows the usual flow for these account edits: an error listener that
 * toasts APIError messages and passes other failures to AppUtils.checkHttpResponseNetworkError, an
 * empty success listener, then HttpRequestSender.send.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Request;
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

public class UpdateNameRequest extends BaseRequest<ResultResponse> {
    public UpdateNameRequest(Response.Listener<ResultResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        // Built on each call, so the URL carries whatever token AccountManager holds at that
        // moment.
        return HOST + "/customer/mine/edit_name?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }

    @Expose
    public String name;//true string 新的昵称

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof APIError) {
                    APIError mAPIError = (APIError) volleyError;
                    ToastUtil.showToast(mAPIError.getErrorMessage(), Toast.LENGTH_SHORT);
                }else{
                    AppUtils.checkHttpResponseNetworkError(volleyError);
                }
            }
        };
        Response.Listener<ResultResponse> successListener = new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {

            }
        };
        // The anonymous TypeToken subclass keeps ApiResponse<ResultResponse> as a full generic
        // type at runtime for Gson.
        UpdateNameRequest request = new UpdateNameRequest(successListener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        request.name = "13800000000";
        HttpRequestSender.getInstance().send(request);
    }
}
