/*
 * Value holder for a company's name, code, head URL and phone. All four are set once through the
 * constructor and can then only be read through getters.
 */
package com.mivabex.tang.data;

public class CompanyInfoModel {

    private String name;
    private String code;
    private String headUrl;
    private String phone;

    public CompanyInfoModel(String name, String code, String headUrl, String phone) {
        this.name = name;
        this.code = code;
        this.headUrl = headUrl;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getPhone() {
        return phone;
    }
}
