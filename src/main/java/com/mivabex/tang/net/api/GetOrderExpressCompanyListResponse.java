/*
 * Result of the express-company request: Gson fills list with OrderExpressCompanyModel entries
 * from the reply.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.OrderExpressCompanyModel;
import com.mivabex.tang.net.BaseResponse;

import java.util.List;

public class GetOrderExpressCompanyListResponse implements BaseResponse {
    @Expose
    public List<OrderExpressCompanyModel> list;
}
