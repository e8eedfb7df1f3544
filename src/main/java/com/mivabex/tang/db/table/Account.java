/*
 * ORMLite table for a signed-in account: an indexed token, name, phone, avatar URL, region name
 * and code, and address, keyed by a generated _id. The static strings hold column names for query
 * builders; CITY_NAME and CITY_CODE hold region_name and region_code.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class Account implements Table {

    @DatabaseField(index = true)
    public String token;
    @DatabaseField
    public String name;
    @DatabaseField
    public String phone;
    @DatabaseField
    public String head_url;
    @DatabaseField
    public String region_name;
    @DatabaseField
    public String region_code;
    @DatabaseField(generatedId = true)
    public int _id;
    @DatabaseField
    public String address;

    public static String TOKEN = "token";
    public static String NAME = "name";
    public static String PHONE = "phone";
    public static String HEAD_URL = "head_url";
    public static String CITY_NAME = "region_name";
    public static String CITY_CODE = "region_code";
    public static String ADDRESS = "address";

}
