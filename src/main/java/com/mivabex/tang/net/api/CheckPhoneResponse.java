/*
 * Holds the reply to the user_exist check: a single int field named exit.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class CheckPhoneResponse implements BaseResponse {
    @Expose
    public int exit;
}
