/*
 * Result of the order-detail request; order_info is public, and getOrder_info returns that same
 * reference.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.net.BaseResponse;

public class GetReceiptDetailResponse implements BaseResponse {
    @Expose
    public ReceiptModel order_info;

    public ReceiptModel getOrder_info() {
        return order_info;
    }
}
