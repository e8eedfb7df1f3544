/*
 * Stores and reads Receipt rows through one ORMLite DAO, taken once from the application's
 * database helper when the class loads and shared by every method. Callers pass ReceiptModel
 * objects, which are turned into Receipt rows with ToTable before writing and back with FromTable
 * after reading; queryWaitingReceiptList alone returns raw rows. Filters work on the indexed id
 * column and the type code, not on the generated _id key. SQLException is caught, printed and
 * turned into a default result (0, null, or the list built so far) rather than thrown.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.db.table.Receipt;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ReceiptDaoHelper {
    private Dao<Receipt, String> mDao;
    /**
     * Built eagerly, so the database helper must be ready the first time this class is touched.
     */
    private static ReceiptDaoHelper mInstance = new ReceiptDaoHelper();

    private ReceiptDaoHelper() {
        try {
            // If getDao throws, mDao stays null; insertAll checks for this before using it.
            mDao = MainApplication.getDBHelper().getDao(Receipt.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static ReceiptDaoHelper getInstance() {
        return mInstance;
    }

    /**
     * Returns 1 whenever create did not throw, not the row count it reported; 0 on failure.
     */
    public int insert(ReceiptModel model) {
        int result = 0;
        try {
            mDao.create(model.ToTable());
            result = 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * createOrUpdate matches an existing row by the table's id field, the generated _id, so a
     * model without a stored _id becomes a new row.
     */
    public int insertOrUpdate(ReceiptModel model) {
        int result = 0;
        try {
            mDao.createOrUpdate(model.ToTable());
            result = 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every row whose type column equals type and returns how many went.
     */
    public int deleteAll(int type) {
        int count = 0;
        DeleteBuilder<Receipt, String> deleteBuilder = mDao.deleteBuilder();
        Where<Receipt, String> delWhere = deleteBuilder.where();
        try {
            delWhere.eq(Receipt.TYPE, type);
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * No where clause, so every receipt row of every type is removed.
     */
    public int deleteAll() {
        int count = 0;
        DeleteBuilder<Receipt, String> deleteBuilder = mDao.deleteBuilder();
        try {
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * A null or empty list returns 0 and never touches the database. Otherwise returns the number
     * of rows created, 0 when the transaction fails.
     */
    public int insertAll(final List<ReceiptModel> list) {
        int result = 0;
        if (list != null && list.size() != 0) {
            if (mDao != null) {
                try {
                    // All creates share one transaction on the application's connection source. A
                    // create that throws is printed and skipped while the loop goes on, so the
                    // callable still returns and the rest commit; with three models where the
                    // second fails, the result is 2.
                    result = TransactionManager.callInTransaction(MainApplication.getDBHelper().getConnectionSource(),
                            new Callable<Integer>() {
                                public Integer call() {
                                    int created = 0;
                                    for (ReceiptModel receipt : list) {
                                        try {
                                            created += mDao.create(receipt.ToTable());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return created;
                                }
                            });
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Matches the id column, not _id, so every row sharing that id is deleted.
     */
    public int deleteById(long id) {
        int count = 0;
        DeleteBuilder<Receipt, String> deleteBuilder = mDao.deleteBuilder();
        Where<Receipt, String> delWhere = deleteBuilder.where();
        try {
            delWhere.eq(Receipt.ID, id);
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Deletes by the id field of the converted row, the generated _id, and returns the rows
     * removed.
     */
    public int delete(ReceiptModel model) {
        int result = 0;
        try {
            result = mDao.delete(model.ToTable());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces a row by deleting it and then inserting it again. The two calls run outside any
     * transaction and their results are dropped.
     */
    public void update(ReceiptModel model) {
        delete(model);
        insert(model);
    }

    /**
     * 删除预览列表当前条目
     */
    public int deleteWaiting(int id) {
        int result = 0;
        DeleteBuilder<Receipt, String> deleteBuilder = mDao.deleteBuilder();
        Where<Receipt, String> where = deleteBuilder.where();
        // Both conditions must hold, so a row with this id but another type is kept.
        try {
            where.eq(Receipt.TYPE, RECEIPT_TYPE.WAITING.getCode());
            where.and();
            where.eq(Receipt.ID, id);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public ReceiptModel query(long id) {
        ReceiptModel receiptModel = null;
        QueryBuilder<Receipt, String> queryBuilder;
        Where<Receipt, String> where;
        queryBuilder = mDao.queryBuilder();
        // Newest id first, so if several rows share the id, the first one in that order is
        // returned; null when there is no match or an error.
        queryBuilder.orderBy(Receipt.ID, false);
        where = queryBuilder.where();
        try {
            where.eq(Receipt.ID, id);
            List<Receipt> list = queryBuilder.query();
            if (null != list && list.size() != 0) {
                receiptModel = ReceiptModel.FromTable(list.get(0));
            } else {
                receiptModel = null;
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return receiptModel;
    }

    public List<ReceiptModel> queryAll(int type, int id) {
        List<ReceiptModel> list = new ArrayList<>();
        QueryBuilder<Receipt, String> queryBuilder;
        Where<Receipt, String> where;
        queryBuilder = mDao.queryBuilder();
        queryBuilder.orderBy(Receipt.ID, false);
        // Types other than WAITING are paged at 11 rows; WAITING returns every matching row.
        if (type != RECEIPT_TYPE.WAITING.getCode()) {
            queryBuilder.limit(11);
        }

        try {
            where = queryBuilder.where();
            where.eq(Receipt.TYPE, type);
            // -1 asks for the first page, so nothing is cut off by id. Otherwise the page starts
            // just below the given id: if the last page ended at 40, this one reads id <= 39,
            // newest first.
            if (id == -1) {
                id = Integer.MAX_VALUE;
            } else {
                id = id - 1;
            }
            where.and();
            where.le(Receipt.ID, id);
            List<Receipt> receiptList = queryBuilder.query();
            if (receiptList != null) {
                for (int i = 0; i < receiptList.size(); i++) {
                    list.add(ReceiptModel.FromTable(receiptList.get(i)));
                }
            }
        } catch (SQLException el) {
            el.printStackTrace();
        }

        return list;
    }

    /**
     * Returns raw Receipt rows of WAITING type whose id is in ids; null when the query throws.
     */
    public List<Receipt> queryWaitingReceiptList(List<Integer> ids) {
        QueryBuilder<Receipt, String> queryBuilder;
        Where<Receipt, String> where;
        queryBuilder = mDao.queryBuilder();
        List<Receipt> list = null;
        try {
            where = queryBuilder.where();
            where.eq(Receipt.TYPE, RECEIPT_TYPE.WAITING.getCode());
            where.and();
            where.in(Receipt.ID, ids);
            list = queryBuilder.query();
        } catch (SQLException el) {
            el.printStackTrace();
        }
        return list;
    }

    /**
     * Counts rows of the given type without loading them; 0 on error.
     */
    public long count(int type) {
        long count = 0;
        QueryBuilder<Receipt, String> queryBuilder;
        Where<Receipt, String> where;
        queryBuilder = mDao.queryBuilder();
        where = queryBuilder.where();
        try {
            where.eq(Receipt.TYPE, type);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }
}
