/*
 * Holds the result of adding an address: a single @Expose int id from the reply.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

public class AddAddressResponse implements BaseResponse{
    @Expose
    public int id;
}
