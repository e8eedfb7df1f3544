/*
 * Receives broadcasts from the GeTui push SDK and dispatches on the integer "action" extra.
 * Connectivity-change broadcasts are ignored. Action 10001 carries a pass-through payload, which
 * is decoded to a string and handed to MivabexNotificationManager. Action 10002 carries the
 * device's client id, which bindGeTui sends to the server when a login token exists; without a
 * token it stops the push service instead.
 */
package com.mivabex.tang.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.BindGeTuiRequest;
import com.mivabex.tang.net.api.BindGeTuiResponse;
import com.mivabex.tang.notification.MivabexNotificationManager;

public class PushReceiver extends BroadcastReceiver {
    public static final String TAG = "push";

    /**
     * Set from the context of the latest onReceive call.
     */
    private Context context;
    private NotificationManager manager = null;
    /**
     * Initializes the push SDK with the application context rather than the receiver's short-lived
     * context.
     */
    Runnable initPush = new Runnable() {
        @Override
        public void run() {
            PushManager.getInstance().initialize(MainApplication.getContext());
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Connectivity broadcasts reach this receiver too, but only other actions are inspected.
        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Bundle bundle = intent.getExtras();
            Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));
            boolean isPushTurnedOn = PushManager.getInstance().isPushTurnedOn(MainApplication.getContext());
            Log.d(TAG, "push service is online=" + isPushTurnedOn);

            // Bundle.getInt returns 0 for a missing key, and 0 falls through to default.
            switch (bundle.getInt("action")) {
                case 10001: {
                    // 获取透传数据
                    byte[] payload = bundle.getByteArray("payload");
                    // An empty payload is dropped. Bytes are decoded with the platform default
                    // charset.
                    if (payload.length > 0) {
                        Log.d(TAG, "onReceive() payload=" + new String(payload));
                        String data = new String(payload);
                        MivabexNotificationManager.getInstance().handle(data);

                    }

                    break;
                }

                case 10002: {
                    // 获取ClientID(CID)
                    String cid = bundle.getString("clientid");
                    Log.d(TAG,"onReceive() cid=" + cid);
                    bindGeTui(cid);
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void bindGeTui(String client_id){
        // With no login token there is no account to bind the client id to, so push is shut off
        // rather than sending the request.
        if (TextUtils.isEmpty(AccountManager.getInstance().getToken())){
            PushManager.getInstance().stopService(MainApplication.getContext());
            return;
        }
        // Success and failure are both left unhandled here, so a failed bind is not retried by
        // this method.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        Response.Listener<BindGeTuiResponse> listener = new Response.Listener<BindGeTuiResponse>() {
            @Override
            public void onResponse(BindGeTuiResponse response) {
            }
        };
        // The anonymous TypeToken captures the generic type ApiResponse<BindGeTuiResponse> so the
        // response can be parsed despite erasure.
        BindGeTuiRequest bindGeTuiRequest = new BindGeTuiRequest(listener, errorListener, new TypeToken<ApiResponse<BindGeTuiResponse>>() {
        }.getType());
        bindGeTuiRequest.client_id = client_id;
        HttpRequestSender.getInstance().send(bindGeTuiRequest);
    }
}
