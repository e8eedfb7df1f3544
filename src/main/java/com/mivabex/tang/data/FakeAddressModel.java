/*
 * Holds a province, city, area and street address as Gson-exposed strings.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class FakeAddressModel {

    @Expose
    public String province;

    @Expose
    public String city;

    @Expose
    public String area;

    @Expose
    public String address;

}
