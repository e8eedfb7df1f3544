/*
 * Result of the express search: Gson fills list with QueryModel entries from the reply.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.net.BaseResponse;

import java.util.List;

public class QueryResponse implements BaseResponse {
    @Expose
    public List<QueryModel> list;
}
