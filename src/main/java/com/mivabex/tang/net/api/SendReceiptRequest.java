package com.mivabex.tang.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.BaseRequest;

import java.lang.reflect.Type;

/**
 * Creates a new shipping order. The reply holds the order id, its location and the mail number.
 */
public class SendReceiptRequest extends BaseRequest<SendReciptResponse> {
    public SendReceiptRequest(Response.Listener<SendReciptResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/order/new?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    /**
     * Optional fields default to empty or zero, so they are always present in the body.
     */
    @Expose
    public String remark="";//false string 备注
    @Expose
    public double lat=0.0;//false double Y纬度
    @Expose
    public double lng=0.0;//false double X经度
    /**
     * Example: a one-hour window is booked_end_time = booked_start_time + 3,600,000.
     */
    @Expose
    public long booked_start_time=0;//false long 预约起始时间时间戳 booked_start_time 和 booked_end_time 需同时传入，时间戳精确到毫秒
    @Expose
    public long booked_end_time=0;//false long 预约结束时间时间戳 booked_start_time 和 booked_end_time 需同时传入，时间戳精确到毫秒
    @Expose
    public int pay_mode=0;//false Int 支付类型（0:到付，1：寄付）
    /**
     * Required fields have no defaults. Strings left unset are null and omitted; ints left unset
     * go out as 0.
     */
    @Expose
    public int sender_region_code;//true int 始发地ren_code
    @Expose
    public String sender_name;//true string 发件人姓名
    @Expose
    public String sender_phone;//true string 发件人电话
    @Expose
    public String sender_address;//true string 发件人地址
    @Expose
    public int receiver_region_code;//true int 目的地ren_code
    @Expose
    public String receiver_name;//true string 收件人姓名
    @Expose
    public String receiver_phone;//true string 收件人电话
    @Expose
    public String receiver_address;//true string 收件人地址
    @Expose
    public String goods_name;//true string 物品名称
    @Expose
    public int goods_number;//true int 物品数量
    @Expose
    public String cust_id="";//false string 协议编号
    /**
     * Preset to 1 and sent unless the caller overwrites it.
     */
    @Expose
    public int company_id=1;

}
