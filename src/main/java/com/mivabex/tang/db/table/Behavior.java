/*
 * ORMLite row counting uses per code. Only code and count carry Gson's Expose, so a Gson set to
 * require it leaves _id out.
 */
package com.mivabex.tang.db.table;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class Behavior implements Table {
    @Expose
    @DatabaseField(index = true)
    public String code;
    @Expose
    @DatabaseField
    public int count;
    @DatabaseField(generatedId = true)
    public int _id;

    public static String CODE = "code";
    public static String COUNT = "count";
}
