/*
 * Holds a single @Expose url string for Gson mapping. Unlike the reply types here, it implements
 * no BaseResponse.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;

public class FileUrl {
    @Expose
    public String url;
}
