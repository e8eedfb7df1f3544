/*
 * Posts a client_id to the update_client_id endpoint under the current account token.
 * BindGeTuiResponse declares no fields, so a successful call carries no data.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.BaseRequest;

import java.lang.reflect.Type;

public class BindGeTuiRequest extends BaseRequest<BindGeTuiResponse> {

    @Expose
    public String client_id;

    public BindGeTuiRequest(Listener<BindGeTuiResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Fetches the token when the URL is built. A null token would be concatenated as the text
        // null.
        return HOST + "/customer/mine/update_client_id" + "?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

}
