/*
 * Result of phone binding: Gson fills name, head_img_url and token from the reply.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class RegisterResponse implements BaseResponse {

    @Expose
    public String name;
    @Expose
    public String head_img_url;
    @Expose
    public String token;
}
