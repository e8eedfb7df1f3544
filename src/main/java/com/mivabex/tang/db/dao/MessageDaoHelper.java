/*
 * Gives the rest of the app one shared object for reading and writing Message rows through an
 * ORMLite Dao. Rows are created from MessageModel via toTable and read back via
 * MessageModel.fromTable. Updates find rows by ID, LOCAL_TIME, VOICE_URL or ORDER_ID, depending on
 * what the caller knows at that stage, and change only the named columns. Each method catches
 * SQLException, prints it and returns its default (0, -1, or an empty list or set), so callers get
 * counts rather than exceptions.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.data.UnReadModel;
import com.mivabex.tang.db.table.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class MessageDaoHelper {

    /**
     * Built eagerly when the class is first loaded, so MainApplication.getDBHelper() must already
     * return a helper before the first getInstance() call.
     */
    private static MessageDaoHelper mInstance = new MessageDaoHelper();

    /**
     * Stays null if getDao throws in the constructor; insertAll checks for that and returns 0,
     * while the other methods use it directly.
     */
    private Dao<Message, String> mDao;

    private MessageDaoHelper() {
        try {
            mDao = MainApplication.getDBHelper().getDao(Message.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static MessageDaoHelper getInstance() {
        return mInstance;
    }

    /**
     * Returns 0 for a null or empty list or a null Dao; otherwise returns list.size() once the
     * transaction finishes.
     */
    public int insertAll(final List<MessageModel> list) {

        int result = 0;
        if (list == null || list.size() == 0) {
            return result;
        }

        if (mDao == null)
            return result;

        try {
            // All creates run in one transaction and commit together. A create that throws is
            // caught and printed inside the loop, so the remaining rows are still written and the
            // returned count stays list.size().
            TransactionManager.callInTransaction(MainApplication.getDBHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() {
                    for (MessageModel message : list) {
                        try {
                            mDao.create(message.toTable());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
            result = list.size();
        }catch (SQLException e){
            e.printStackTrace();
        }
        return result;
    }

    public int insert(MessageModel message) {

        int result = 0;
        try {
            // Returns the row count reported by Dao.create, or 0 if it throws.
            result = mDao.create(message.toTable());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public long queryLastMessageCreateTime(int order_id) {
        long result = -1;
        // Sorted newest first with limit 1, so the single row returned has the largest create_time
        // for the order; the result is -1 when the order has no messages.
        QueryBuilder<Message, String> qb = mDao.queryBuilder().orderBy(Message.CREATE_TIME, false);

        qb.limit(1);

        Where<Message, String> where = qb.where();

        try {
            where.eq(Message.ORDER_ID, order_id);

            List<Message> messages = qb.query();

            if (messages.size() > 0) {
                result = messages.get(0).create_time;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int queryFirstMessageId(int order_id) {
        int result = -1;

        // Sorted ascending by ID, limited to 1 and filtered to ID >= 0, so rows with negative ids
        // are skipped. For ids -3, 7 and 12 the result is 7, and -1 when nothing matches.
        QueryBuilder<Message, String> qb = mDao.queryBuilder().orderBy(Message.ID, true);

        qb.limit(1);

        Where<Message, String> where = qb.where();

        try {
            where.eq(Message.ORDER_ID, order_id);
            where.and();
            where.ge(Message.ID, 0);

            List<Message> messages = qb.query();

            if (messages.size() > 0) {
                result = messages.get(0).id;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets STATUS on every row with this ID and returns how many rows changed.
     */
    public int updateStatusById(int status, int id) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();

        Where<Message, String> where = builder.where();

        try {
            where.eq(Message.ID, id);

            builder.updateColumnValue(Message.STATUS, status);

            result = builder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as updateStatusById but matched on LOCAL_TIME, so every row sharing that time changes.
     */
    public int updateStatusByLocalTime(int status, long localTime) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();

        try {
            where.eq(Message.LOCAL_TIME, localTime);

            builder.updateColumnValue(Message.STATUS, status);

            result = builder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets VOICE_URL on the rows matched by LOCAL_TIME and returns the number updated.
     */
    public int updateAudioUrl(String audio_url, long localTime) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();

        try {
            where.eq(Message.LOCAL_TIME, localTime);

            builder.updateColumnValue(Message.VOICE_URL, audio_url);

            result = builder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List<MessageModel> queryList(int orderId) {

        List<MessageModel> results = new ArrayList<>();

        // Ascending CREATE_TIME, so the list runs from oldest to newest message of the order.
        QueryBuilder<Message, String> qb = mDao.queryBuilder().orderBy(Message.CREATE_TIME, true);
        Where<Message, String> where = qb.where();

        try {
            where.eq(Message.ORDER_ID, orderId);
            List<Message> messages = qb.query();

            if (messages != null && messages.size() > 0) {

                for (Message message : messages) {
                    results.add(MessageModel.fromTable(message));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return results;
    }

    public List<UnReadModel> queryUnread() {

        List<UnReadModel> results = new ArrayList<>();

        try {
            // For each order_id, count(*) minus sum(has_read) gives the unread rows. Five messages
            // with has_read 1,1,0,0,0 give 5 - 2 = 3. This relies on has_read holding only 0 or 1,
            // which is what updateRead writes.
            GenericRawResults<UnReadModel> rawResults =
                    mDao.queryRaw("select id, order_id,(count(*) - sum(has_read)) as count from message group by order_id;",

                            new RawRowMapper<UnReadModel>() {
                                @Override
                                public UnReadModel mapRow(String[] strings, String[] strings2)
                                        throws SQLException {
                                    // columns: 0 = id, 1 = order_id, 2 = unread count
                                    UnReadModel message = new UnReadModel();
                                    // mapRow's second array holds the column values in select
                                    // order, so index 2 is the computed count and index 1 is the
                                    // order_id; the id column is selected but not kept.
                                    message.count = Integer.parseInt(strings2[2]);
                                    message.order_id = Integer.parseInt(strings2[1]);
                                    return message;
                                }
                            });

            for (UnReadModel message : rawResults) {
                results.add(message);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Matched by LOCAL_TIME rather than ID, because this call writes ID itself, along with
     * create_time and the status taken from the model.
     */
    public int updateSendMessageSuccess(MessageModel message) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.LOCAL_TIME, message.local_time);

            builder.updateColumnValue(Message.ID, message.id);
            builder.updateColumnValue(Message.CREATE_TIME, message.create_time);
            builder.updateColumnValue(Message.STATUS, message.getStatus());
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only STATUS changes, and the value written is whatever message.getStatus() returns.
     */
    public int updateSendMessageFail(MessageModel message) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.LOCAL_TIME, message.local_time);

            builder.updateColumnValue(Message.STATUS, message.getStatus());
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same update as updateSendMessageFail: only STATUS, from message.getStatus(), on rows with
     * the model's local_time.
     */
    public int updateUploadFail(MessageModel message) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.LOCAL_TIME, message.local_time);

            builder.updateColumnValue(Message.STATUS, message.getStatus());
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Besides status, stores the model's voice_url, which the download methods below use as their
     * match key.
     */
    public int updateUploadSuccess(MessageModel message) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.LOCAL_TIME, message.local_time);

            builder.updateColumnValue(Message.STATUS, message.getStatus());
            builder.updateColumnValue(Message.VOICE_URL, message.voice_url);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every row with this VOICE_URL is marked DOWNLOAD_SUCCESS and given the same local path.
     */
    public int updateDownloadAudioSuccess(String url) {


        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.VOICE_URL, url);

            builder.updateColumnValue(Message.STATUS, MessageModel.STATUS.DOWNLOAD_SUCCESS);
            // The file name is the URL's String.hashCode in decimal, so one URL always maps to one
            // path. The hash can be negative, giving a name such as -1523.
            builder.updateColumnValue(Message.LOCAL_PATH, AppEnv.ADUIO_PATH + "/" + url.hashCode());
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Marks every row with this VOICE_URL as DOWNLOAD_FAIL; the local path is left as it was.
     */
    public int updateDownloadAudioFail(String url) {


        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.VOICE_URL, url);

            builder.updateColumnValue(Message.STATUS, MessageModel.STATUS.DOWNLOAD_FAIL);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Marks every row with this VOICE_URL as DOWNLOADING and returns how many rows changed.
     */
    public int updateDownloadintAudio(String url) {


        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.VOICE_URL, url);

            builder.updateColumnValue(Message.STATUS, MessageModel.STATUS.DOWNLOADING);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Sets IS_DEAL to 1 for the given ID; nothing in this helper sets it back to 0.
     */
    public int updateDeal(int id) {
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.ID, id);

            builder.updateColumnValue(Message.IS_DEAL, 1);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置某个订单的所有消息为已读
     */
    public int updateRead(int order_id) {
        // After this call, queryUnread reports 0 for the order, because every one of its rows has
        // has_read 1.
        int result = 0;
        UpdateBuilder<Message, String> builder = mDao.updateBuilder();
        Where<Message, String> where = builder.where();
        try {
            where.eq(Message.ORDER_ID, order_id);

            builder.updateColumnValue(Message.HAS_READ, 1);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取数据库中有的messageid
     */
    public Set<Integer> getRepeatIds(Set<Integer> ids) {
        // Returns the subset of the given ids that already exist as Message rows. For example, {4,
        // 9, 15} with only 9 stored gives {9}. The result is empty when none match or the query
        // fails.
        Set<Integer> result = new HashSet<Integer>();
        QueryBuilder<Message, String> builder = mDao.queryBuilder();
        Where<Message, String> where = builder.where();
        try {

            where.in(Message.ID, ids);
            List<Message> messages = builder.query();
            if (messages == null || messages.size() == 0)
                return result;

            for (Message message : messages) {
                result.add(message.id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every Message row with no filter and returns the number deleted.
     */
    public int deleteAll() {
        int result = 0;
        DeleteBuilder<Message, String> builder = mDao.deleteBuilder();
        try {
            result = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
