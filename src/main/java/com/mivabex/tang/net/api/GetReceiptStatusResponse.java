/*
 * Result of the order-status request: five string fields that Gson leaves null when the reply
 * omits them.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class GetReceiptStatusResponse implements BaseResponse {
    @Expose
    public String name;
    @Expose
    public String phone;
    @Expose
    public String company;
    @Expose
    public String job_num;
    @Expose
    public String mail_num;
}
