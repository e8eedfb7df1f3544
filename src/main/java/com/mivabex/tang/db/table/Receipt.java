/*
 * ORMLite table for receipts, read and written by ReceiptDaoHelper. It has a generated long _id
 * key and a separately indexed int id. That id and the type code are what the helper filters,
 * orders and pages on. Other fields hold mail and order numbers, creation time, sender and
 * receiver, status, remark, identity, postman and routing info, and goods.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class Receipt implements Table {
    @DatabaseField(generatedId = true)
    public long _id;
    @DatabaseField(index = true)
    public int id;
    @DatabaseField
    public int type;
    @DatabaseField
    public String mail_num;
    @DatabaseField
    public String order_num;
    @DatabaseField
    public String create_time;
    @DatabaseField
    public String sender;
    @DatabaseField
    public String receiver;
    @DatabaseField
    public int status;
    @DatabaseField
    public String remark;
    @DatabaseField
    public String identity;
    @DatabaseField
    public String postman_info;
    @DatabaseField
    public String routing_info;
    @DatabaseField
    public String goods;

    {
        // Runs for every instance, including those ORMLite builds when reading rows, so these five
        // text fields start empty instead of null and unset ones are saved as empty strings.
        sender = "";
        receiver = "";
        postman_info = "";
        routing_info = "";
        goods = "";
    }

    /**
     * ID holds the indexed id column, not _id; the helper's eq, le and in filters rely on it.
     */
    public static final String ID = "id";
    public static final String MAIL_NUM = "mail_num";
    public static final String ORDER_NUM = "order_num";
    public static final String CREATE_TIME = "create_time";
    public static final String SENDER = "sender";
    public static final String STATUS = "status";
    public static final String REMARK = "remark";
    public static final String IDENTITY = "identity";
    public static final String POSTMAN_INFO = "postman_info";
    public static final String ROUTING_INFO = "routing_info";
    public static final String GOODS = "goods";
    public static final String TYPE = "type";
}
