/*
 * Holds a latitude and longitude pair in degrees, exposed to Gson.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class LocationModel {

    @Expose
    public double lat;

    @Expose
    public double lng;

}
