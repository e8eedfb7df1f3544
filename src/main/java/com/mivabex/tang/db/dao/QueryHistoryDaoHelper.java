/*
 * Stores a history of lookups keyed by a mail number in QueryTable rows. Entries are added with
 * insert, listed largest ID first with queryAll, fetched one at a time by mail number, and removed
 * singly, by mail number or all at once. getCount and deleteFirst together let a caller cap the
 * table at a size it chooses. SQLExceptions are printed and turned into 0 or null.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.db.table.QueryTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QueryHistoryDaoHelper {

    private static QueryHistoryDaoHelper mInstance = new QueryHistoryDaoHelper();

    private Dao<QueryTable, String> mDao;

    private QueryHistoryDaoHelper() {
        try {
            mDao = MainApplication.getDBHelper().getDao(QueryTable.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static QueryHistoryDaoHelper getInstance() {
        return mInstance;
    }

    /**
     * Returns 1 on success rather than the value Dao.create reports.
     */
    public int insert(QueryModel queryModel) {
        int result = 0;
        try {
            mDao.create(queryModel.toTable());
            result = 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * countOf returns a long, which is cast to int for callers.
     */
    public int getCount() {
        QueryBuilder<QueryTable, String> builder = mDao.queryBuilder();
        long result = 0;
        try {
            result = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) result;
    }

    /**
     * 删除第一条
     */
    public int deleteFirst() {
        int result = 0;
        QueryBuilder<QueryTable, String> builder = mDao.queryBuilder();
        try {
            // queryForFirst has no orderBy, so it returns whichever row the database yields first.
            // mDao.delete then removes that row and returns the count removed.
            QueryTable table = builder.queryForFirst();
            result = mDao.delete(table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every row with that mail number and returns how many were removed.
     */
    public int deleteByMailNum(String mialNum) {
        int result = 0;
        DeleteBuilder<QueryTable, String> builder = mDao.deleteBuilder();
        Where<QueryTable, String> where = builder.where();
        try {
            where.eq(QueryTable.MAIL_NUM, mialNum);
            result = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The type argument is not used in the query, so every row is deleted.
     */
    public int deleteAll(int type) {
        int result = 0;
        DeleteBuilder<QueryTable, String> builder = mDao.deleteBuilder();
        try {
            result = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<QueryModel> queryAll() {

        List<QueryModel> list = null;
        // Descending ID, so the row with the largest id comes first; the list is null on error.
        QueryBuilder<QueryTable, String> builder = mDao.queryBuilder().orderBy(QueryTable.ID, false);
        try {
            List<QueryTable> result = builder.query();
            if (result == null)
                return list;
            list = new ArrayList<>();

            for (int i = 0; i < result.size(); i++) {
                list.add(QueryModel.fromTable(result.get(i)));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public QueryModel queryHistory(String mial_num) {
        QueryBuilder<QueryTable, String> builder = mDao.queryBuilder();
        QueryModel model = null;
        Where<QueryTable, String> where = builder.where();
        try {
            where.eq(QueryTable.MAIL_NUM, mial_num);
            List<QueryTable> result = builder.query();
            // Only the first matching row is converted; the result is null when none match or the
            // query fails.
            if (result != null && result.size() > 0) model = QueryModel.fromTable(result.get(0));

        } catch (SQLException el) {
            el.printStackTrace();
        }
        return model;
    }

}
