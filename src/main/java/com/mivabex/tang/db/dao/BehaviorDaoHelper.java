/*
 * Singleton wrapper over the Behavior table's DAO, which stores a count for each code. Unlike the
 * other helpers, it takes and returns the table objects directly instead of models. An
 * SQLException is printed and otherwise swallowed.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.db.table.Behavior;

import java.sql.SQLException;
import java.util.List;

public class BehaviorDaoHelper {
	private static BehaviorDaoHelper mInstance = new BehaviorDaoHelper();

	private Dao<Behavior, String> mDao;

	private BehaviorDaoHelper() {
		try {
			mDao = MainApplication.getDBHelper().getDao(Behavior.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static BehaviorDaoHelper getInstance() {
		return mInstance;
	}

	/**
	 * createOrUpdate writes the row by its id, so passing an entity that already exists overwrites
	 * it instead of failing.
	 */
	public void insert(Behavior model) {
		try {
			mDao.createOrUpdate(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Changes only the count of rows whose code matches; all other columns stay as they were.
	 */
	public void update(Behavior model) {
		UpdateBuilder<Behavior, String> update = mDao.updateBuilder();
		Where<Behavior, String> where = update.where();
		try {
			where.eq(Behavior.CODE, model.code);
			update.updateColumnValue(Behavior.COUNT, model.count);
			update.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAll() {
		DeleteBuilder<Behavior, String> delete = mDao.deleteBuilder();
		try {
			delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every row with the model's code, not only one entity instance.
	 */
	public void delete(Behavior model) {
		DeleteBuilder<Behavior, String> delete = mDao.deleteBuilder();
		Where<Behavior, String> where = delete.where();
		try {
			where.eq(Behavior.CODE, model.code);
			delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null rather than an empty list when the query fails.
	 */
	public List<Behavior> queryAll() {
		List<Behavior> list = null;
		try {
			list = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
