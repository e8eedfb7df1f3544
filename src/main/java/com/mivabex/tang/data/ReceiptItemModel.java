/*
 * A Gson record of one receipt. Only postman_info is public. The other fields are private and read
 * through getters.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

/**
 * One row of the server's receipt list (GetReceiptListResponse.order_list). ReceiptModel.fromItem
 * turns it into a ReceiptModel.
 */
public class ReceiptItemModel {
    /**
     * Left null by Gson when the row has no postman_info.
     */
    @Expose
    public PostManModel postman_info;

    @Expose
    private int id;

    @Expose
    private int status;

    /**
     * Kept as the server's text, not parsed into a date.
     */
    @Expose
    private String create_time;

    @Expose
    private String mail_num;

    @Expose
    private String identity;

    @Expose
    private String goods_name;

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getMail_num() {
        return mail_num;
    }

    public String getIdentity() {
        return identity;
    }

    public String getGoods_name() {
        return goods_name;
    }
}
