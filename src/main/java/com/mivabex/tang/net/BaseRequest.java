/*
 * Base for JSON API calls sent through Volley. getBody serializes an ApiRequest built from the
 * subclass, parseNetworkResponse decodes the reply bytes to a string, and deliverResponse parses
 * that string with Gson into an ApiResponse envelope. An envelope with an error goes to the error
 * listener as an APIError; otherwise its result goes to the success listener. Subclasses give the
 * path and verb through getApiUrl and getApiMethod, which the getUrl and getMethod overrides
 * return.
 */
package com.mivabex.tang.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.net.api.ApiRequest;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.ui.TokenLostActivity;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<E extends BaseResponse> extends Request<String> {

    /**
     * Must describe the full ApiResponse type for E, since Gson builds httpResponse from it; a
     * mismatch surfaces as the -99 error.
     */
    public Type responseType;
    public ApiResponse<E> httpResponse;

    public abstract String getApiUrl();

    public abstract int getApiMethod();

    public static String HOST = "https://m.ibbt.com";
    private final Response.Listener<E> mListener;
    private final Response.ErrorListener errorListener;
    private String requestString;

    public BaseRequest(Response.Listener<E> apiListener, Response.ErrorListener errorListener, Type type) {
        // The HOST and POST given here are superseded by the getUrl and getMethod overrides below.
        super(Method.POST, HOST, errorListener);
        setShouldCache(false); // API calls of one path with different bodies must not wait on each other
        mListener = apiListener;
        this.errorListener = errorListener;
        responseType = type;
    }

    @Override
    protected void deliverResponse(String response) {
        DebugLog.v("api2", "=====deliverResponse=====" + Thread.currentThread().getId());
        try {
            // An empty reply makes Gson return null, so the next line throws and the catch reports
            // -99.
            httpResponse = AppUtils.gson.fromJson(response, responseType);
            if (httpResponse.error != null) {
                final APIError error = new APIError(
                        httpResponse.error.code,
                        httpResponse.error.message);
                if (error.getErrorCode() == -32702) {
                    //token 失效
                    if (AppUtils.isAppOnForeground()) {
                        TokenLostActivity.show(MainApplication.getContext(), error.getErrorMessage());
                    }
                    // The message is cleared only after the activity has received the text, so the
                    // error listener sees code -32702 with an empty message.
                    error.setErrorMessage("");
                }
                errorListener.onErrorResponse(error);
            } else {
                mListener.onResponse(httpResponse.result);
            }
        } catch (Exception e) {
            // Also reached when either listener above throws, so a throwing success listener is
            // followed by an error callback; the message reads "the server returned bad data".
            APIError error = new APIError(-99, "服务端返回数据有误");
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // Only send_code calls log here, pairing the body saved by getBody with the failure.
        if (getUrl() != null && getUrl().endsWith("send_code")) {
            DebugLog.logCode("end request:" + requestString + " response:" + "network error");
        }
        DebugLog.v("api2", "=====deliverResponse=====" + Thread.currentThread().getId());
        DebugLog.v("api", "response(failure)=:" + volleyError.getLocalizedMessage() + " type:" + volleyError.getClass().getSimpleName());
        super.deliverError(volleyError);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        DebugLog.v("api2", "=====parseNetworkResponse=====" + Thread.currentThread().getId());
        String parsed;
        try {
            // Uses the charset named in the response headers, and the platform default below when
            // that name is unsupported.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        DebugLog.v("api", "response(success)=:" + parsed);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        DebugLog.v("api2", "=====getBody=====" + Thread.currentThread().getId());
        // requestString keeps the body for the send_code log in deliverError.
        String result = AppUtils.gson.toJson(new ApiRequest(this));
        requestString = result;
        DebugLog.logFile("request:" + getSequence(), getUrl(), "content:" + (result == null ? "null" : result));
        DebugLog.v("api", "request= url:" + (getApiUrl()) + "content:" + (result));

        byte[] bodyByte = result.getBytes();
        if (getUrl() != null && getUrl().endsWith("send_code")) {
            DebugLog.logCode("start request:" + requestString);
        }
        return bodyByte;
    }

    @Override
    public String getUrl() {
        return getApiUrl();
    }

    @Override
    public int getMethod() {
        return getApiMethod();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("connection", "close");
        // A version code of 12 gives "C-Android-12-MOB".
        headerMap.put("X-UA-BBT-Device", "C-Android-" + AppEnv.getVersionCode() + "-MOB");
        headerMap.put("X-FROM", AppEnv.getFromId());
        return headerMap;
    }

}
