/*
 * Gson target for the head-image upload reply; only the url string is read.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class UploadImageResponse implements BaseResponse {
    @Expose
    public String url;	//true string 头像路径
}
