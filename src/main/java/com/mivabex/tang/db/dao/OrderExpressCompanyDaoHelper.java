/*
 * Caches the list of express companies as OrderExpressCompany rows. querryAll reads every row back
 * and converts each with OrderExpressCompanyModel.FromTable. insertAll replaces the whole table
 * with a new list inside one transaction. The singleton is created when the class loads, so the
 * database helper must exist by then.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.OrderExpressCompanyModel;
import com.mivabex.tang.db.table.OrderExpressCompany;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class OrderExpressCompanyDaoHelper {

    private static OrderExpressCompanyDaoHelper mInstance = new OrderExpressCompanyDaoHelper();

    private Dao<OrderExpressCompany, String> mDao;


    private OrderExpressCompanyDaoHelper() {
        try {
            mDao = MainApplication.getDBHelper().getDao(OrderExpressCompany.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public static OrderExpressCompanyDaoHelper getInstance() {
        return mInstance;
    }

    /**
     * Returns an empty list when the table is empty or the query throws. Row order is whatever the
     * database returns, because no orderBy is set.
     */
    public List<OrderExpressCompanyModel> querryAll(){
        List<OrderExpressCompanyModel> list = new ArrayList<>();
        QueryBuilder<OrderExpressCompany, String> builder = mDao.queryBuilder();
        try {
            List<OrderExpressCompany> result = builder.query();
            if(result == null || result.size() == 0){
                return list;
            }

            for(OrderExpressCompany expressCompany : result){
                list.add(OrderExpressCompanyModel.FromTable(expressCompany));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 全量更新，先删除原来的，然后插入此次的
     */
    public int insertAll(final List<OrderExpressCompanyModel> orderExpressCompanyModelList) {

        int result = 0;
        // A null or empty list returns 0 before the transaction starts, so the stored companies
        // are left as they were instead of being cleared.
        if (orderExpressCompanyModelList == null || orderExpressCompanyModelList.size() == 0) {
            return result;
        }

        if (mDao != null) {


            try {

                TransactionManager.callInTransaction(MainApplication.getDBHelper().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                        // The delete runs inside the transaction, so afterwards the table holds
                        // only this list's rows, or the old ones if the transaction fails.
                        DeleteBuilder<OrderExpressCompany, String> delBuilder = mDao.deleteBuilder();
                        delBuilder.delete();
                        // A failing create is caught per row and does not roll back the delete, so
                        // that one company is simply absent afterwards.
                        for (OrderExpressCompanyModel orderExpressCompanyModel : orderExpressCompanyModelList) {
                            try {
                                mDao.create(orderExpressCompanyModel.ToTable());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });
                // Returns the list size once the transaction commits, or 0 if it threw or mDao is
                // null.
                result = orderExpressCompanyModelList.size();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
