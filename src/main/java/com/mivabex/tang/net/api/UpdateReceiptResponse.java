/*
 * Gson target carrying a message and a code, both read as strings.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class UpdateReceiptResponse implements BaseResponse {
    @Expose
    public String message;
    @Expose
    public String code;
}
