/*
 * Gson target for the reply to SendReceiptRequest's new-order POST, holding the order id, its
 * location, its creation time as text and its mail number.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.LocationModel;
import com.mivabex.tang.net.BaseResponse;

public class SendReciptResponse implements BaseResponse {
    @Expose
    public int id;
    @Expose
    public LocationModel location;
    @Expose
    public String create_time;
    @Expose
    public String mail_num;


}
