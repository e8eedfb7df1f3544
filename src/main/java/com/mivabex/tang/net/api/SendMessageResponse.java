/*
 * Gson target for a sent message's reply: the new record's id and its creation time as a long.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class SendMessageResponse implements BaseResponse{

    @Expose
    public long create_time; //true 时间
    @Expose
    public int id; //true int 主键id
}
