/*
 * Builds a Volley error listener and a string listener that only log what they receive; test()
 * creates them but sends no request.
 */
package com.mivabex.tang.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import common.utils.DebugLog;

public class ApiTest {

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An APIError carries the code and message that BaseRequest takes from a server
                // error body, while other Volley errors log only their localized message.
                if (error instanceof APIError) {
                    DebugLog.v("api", "====onErrorResponse====APIError===code:" + ((APIError) error).getErrorCode() + " message:" + error.getMessage());
                } else {
                    DebugLog.v("api", "====onErrorResponse===VolleyError====:" + error.getLocalizedMessage());
                }
            }
        };

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.v("api", "====onResponse=======" + response.toString());
            }
        };
    }
}
