/*
 * An immutable holder for the seven account columns: token, name, phone, head url, region name,
 * region code and street address. FromTable and ToTable copy these between the model and the
 * Account row field by field.
 */
package com.mivabex.tang.data;

import com.mivabex.tang.db.table.Account;

/**
 * The signed-in account held in memory, the model twin of db.table.Account. The values are fixed
 * once built: a change to the account is a new AccountModel. It is not sent through Gson.
 */
public class AccountModel {

    /**
     * No setters exist, so every field is set only in the constructor.
     */
    private String token;

    private String name;

    private String phone;

    private String head_url;

    private String region_name;

    private String region_code;

    private String address;

    /**
     * The region and the address stay null, as after a password login or a register.
     */
    public AccountModel(String token, String name, String phone, String headImgUrl) {
        // Example: new AccountModel(t, n, p, h) gives null for getRegion_code, getRegion_name and
        // getAddress. AccountManager.getSenderAddressModel then returns null.
        this(token, name, phone, headImgUrl, null, null, null);
    }

    public AccountModel(String token, String name, String phone, String headImgUrl,
                        String regionName, String regionCode, String address) {
        this.token = token;
        this.name = name;
        this.phone = phone;
        this.head_url = headImgUrl;
        this.region_name = regionName;
        this.region_code = regionCode;
        this.address = address;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getHeadUrl() {
        return head_url;
    }

    public String getAddress() {
        return address;
    }

    public String getRegion_code() {
        return region_code;
    }

    public String getRegion_name() {
        return region_name;
    }

    /**
     * The row's local _id is not kept.
     */
    public static AccountModel FromTable(Account table) {
        return new AccountModel(table.token, table.name, table.phone, table.head_url,
                table.region_name, table.region_code, table.address);
    }

    /**
     * The _id of the new row is not set here. The AccountManager comments show the row is matched
     * by phone.
     */
    public Account ToTable() {
        Account table = new Account();

        table.token = this.token;
        table.name = this.name;
        table.phone = this.phone;
        table.head_url = this.head_url;
        table.region_name = this.region_name;
        table.region_code = this.region_code;
        table.address = this.address;

        return table;
    }
}
