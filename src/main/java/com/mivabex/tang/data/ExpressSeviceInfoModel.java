/*
 * Holds a name and its content text, both exposed to Gson.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class ExpressSeviceInfoModel {

    @Expose
    public String name;
    @Expose
    public String content;

}
