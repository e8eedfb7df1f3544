/*
 * Result of login: Gson fills name, head_img_url and the token string from the reply.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class LoginResponse implements BaseResponse {

    @Expose
    public String name;
    @Expose
    public String head_img_url;
    @Expose
    public String token;
}
