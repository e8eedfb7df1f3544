/*
 * Gson model of a push payload's content object, filled from JSON keys that match the field names.
 * handle reads order_id, company, identity, message and status from it. A status missing from the
 * JSON stays 0, and for a sender that value keeps the order on the waiting list.
 */
package com.mivabex.tang.notification;

import com.google.gson.annotations.Expose;

public class NotificationContentModel {
    @Expose
    private int order_id;
    @Expose
    private String message;
    @Expose
    private double lng;
    @Expose
    private double lat;
    @Expose
    private String company;
    @Expose
    private String identity;
    @Expose
    private String name;
    @Expose
    private String phone;
    @Expose
    private String job_num;
    @Expose
    private int status;



    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getOrder_id() {
        return order_id;
    }

    public String getMessage() {
        return message;
    }

    public String getCompany() {
        return company;
    }

    public String getIdentity() {
        return identity;
    }


    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getJob_num() {
        return job_num;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
