/*
 * Plain holder pairing an order id with an unread count.
 */
package com.mivabex.tang.data;

public class UnReadModel {
    public int count;
    public int order_id;
}
