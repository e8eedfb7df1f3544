/*
 * Holds a city's code, name and parent code; the capitalized field names act as JSON keys.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class HotCityModel {

    @Expose
    public int Code;

    @Expose
    public String Name;

    @Expose
    public int ParentCode;

}
