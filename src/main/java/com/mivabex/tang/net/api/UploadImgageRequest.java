/*
 * Uploads a new head image for the account as a base64 string plus its format, in a token-bearing
 * POST, and expects an UploadImageResponse holding the image's url. Unlike UploadFileRequest, this
 * goes through BaseRequest, so the image travels as an exposed field rather than a multipart body.
 * The test method logs every failure, passes non-API errors to the network error check and sends
 * the request.
 */
package com.mivabex.tang.net.api;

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
import common.utils.DebugLog;

import java.lang.reflect.Type;

public class UploadImgageRequest extends BaseRequest<UploadImageResponse> {
    public UploadImgageRequest(Response.Listener<UploadImageResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/upload_head_img?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    @Expose
    public String img_format = "jpg";	//true	string	图像格式
    @Expose
    public String img_str;	//true	string	base64图像字符串(urlencode)

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DebugLog.v("api","=== onErrorResponseerror===:");
                if (volleyError instanceof APIError) {
                    APIError mAPIError = (APIError) volleyError;
                }else{
                    AppUtils.checkHttpResponseNetworkError(volleyError);
                }
            }
        };
        Response.Listener<UploadImageResponse> successListener = new Response.Listener<UploadImageResponse>() {
            @Override
            public void onResponse(UploadImageResponse response) {

            }
        };
        UploadImgageRequest request = new UploadImgageRequest(successListener, errorListener, new TypeToken<ApiResponse<UploadImageResponse>>() {
        }.getType());
        // img_str is never set here, so the request goes out with a null image string and the jpg
        // default.
        HttpRequestSender.getInstance().send(request);
    }
}
