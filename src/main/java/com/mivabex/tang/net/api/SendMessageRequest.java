/*
 * Posts a chat message tied to an order, either as text or as voice, and expects a
 * SendMessageResponse with the stored record's id and creation time. The token comes from
 * AccountManager whenever the URL is built. The test method shows a caller's duties: supply both
 * listeners and a TypeToken type, fill the fields, then pass the request to
 * HttpRequestSender.send.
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

import java.lang.reflect.Type;

public class SendMessageRequest extends BaseRequest<SendMessageResponse>{

    public SendMessageRequest(Response.Listener<SendMessageResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/message/add?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }

    @Expose
    public int message_type;//true int 1   1文本,2语音
    @Expose
    public String text_message="";//true string 内容
    @Expose
    public String voice_url="";//true string stm语音地址
    @Expose
    public int voice_time;//true int 语音时长
    @Expose
    public int order_id;//true int 订单id

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Server-side API errors are only cast here; transport errors go to
                // AppUtils.checkHttpResponseNetworkError instead.
                if (volleyError instanceof APIError) {
                    APIError mAPIError = (APIError) volleyError;
                }else{
                    AppUtils.checkHttpResponseNetworkError(volleyError);
                }
            }
        };
        Response.Listener<SendMessageResponse> successListener = new Response.Listener<SendMessageResponse>() {
            @Override
            public void onResponse(SendMessageResponse response) {

            }
        };
        SendMessageRequest request = new SendMessageRequest(successListener, errorListener, new TypeToken<ApiResponse<SendMessageResponse>>() {
        }.getType());

        // No field is set first, so this sends message_type, voice_time and order_id as 0 with
        // both strings empty.
        HttpRequestSender.getInstance().send(request);
    }
}
