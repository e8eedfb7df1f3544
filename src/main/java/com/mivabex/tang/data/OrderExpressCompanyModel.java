/*
 * Holds one express company's id, name, phone and logo URL, and copies those four fields between
 * this model and an OrderExpressCompany table row in both directions.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.db.table.OrderExpressCompany;

public class OrderExpressCompanyModel {
    @Expose
    public int id;

    @Expose
    public String name;

    @Expose
    public String phone;

    @Expose
    public String logo_url;

    public String pinyin;

    public String index;

    public static OrderExpressCompanyModel FromTable(OrderExpressCompany table){
        OrderExpressCompanyModel model = new OrderExpressCompanyModel();

        model.name = table.name;
        model.phone = table.phone;
        model.logo_url = table.logo_url;
        model.id = table.id;

        return model;

    }

    public OrderExpressCompany ToTable(){
        OrderExpressCompany table = new OrderExpressCompany();

        table.name = this.name;
        table.phone = this.phone;
        table.logo_url = this.logo_url;
        table.id = this.id;

        return table;

    }
}
