/*
 * Posts to the version search path under HOST and has Gson build a VersionUpdateResponse from the
 * reply. Unlike the account requests here, its URL carries no token query and it declares no
 * exposed fields.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mivabex.tang.net.BaseRequest;

import java.lang.reflect.Type;

public class VersionUpdateRequest extends BaseRequest<VersionUpdateResponse> {
    public VersionUpdateRequest(Response.Listener<VersionUpdateResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/search_order_version";
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }
}
