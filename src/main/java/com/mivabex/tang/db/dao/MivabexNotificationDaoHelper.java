/*
 * Keeps notification rows with a read flag, paged by TIME and grouped by an ORDER_ID column.
 * Notifications are added singly or in one transaction, marked read either by exact TIME or by
 * ORDER_ID, and counted while unread. Because the instance is created when the class loads,
 * MainApplication.getDBHelper() must be ready before the first getInstance() call.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.db.table.MivabexNotification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Singleton over the Dao for MivabexNotification. Errors are printed and each method returns its
 * default.
 */
public class MivabexNotificationDaoHelper {

    private static MivabexNotificationDaoHelper mInstance = new MivabexNotificationDaoHelper();

    private Dao<MivabexNotification, String> mDao;

    private MivabexNotificationDaoHelper() {
        try {
            mDao = MainApplication.getDBHelper().getDao(MivabexNotification.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows with HAS_READ equal to 0 using a count query, without loading them; returns 0 on
     * error.
     */
    public long getUnreadCount(){
        QueryBuilder<MivabexNotification, String> builder = mDao.queryBuilder();
        Where<MivabexNotification, String> where = builder.where();
        long result = 0;
        try {
            where.eq(MivabexNotification.HAS_READ, 0);
            result = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static MivabexNotificationDaoHelper getInstance() {
        return mInstance;
    }


    /**
     * Returns 1 on success whatever count Dao.create gives back, or 0 if it throws.
     */
    public int insert(MivabexNotification model) {
         int result = 0;
        try {
            mDao.create(model);
            result = 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every row and returns the number removed.
     */
    public int deleteAll() {
        int result = 0;
        DeleteBuilder<MivabexNotification, String> builder = mDao.deleteBuilder();
        try {
            result = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks as read only the rows whose TIME equals the value exactly, so the caller must pass the
     * stored timestamp.
     */
    public int updateHasRead(long time) {
        int result = 0;
        UpdateBuilder<MivabexNotification, String> builder = mDao.updateBuilder();
        Where<MivabexNotification, String> where = builder.where();
        try {
            where.eq(MivabexNotification.TIME, time);

            builder.updateColumnValue(MivabexNotification.HAS_READ, 1);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * There is no empty-list check, so an empty list runs an empty transaction and returns 0. A
     * create that throws is printed inside the loop and is still counted in the returned
     * list.size().
     */
    public int insertAll(final List<MivabexNotification> list) {

        int result = 0;
        if (mDao == null)
            return result;

        try {
            TransactionManager.callInTransaction(MainApplication.getDBHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() {
                    for (MivabexNotification model : list) {
                        try {
                            mDao.create(model);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
            result = list.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns up to 11 notifications older than the given time, newest first; -1 starts from the newest.
     */
    public List<MivabexNotification> queryAll(long time) {
        List<MivabexNotification> list = null;
        // Descending TIME with limit 11 returns the newest matching rows first.
        QueryBuilder<MivabexNotification, String> builder = mDao.queryBuilder().orderBy(MivabexNotification.TIME, false);
        builder.limit(11);
        try {

            // -1 maps to TIME <= Long.MAX_VALUE, which admits every row. Any other value uses time
            // - 1, so the row at exactly that time is excluded: time 5000 yields rows up to 4999.
            // Passing the oldest TIME already shown therefore gives the next rows without
            // repeating it.
            if (time == -1) {
                builder.where().le(MivabexNotification.TIME, Long.MAX_VALUE);

            } else {
                builder.where().le(MivabexNotification.TIME, time - 1);
            }
            // On SQLException the list stays null, so callers receive null rather than an empty
            // list.
            list = builder.query();
            if (list == null) {
                list = new ArrayList<MivabexNotification>();
            }
        } catch (SQLException el) {
            el.printStackTrace();
        }
        return list;
    }

    /**
     * Matches rows whose order_id equals notification_id; returns null on error.
     */
    public List<MivabexNotification> queryAllById(int notification_id) {
        List<MivabexNotification> list = null;
        QueryBuilder<MivabexNotification, String> builder = mDao.queryBuilder();
        try {
            builder.where().eq(MivabexNotification.ORDER_ID, notification_id);

            list = builder.query();
            if (list == null) {
                list = new ArrayList<MivabexNotification>();
            }
        } catch (SQLException el) {
            el.printStackTrace();
        }
        return list;
    }

    /**
     * Marks as read every row whose ORDER_ID equals the argument, the same match that queryAllById
     * uses.
     */
    public int updateHasReadById(int notification_id) {
        int result = 0;
        UpdateBuilder<MivabexNotification, String> builder = mDao.updateBuilder();
        Where<MivabexNotification, String> where = builder.where();
        try {
            where.eq(MivabexNotification.ORDER_ID, notification_id);

            builder.updateColumnValue(MivabexNotification.HAS_READ, 1);
            result = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
