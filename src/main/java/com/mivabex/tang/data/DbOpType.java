/*
 * Integer codes that name each database operation; callers pass one to
 * DbOpHandlerThread.ObtainMessage together with a DbOpParam, as MessageModel and
 * OrderExpressCompanyManager do. In every code here except CLEAR_DB, the thousands digit groups a
 * data area and the hundreds digit gives the kind of operation: 1 insert, 2 delete, 3 query, 4
 * update, 5 wipe. The last two digits tell apart the variants within one area and kind. All values
 * shown are distinct, and a new code must not reuse one.
 */
package com.mivabex.tang.data;

public interface DbOpType {
    /**
     * The only code outside the area-and-kind scheme.
     */
    int CLEAR_DB = 1;

    int INSERT_ACCOUNT = 2100;
    int DELETE_ACCOUNT = 2200;
    int QUERY_ACCOUNT = 2300;
    int UPDATE_ACCOUNT = 2400;
    int QUERY_LAST_ACCOUNT = 2301;

    int UPDATE_CHECK_VERSION = 1400;

    int QUERY_UNREAD_NOTIFICATION_COUNT = 3300;

    int QUERY_DEFAULT_SENDER_ADDRESS = 4300;
    int QUERY_AND_SET_DEFAULT_SENDER_ADDRESS = 4301;
    int QUERY_DEFAULT_RECEIVER_ADDRESS= 4302;
    int QUERY_AND_SET_DEFAULT_RECEIVER_ADDRESS = 4303;
    int QUERY_ALL_ADDRESS = 4304;
    int QUERY_ADDRESS_BY_ID = 4305;
    int INSERT_ALL_ADDRESS = 4100;
    int INSERT_ADDRESS = 4101;
    int UPDATE_ADDRESS = 4400;

    int INSERT_ALL_RECEIPT = 5100;
    int DELETE_ALL_RECEIPT = 5200;

    int INSERT_QUERY_HISTORY = 6100;
    int UPDATE_QUERY_LISTORY = 6400;
    int QUERY_QUERY_HISTORY_LIST = 6302;

    int INSERT_SEND_MESSAGE = 7100;
    int UPDATE_SEND_MESSAGE_SUCCESS = 7400;
    int UPDATE_SEND_MESSAGE_FAIL = 7401;
    int QUERY_MESSAGE_LIST = 7300;
    int UPDATE_MESSAGE_DEAL = 7406;
    int UPDATE_MESSAGE_READ = 7407;
    int QUERY_MESSAGE_UNREAD = 7302;
    int UPDATE_UPLOAD_AUDIO_SUCCESS = 7402;
    int UPDATE_UPLOAD_AUDIO_FAIL = 7403;
    int UPDATE_DOWNLOAD_AUDIO_SUCCESS = 7404;
    int UPDATE_DOWNLOAD_AUDIO_FAIL = 7405;
    int INSERT_RECEIVE_MESSAGE_LIST = 7101;
    /**
     * Hundreds digit 5 is used only here, for the wipe kind.
     */
    int WIPE_MESSAGE_REPEAT = 7500;
    int QUERY_FRIST_MESSAGE_ID = 7301;
    int UPDATE_DOWNLOADING_AUDIO = 7408;
    int UPDATE_MESSAGE_STATUS = 7409;
    int QUERY_WAITING_MESSAGE_UNREAD = 7303;


    int INSERT_BEHAVIOR = 8100;
    int UPDATE_BEHAVIOR = 8400;
    int QUERY_BEHAVIOR = 8300;
    int DELETE_BEHAVIOR = 8200;

    /**
     * Sent by OrderExpressCompanyManager with the server's company list as the parameter.
     */
    int INSERT_ORDER_EXPRESS_COMPANY = 9100;

}
