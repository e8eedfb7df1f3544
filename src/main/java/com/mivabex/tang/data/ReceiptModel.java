/*
 * Represents one parcel receipt with its parties, goods, courier, route history and status, and
 * converts between this object and a Receipt table row. Nested objects are kept in the row as JSON
 * strings: ToTable serializes them with AppUtils.gson and FromTable parses them back. fromItem
 * builds a partial receipt from a server list item. QueryModel fills in the route, mail number and
 * company info for a tracking lookup.
 */
package com.mivabex.tang.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.db.table.Receipt;

import common.utils.AppUtils;

import java.util.List;

public class ReceiptModel {
    @Expose
    private int id;
    @Expose
    private int type;
    @Expose
    private String create_time;
    @Expose
    private String mail_num;
    @Expose
    private String order_num;
    @Expose
    public String remark;
    @Expose
    private String identity;
    @Expose
    private int status;
    @Expose
    private AddressModel sender;
    @Expose
    private AddressModel receiver;
    @Expose
    private GoodsModel goods;
    @Expose
    private PostManModel postman_info;
    @Expose
    private List<RouteModel> routing_info;


    private CompanyInfoModel companyInfo;

    /**
     * All other fields start at their defaults, zero or null, until a setter or a conversion fills
     * them.
     */
    public ReceiptModel(AddressModel sender, AddressModel receiver, GoodsModel goods) {
        this.sender = sender;
        this.receiver = receiver;
        this.goods = goods;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMail_num() {
        return mail_num;
    }

    public void setMail_num(String mail_num) {
        this.mail_num = mail_num;
    }

    public String getOrder_num() {
        return order_num;
    }

    public void setOrder_num(String order_num) {
        this.order_num = order_num;
    }

    public AddressModel getSender() {
        return sender;
    }

    public void setSender(AddressModel sender) {
        this.sender = sender;
    }

    public AddressModel getReceiver() {
        return receiver;
    }

    public void setReceiver(AddressModel receiver) {
        this.receiver = receiver;
    }

    public PostManModel getPostman_info() {
        return postman_info;
    }

    public void setPostman_info(PostManModel postman_info) {
        this.postman_info = postman_info;
    }

    public List<RouteModel> getRouting_info() {
        return routing_info;
    }

    public void setRouting_info(List<RouteModel> routing_info) {
        this.routing_info = routing_info;
    }

    public GoodsModel getGoods() {
        return goods;
    }

    public void setGoods(GoodsModel goods) {
        this.goods = goods;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Parses each JSON column back into its model. A column that fails to parse leaves that part
     * null instead of stopping the whole conversion.
     */
    public static ReceiptModel FromTable(Receipt receiptTable){

        AddressModel sender = null;
        AddressModel receiver = null;
        GoodsModel goods = null;


        try{
            sender = AppUtils.gson.fromJson(receiptTable.sender,AddressModel.class);
        }catch (Exception e){
        }
        try{
            receiver = AppUtils.gson.fromJson(receiptTable.receiver,AddressModel.class);

        }catch (Exception e){
        }
        try{
            goods = AppUtils.gson.fromJson(receiptTable.goods,GoodsModel.class);
        }catch (Exception e){
        }
        // Unlike the three calls above, this parse is not wrapped, so an exception here propagates
        // to the caller.
        PostManModel postManModel = AppUtils.gson.fromJson(receiptTable.postman_info, PostManModel.class);
        List<RouteModel> routing = null;
        // Null or empty route JSON leaves the route list null.
        if(!TextUtils.isEmpty(receiptTable.routing_info)){
            routing = AppUtils.gson.fromJson(receiptTable.routing_info,new TypeToken<List<RouteModel>>(){}.getType());
        }
        ReceiptModel model = new ReceiptModel(sender,receiver,goods);
        model.setCreate_time(receiptTable.create_time);
        model.setMail_num(receiptTable.mail_num);
        model.setOrder_num(receiptTable.order_num);
        model.setStatus(receiptTable.status);
        model.setId(receiptTable.id);
        model.setRouting_info(routing);
        model.setPostman_info(postManModel);
        model.setIdentity(receiptTable.identity);
        model.setRemark(receiptTable.remark);
        // Sets the same goods object the constructor already received, so the result does not
        // change.
        model.setGoods(goods);
        model.setType(receiptTable.type);
        return model;
    }

    /**
     * Writes the nested models as JSON strings. If serialization fails, that column gets an empty
     * string so the other fields are still written.
     */
    public Receipt ToTable(){
        Receipt receipt = new Receipt();
        try{
            receipt.sender = AppUtils.gson.toJson(sender);
        }catch (Exception e){
            receipt.sender = "";
        }
        try{
            receipt.receiver = AppUtils.gson.toJson(receiver);

        }catch (Exception e){
            receipt.receiver = "";
        }
        try{
            receipt.goods = AppUtils.gson.toJson(goods);
        }catch (Exception e){
            receipt.goods = "";
        }
        receipt.create_time = this.create_time;
        receipt.mail_num = this.mail_num;
        receipt.order_num = this.order_num;
        receipt.status = this.status;
        receipt.id = this.id;
        // The route and courier columns are only written when their objects exist; otherwise they
        // stay as new Receipt() leaves them.
        if(routing_info != null){
            receipt.routing_info = AppUtils.gson.toJson(routing_info);
        }
        if(postman_info!=null){
            receipt.postman_info = AppUtils.gson.toJson(postman_info);
        }
        receipt.identity = this.identity;
        receipt.remark = this.remark;
        receipt.type = this.type;
        return receipt;
    }

    public CompanyInfoModel getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(CompanyInfoModel companyInfo) {
        this.companyInfo = companyInfo;
    }


    public ReceiptItemModel toItem() {
        return null;
    }

    /**
     * Builds a receipt from a server list item. Goods carry only the item's goods name, sender and
     * receiver stay null, and type is left at zero for the caller to set, as ReceiptsManager does.
     */
    public static ReceiptModel fromItem(ReceiptItemModel item) {
        GoodsModel model = new GoodsModel(item.getGoods_name(), 0, 1);

        ReceiptModel receiptModel = new ReceiptModel(null, null, model);
        receiptModel.setStatus(item.getStatus());
        receiptModel.setId(item.getId());
        receiptModel.setCreate_time(item.getCreate_time());
        receiptModel.setMail_num(item.getMail_num());
        receiptModel.setIdentity(item.getIdentity());
        receiptModel.setPostman_info(item.postman_info);

        return receiptModel;
    }
}
