/*
 * Mirrors the JSON-RPC reply envelope: result holds the typed BaseResponse payload and error holds
 * a ResponseError.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class ApiResponse<T extends BaseResponse> {

    @Expose
    public String jsonrpc = "2.0";

    @Expose
    public long id;

    @Expose
    public T result;

    @Expose
    public ResponseError error;
}
