/*
 * Gson target for replies whose whole payload is one integer result field.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class ResultResponse implements BaseResponse {
    @Expose
    public int result;
}
