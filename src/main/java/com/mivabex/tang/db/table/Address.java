/*
 * ORMLite table for saved addresses. It has a generated _id key and a separately indexed id, plus
 * contact details, code, city and int flags for default, local default and sender. The static
 * strings hold column names for query builders.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class Address implements Table {
    @DatabaseField(generatedId = true)
    public int _id;
    @DatabaseField(index = true)
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String phone;
    @DatabaseField
    public String address;
    @DatabaseField
    public String code;
    @DatabaseField
    public int is_default;
    @DatabaseField
    public String city;
    @DatabaseField
    public int local_default;
    @DatabaseField
    public int is_sender;

    public static String _ID = "_id";
    public static String ID = "id";
    public static String NAME = "name";
    public static String PHONE = "phone";
    public static String ADDRESS = "address";
    public static String CODE = "code";
    public static String IS_DEFAULT = "is_default";
    public static String CITY = "city";
    public static String LOCAL_DEFAULT = "local_default";
    public static String IS_SENDER = "is_sender";

    /**
     * Narrows the long to int and writes it to the generated _id key, not to id; values above
     * Integer.MAX_VALUE wrap around.
     */
    public void setId(long id) {
        this._id = (int) id;
    }

    public void getId() {
    }
}
