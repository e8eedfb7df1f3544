/*
 * Deletes a sender address by posting its id to the del_sender endpoint, with the current account
 * token appended as a query parameter, and reads the reply as a ResultResponse. test() follows the
 * shared pattern: an error listener that logs and routes non-API failures to
 * AppUtils.checkHttpResponseNetworkError, an empty success listener, a request typed through
 * TypeToken, then dispatch via the HttpRequestSender singleton.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.lang.reflect.Type;

public class DeleteAddressRequest extends BaseRequest<ResultResponse> {

    /**
     * An int field, so a request sent without assigning id carries 0.
     */
    @Expose
    public int id;

    public DeleteAddressRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Reads the token on each call. A null token would appear as the literal text null.
        return HOST + "/customer/mine/del_sender" + "?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

        DeleteAddressRequest request = new DeleteAddressRequest(listener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
