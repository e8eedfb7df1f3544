/*
 * ORMLite table for notifications, indexed by time, holding the message text, read and sender
 * flags, order id, company and type, keyed by a generated _id.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class MivabexNotification implements Table {
    /**
     * Has no DatabaseField, so status lives only in memory and is neither saved nor loaded.
     */
    public int status;
    @DatabaseField(index = true)
    public long time;
    @DatabaseField
    public String message;
    @DatabaseField
    public int has_read;
    @DatabaseField
    public int is_sender;
    @DatabaseField
    public int order_id;
    @DatabaseField
    public String company;
    @DatabaseField
    public int type;
    @DatabaseField(generatedId = true)
    public int _id;

    public static String TIME = "time";
    public static String MESSAGE = "message";
    public static String HAS_READ = "has_read";
    public static String IS_SENDER = "is_sender";
    public static String ORDER_ID = "order_id";
    public static String COMPANY = "company";
    public static String TYPE = "type";
}
