/*
 * ORMLite table for tracking lookups. Each row holds a mail number, company code, name, phone and
 * image URL, the result text, and a generated long _id. The static final strings hold column names
 * for query builders.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class QueryTable implements Table{
    @DatabaseField
    public String mail_num;
    @DatabaseField
    public String com_code;
    @DatabaseField(generatedId = true)
    public long _id;
    @DatabaseField
    public String com_phone;
    @DatabaseField
    public String com_name;
    /**
     * Starts empty rather than null, so rows saved before a result arrives store an empty string.
     */
    @DatabaseField
    public String result = "";

    @DatabaseField
    public String com_img_url;

    /**
     * Here ID holds the generated _id column.
     */
    public static final String ID = "_id";
    public static final String CODE = "com_code";
    public static final String MAIL_NUM = "mail_num";
    public static final String NAME = "com_name";
    public static final String PHONE = "com_phone";
    public static final String HEAD_URL = "com_img_url";
}
