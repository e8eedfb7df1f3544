/*
 * ORMLite row for an express company, with its id, name, phone and logo URL, keyed by a generated
 * _id.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class OrderExpressCompany implements Table {
    @DatabaseField(generatedId = true)
    public int _id;
    @DatabaseField
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String phone;
    @DatabaseField
    public String logo_url;

}
