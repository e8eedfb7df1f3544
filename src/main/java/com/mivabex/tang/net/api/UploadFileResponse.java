/*
 * Read by UploadFileRequest.deliverResponse, which treats a non-null error or a null result as a
 * failed upload.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class UploadFileResponse implements BaseResponse {
    @Expose
    public FileUrl result;
    @Expose
    public ResponseError error;
}
