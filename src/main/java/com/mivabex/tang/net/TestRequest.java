/*
 * A StringRequest that posts its name and passWord fields, both @Required, as the signed parameter
 * string that RequestParaParser builds.
 */
package com.mivabex.tang.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import common.annotation.Required;

public class TestRequest extends StringRequest {

    /**
     * Static and unannotated, so the parser skips URL and method, though they still count toward
     * its field positions.
     */
    private static final String URL = "";
    private static final int method = Method.POST;

    @Required
    public String name;

    @Required
    public String passWord;

    public TestRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, URL, listener, errorListener);
    }

    // 请求体为带签名的参数串，缺少必填参数时返回 null
    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            return RequestParaParser.parse(this).getBytes();
        } catch (RequestParaParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
