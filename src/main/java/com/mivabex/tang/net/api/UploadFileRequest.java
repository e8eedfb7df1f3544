/*
 * Sends a multipart file upload straight through Volley instead of BaseRequest, and hands the
 * caller only the url of the stored file. The multipart params from the constructor become an
 * HttpEntity inside getBody, and getBodyContentType reads that entity, so the body must be built
 * before the content type is asked for. parseNetworkResponse decodes the raw reply to text, then
 * deliverResponse parses it with Gson as an UploadFileResponse and routes it to the success or
 * error listener.
 */
package com.mivabex.tang.net.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.MultipartRequestParams;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.ui.TokenLostActivity;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class UploadFileRequest extends Request<String> {
    /**
     * A negative maximum means DefaultRetryPolicy has no attempt left from the start, so a failed
     * or timed out upload is reported instead of resent.
     */
    private static final int IMAGE_MAX_RETRIES = -1;
    private static final int IMAGE_TIMEOUT_MS = 45000;
    private static final float IMAGE_BACKOFF_MULT = 1f;
    public static String TAG = "upload";
    private final Response.Listener<String> mListener;
    private MultipartRequestParams params = null;
    private HttpEntity httpEntity = null;
    private final Response.ErrorListener errorListener;

    public UploadFileRequest(Response.Listener<String> responseListener,
                             Response.ErrorListener errorListener,
                             final MultipartRequestParams multipartRequestParams) {
        // The URL passed here is not what requests use, since getUrl is overridden to return
        // getApiUrl.
        super(Request.Method.POST, BaseRequest.HOST, errorListener);
        setShouldCache(false);

        setRetryPolicy(new DefaultRetryPolicy(
                IMAGE_TIMEOUT_MS,
                IMAGE_MAX_RETRIES,
                IMAGE_BACKOFF_MULT));

        mListener = responseListener;
        this.errorListener = errorListener;
        params = multipartRequestParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header; if Java cannot decode that charset,
            // the platform default is used.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        DebugLog.v(TAG, "=========UploadFileRequest deliverResponse==========response:" + response);
        try {
            UploadFileResponse uploadFileResponse = AppUtils.gson.fromJson(response, UploadFileResponse.class);
            // Only a reply with no error and a present result takes the success branch, which
            // passes just result.url to the listener.
            if (uploadFileResponse.error != null || uploadFileResponse.result == null) {
                APIError mAPIError = new APIError(uploadFileResponse.error.code, uploadFileResponse.error.message);
                // -32702: token lost
                if (mAPIError.getErrorCode() == -32702) {
                    if (mAPIError.getErrorCode() == -32702 && AppUtils.isAppOnForeground()) {
                        TokenLostActivity.show(MainApplication.getContext(), mAPIError.getErrorMessage());
                    }
                    // The token-lost message is blanked after being shown, so the error handed to
                    // errorListener carries an empty message.
                    mAPIError.setErrorMessage("");
                }
                errorListener.onErrorResponse(mAPIError);
            } else {
                mListener.onResponse(uploadFileResponse.result.url);
            }
        } catch (Exception e) {
            APIError mAPIError = new APIError(-99, "服务端返回数据有误");
            errorListener.onErrorResponse(mAPIError);
        }

    }

    @Override
    public String getUrl() {
        return getApiUrl();
    }

    public String getApiUrl() {
        return BaseRequest.HOST + "/customer/upload_file";
    }

    public int getApiMethod() {
        return Request.Method.POST;
    }

    @Override
    public int getMethod() {
        return getApiMethod();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        DebugLog.v(TAG, "=========UploadFileRequest==========url:" + getUrl());
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // With null params nothing is written and an empty body is returned.
        if (params != null) {
            httpEntity = params.getEntity();
            try {
                httpEntity.writeTo(baos);
            } catch (final IOException e) {
                // A write failure fails the request instead of sending a cut-off body.
                e.printStackTrace();
                DebugLog.v(TAG, "IOException writing to ByteArrayOutputStream");
                throw new AuthFailureError("IOException writing to ByteArrayOutputStream", e);
            }
        }
        return baos.toByteArray();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's base implementation returns the immutable Collections.emptyMap(), which put
        // would reject, so any empty result is swapped for a HashMap.
        Map<String, String> headers = super.getHeaders();
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        headers.put("X-UA-BBT-Device", "C-Android-" + AppEnv.getVersionCode() + "-MOB");
        headers.put("X-FROM", AppEnv.getFromId());
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // httpEntity is assigned only in getBody, so this depends on getBody having run with
        // non-null params first; before that it is null.
        return httpEntity.getContentType().getValue();
    }

    @Override
    public void deliverError(VolleyError error) {
        // Errors from Volley are passed on only when an error listener was supplied.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
