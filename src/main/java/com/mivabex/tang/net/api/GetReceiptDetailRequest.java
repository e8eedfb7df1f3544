/*
 * Fetches one order's details by POST to the order info endpoint, with id as its only @Expose
 * field and the session token in the query string; the reply is typed as GetReceiptDetailResponse.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.BaseRequest;

import java.lang.reflect.Type;

public class GetReceiptDetailRequest extends BaseRequest<GetReceiptDetailResponse> {

    /**
     * Holds 0 until the caller sets it.
     */
    @Expose
    public int id;

    public GetReceiptDetailRequest(Response.Listener<GetReceiptDetailResponse> listener,
                                   Response.ErrorListener errorListener, Type type) {
        super(listener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/order/info?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }
}
