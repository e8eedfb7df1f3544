/*
 * A Gson record with two public int fields, both marked @Expose.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

/**
 * One entry of the confirm list sent by AckRequest: the highest message id received for an order.
 */
public class AckModel {
    @Expose
    public int id;

    @Expose
    public int order_id;
}
