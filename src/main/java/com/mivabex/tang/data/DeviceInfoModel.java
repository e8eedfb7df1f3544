/*
 * Carries device details as public fields, each marked @Expose so that a Gson built to honour that
 * annotation includes it.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class DeviceInfoModel {

    @Expose
    public String manu;

    @Expose
    public String model;

    @Expose
    public String version;

    @Expose
    public int sdk;

    @Expose
    public String imei;

    @Expose
    public String name;

    @Expose
    public String mac;

    @Expose
    public String operator;

}
