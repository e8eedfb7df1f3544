/*
 * Gson model of a push payload: sign chooses how MivabexNotificationManager.handle treats it,
 * content carries the order details, and time becomes both the stored row's time and the system
 * notification id. toString re-serializes the model to JSON for broadcast extras.
 */
package com.mivabex.tang.notification;

import com.google.gson.annotations.Expose;

import common.utils.AppUtils;

public class MivabexNotificationModel {

    /**
     * handle compares the content identity with this value to set is_sender.
     */
    public static final String IDENTIRY_SENDER = "SENDER";
    public static final String IDENTIRY_RECEIVER = "RECEIVER";

    @Expose
    private String sign;
    @Expose
    private NotificationContentModel content;
    @Expose
    private long time;

    public String getSign() {
        return sign;
    }

    public NotificationContentModel getContent() {
        return content;
    }

    @Override
    public String toString() {
        return AppUtils.gson.toJson(this);
    }

    public static MivabexNotificationModel fromJson(String json) {
        return AppUtils.gson.fromJson(json, MivabexNotificationModel.class);
    }


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
