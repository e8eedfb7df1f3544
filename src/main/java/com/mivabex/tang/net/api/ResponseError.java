/*
 * Holds a server error's numeric code and message; UploadFileRequest turns them into an APIError.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;

public class ResponseError {
    @Expose
    public int code;
    @Expose
    public String message;
}
