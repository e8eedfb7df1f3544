/*
 * Holds a parcel-tracking result for one mail number and its company. It converts into a
 * ReceiptModel for display, or into a QueryTable row, where the route list is stored as a JSON
 * string.
 */
package com.mivabex.tang.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.db.table.QueryTable;

import common.utils.AppUtils;

import java.util.List;

public class QueryModel {

    @Expose
    public String com_code;

    @Expose
    public String com_img_url;

    @Expose
    public String com_name;

    @Expose
    public String com_phone;

    @Expose
    public String mail_num;

    @Expose
    public List<RouteModel> result;

    /**
     * Sender, receiver and goods stay null. The route list is shared by reference, not copied, and
     * the company fields go into a CompanyInfoModel.
     */
    public ReceiptModel toReceiptModel(){
        ReceiptModel model = new ReceiptModel(null,null,null);
        model.setRouting_info(result);
        CompanyInfoModel infoModel = new CompanyInfoModel(com_name,com_code,com_img_url,com_phone);
        model.setMail_num(mail_num);
        model.setCompanyInfo(infoModel);
        return model;
    }

    public QueryTable toTable(){
        QueryTable table = new QueryTable();
        table.com_code = com_code;
        // A null route list leaves table.result unset instead of writing JSON.
        if(result != null){
            table.result = AppUtils.gson.toJson(result);
        }
        table.com_img_url = com_img_url;
        table.com_name = com_name;
        table.com_phone = com_phone;
        table.mail_num = mail_num;
        return table;
    }

    public static QueryModel fromTable(QueryTable table){
        QueryModel model = new QueryModel();
        model.com_code = table.com_code;
        model.com_img_url = table.com_img_url;
        model.com_name = table.com_name;
        model.com_phone = table.com_phone;
        model.mail_num = table.mail_num;
        // Null or empty stored JSON leaves result null, mirroring toTable.
        if(!TextUtils.isEmpty(table.result)){
            model.result = AppUtils.gson.fromJson(table.result, new TypeToken<List<RouteModel>>() {
            }.getType());
        }

        return model;
    }
}
