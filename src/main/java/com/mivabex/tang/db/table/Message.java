/*
 * ORMLite table for chat messages. It has an indexed id, a type and character code, and text or
 * voice content (duration, remote URL, local file path). It also holds create and local
 * timestamps, int flags for status, handled and read, an avatar URL, and the order id of its
 * conversation. The row key is the generated _id.
 */
package com.mivabex.tang.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.mivabex.tang.db.Table;

public class Message implements Table {
    @DatabaseField(index = true)
    public int id;
    @DatabaseField
    public int message_type;
    @DatabaseField
    public String text_message;
    @DatabaseField
    public int character;
    /**
     * Starts at 0, so rows saved without a voice part store a zero duration.
     */
    @DatabaseField
    public int voice_time = 0;
    @DatabaseField
    public String voice_url;
    @DatabaseField
    public String local_path;
    @DatabaseField
    public long create_time;
    @DatabaseField
    public long local_time;
    @DatabaseField
    public int status;
    @DatabaseField
    public int is_deal;
    @DatabaseField
    public int has_read;
    @DatabaseField
    public String head_url;
    @DatabaseField(generatedId = true)
    public int _id;

    // 关于本消息所在会话
    @DatabaseField
    public int order_id;

    /**
     * Holds the indexed id column, not the generated _id key.
     */
    public static String ID = "id";

    public static String NAME = "name";
    public static String MESSAGE_TYPE = "message_type";
    public static String TEXT_MESSAGE = "text_message";
    public static String CHARACTER = "character";
    /**
     * Despite its name, VOICE_NAME holds the voice_time column name.
     */
    public static String VOICE_NAME = "voice_time";
    public static String ORDER_ID = "order_id";
    public static String VOICE_URL = "voice_url";
    public static String LOCAL_PATH = "local_path";
    public static String CREATE_TIME = "create_time";
    public static String LOCAL_TIME = "local_time";
    public static String STATUS = "status";
    public static String IS_DEAL = "is_deal";
    public static String HAS_READ = "has_read";
    public static String HEAD_URL = "head_url";


}
