/*
 * A read-only courier record filled by Gson, with a name, phone, head image url and position.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

/**
 * The courier of a receipt (postman_info). It carries the same courier data as CourierModel,
 * read through getters.
 */
public class PostManModel {
    @Expose
    private String name;

    @Expose
    private String phone;

    @Expose
    private String head_img_url;

    /**
     * Gson leaves lat and lng at 0 when the reply omits them, so 0,0 cannot be told apart from a
     * missing position.
     */
    @Expose
    private double lat;

    @Expose
    private double lng;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getHead_img_url() {
        return head_img_url;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
