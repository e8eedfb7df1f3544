/*
 * Describes a service station with its name, logo, phone, address, coordinates and list of offered
 * services, plus a selection flag that is used only by the UI and is not exposed.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class StationModel {

    /**
     * 网点名称
     */
    @Expose
    public String name;

    /**
     * 网点LOGO
     */
    @Expose
    public String logo_url;

    /**
     * 电话
     */
    @Expose
    public String phone;

    /**
     * 地址
     */
    @Expose
    public String address;

    /**
     * 经纬度
     */
    @Expose
    public double lat;

    @Expose
    public double lng;

    /**
     * 服务
     */
    @Expose
    public List<ExpressSeviceInfoModel> service;

    //UI显示
    public boolean isSelect;
}
