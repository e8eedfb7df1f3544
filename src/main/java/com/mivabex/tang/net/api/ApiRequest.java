/*
 * Wraps a BaseRequest as the params of a JSON-RPC 2.0 style envelope that carries a numeric id for
 * each instance.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseRequest;

import java.util.Random;

public class ApiRequest<E extends BaseRequest> {

    @Expose
    public String jsonrpc = "2.0";

    @Expose
    public long id;

    Random random = new Random();

    @Expose
    E params;

    public ApiRequest( E request) {
        this.params = request;

        // Adds a random int, which may be negative, to the current time. For example, 1,000,000 ms
        // plus -300 gives an id of 999,700.
        id = System.currentTimeMillis() + random.nextInt();
    }
}
