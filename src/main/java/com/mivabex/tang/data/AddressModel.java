/*
 * A mutable address used three ways: parsed from the server by Gson, read from and written to the
 * Address table, and edited on screen. The server fields, the local flags and the screen-only
 * fields are mixed in one object. FromTable, ToTable and copy each move a different subset of
 * them. isModified compares only the fields the edit screen can change.
 */
package com.mivabex.tang.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.db.table.Address;

import common.utils.AppUtils;

/**
 * A sender or receiver address, the model twin of db.table.Address. The server's fields (id,
 * name, phone, address, code, city, is_default, head_url) go through Gson; _id, local_default and
 * is_sender are local only, like isFake and match.
 */
public class AddressModel {

    /**
     * Set on the placeholder built from a POI when no stored sender address matches.
     */
    public boolean isFake;

    /**
     * Match score against a POI title, worked out by DbOpHandlerThread for QUERY_DEFAULT_SENDER_ADDRESS.
     */
    public int match;

    /**
     * The local table row id. It stays 0 on models that were not read from the table.
     */
    private int _id;

    /**
     * The server's id. AddressManager's replace uses it to keep each row's local default flag.
     */
    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private String phone;

    @Expose
    private String address;

    /**
     * The region code, "province-city-area" when it comes from the city picker.
     */
    @Expose
    private String code;

    /**
     * The region name, shown before the address.
     */
    @Expose
    private String city;

    /**
     * Stored as 1 or 0. isDefault treats every value other than 1 as false.
     */
    @Expose
    private int is_default;

    @Expose
    private String head_url;

    private int local_default;

    /**
     * Set to 1 for sender addresses, as AccountManager.getSenderAddressModel does.
     */
    private int is_sender;

    /**
     * Every field other than the three given stays 0, null or false.
     */
    public AddressModel(String name, String phone, String address) {
        this.name = name;
        this.phone = phone;
        this.address = address;
    }

    /**
     * head_url is not copied, and isFake and match start false and 0.
     */
    public static AddressModel FromTable(Address table) {
        AddressModel model = new AddressModel(table.name, table.phone, table.address);

        model._id = table._id;
        model.id = table.id;
        model.code = table.code;
        model.is_default = table.is_default;
        model.city = table.city;
        model.local_default = table.local_default;
        model.is_sender = table.is_sender;

        return model;
    }

    /**
     * head_url, isFake and match are not written to the row.
     */
    public Address ToTable() {
        Address table = new Address();

        table._id = this._id;
        table.id = this.id;
        table.name = this.name;
        table.phone = this.phone;
        table.address = this.address;
        table.code = this.code;
        table.is_default = this.is_default;
        table.city = this.city;
        table.local_default = this.local_default;
        table.is_sender = this.is_sender;

        return table;
    }

    /**
     * Unlike FromTable and ToTable, this copies every field, the local-only ones included. Strings
     * are shared, not duplicated.
     */
    public AddressModel copy() {
        AddressModel model = new AddressModel(name, phone, address);

        model.isFake = this.isFake;
        model.match = this.match;
        model._id = this._id;
        model.id = this.id;
        model.code = this.code;
        model.city = this.city;
        model.is_default = this.is_default;
        model.head_url = this.head_url;
        model.local_default = this.local_default;
        model.is_sender = this.is_sender;

        return model;
    }

    /**
     * Compares the fields the edit screen can change: name, phone, address, region code, region
     * name and the default flag. Returns true when they are all the same, which is how
     * AddAndEditAddressActivity reads it: true means there is nothing to save.
     */
    public boolean isModified(AddressModel model) {
        // Two nulls count as equal. model must not be null. id, _id, head_url, local_default and
        // is_sender are left out, so a change to only those still returns true.
        return TextUtils.equals(name, model.name)
                && TextUtils.equals(phone, model.phone)
                && TextUtils.equals(address, model.address)
                && TextUtils.equals(code, model.code)
                && TextUtils.equals(city, model.city)
                && is_default == model.is_default;
    }

    /**
     * The region code the server takes: the last part of code, e.g. "11-1101-110101" gives
     * 110101.
     */
    public int getRequestRegionCode() {
        return AppUtils.getLastCityCode(code);
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHead_url() {
        return head_url;
    }

    public boolean isDefault() {
        return is_default == 1;
    }

    public void setDefault(boolean isDefault) {
        this.is_default = isDefault ? 1 : 0;
    }

    public int getLocal_default() {
        return local_default;
    }

    public void setLocal_default(int local_default) {
        this.local_default = local_default;
    }

    public int getIs_sender() {
        return is_sender;
    }

    public void setIs_sender(int is_sender) {
        this.is_sender = is_sender;
    }
}
