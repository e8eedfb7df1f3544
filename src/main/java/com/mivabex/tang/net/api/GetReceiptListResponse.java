/*
 * Result of the order-list request: Gson fills the int end and order_list, a list of
 * ReceiptItemModel entries.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.ReceiptItemModel;
import com.mivabex.tang.net.BaseResponse;

import java.util.List;

public class GetReceiptListResponse implements BaseResponse {
    @Expose
    public int end;
    @Expose
    public List<ReceiptItemModel> order_list;
}
