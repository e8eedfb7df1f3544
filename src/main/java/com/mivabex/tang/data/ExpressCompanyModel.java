/*
 * An express company record. Gson fills name, code and phone. pinyin and index are set afterwards
 * for sorting and grouping.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

/**
 * An express company of the query lists. name, code and phone go through Gson; pinyin and index
 * are filled locally by ExpressCompanyManager for sorting and sectioning.
 */
public class ExpressCompanyModel {
    @Expose
    private String name;

    @Expose
    private String code;

    @Expose
    private String phone;

    /**
     * Has a setter but no getter in this class.
     */
    private String pinyin;

    /**
     * The section label under which the company is grouped in the list.
     */
    private String index;

    /**
     * The no-argument constructor lets Gson create the object before filling its fields.
     */
    public ExpressCompanyModel() {
    }

    public ExpressCompanyModel(String name, String code, String phone) {
        this.name = name;
        this.code = code;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
