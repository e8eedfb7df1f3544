/*
 * Result type shared by both message-list requests: Gson fills message_list with MessageModel
 * entries from the reply.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.net.BaseResponse;

import java.util.List;

public class GetMessageListResponse implements BaseResponse {
    @Expose
    public List<MessageModel> message_list;
}
