/*
 * Holds the reply to a phone bind: a token plus profile data. Here region_code is a String, unlike
 * the int sent in requests.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class BindPhoneResponse  implements BaseResponse{

    @Expose
    public String token;

    @Expose
    public String head_img_url;

    @Expose
    public String region_code;

    @Expose
    public String region_name;

    @Expose
    public String name;

    @Expose
    public String address;

}
