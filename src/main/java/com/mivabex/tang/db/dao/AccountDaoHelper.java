/*
 * Singleton wrapper over the Account table's DAO. insert keeps the table to a single row, and the
 * read methods take index 0 as the current account. Every method catches SQLException, prints it
 * and returns null or -1.
 */
package com.mivabex.tang.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.db.table.Account;

import java.sql.SQLException;
import java.util.List;

public class AccountDaoHelper {
	/**
	 * Created eagerly when the class loads, so MainApplication.getDBHelper() must already be
	 * usable at that point.
	 */
	private static AccountDaoHelper mInstance = new AccountDaoHelper();

	private Dao<Account, String> mDao;

	private AccountDaoHelper() {
		try {
			mDao = MainApplication.getDBHelper().getDao(Account.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static AccountDaoHelper getInstance() {
		return mInstance;
	}

	/**
	 * Returns the first row as a model only when its token is non-empty. logout blanks the token,
	 * so a logged-out row yields null here, while querryLastLoginAccount still returns that row's
	 * phone.
	 */
	public AccountModel querry() {
		List<Account> list;
		AccountModel account = null;
		try {
			list = mDao.queryForAll();
			if (list != null && list.size() != 0) {
				if(TextUtils.isEmpty(list.get(0).token))
					account = null;
				else
					account = AccountModel.FromTable(list.get(0));
			} else {
				account = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return account;
	}
	
	/**
	 * Ignores the token and returns the first row's phone, so the value survives logout. It
	 * returns null for an empty table or on failure.
	 */
	public String querryLastLoginAccount() {
		List<Account> list;
		String account = null;
		try {
			list = mDao.queryForAll();
			if (list != null && list.size() != 0) {
				account = list.get(0).phone;
			} else {
				account = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return account;
	}

	public void insert(AccountModel model) {
		// Every row is deleted before the new one is created, which keeps the single row that
		// querry and querryLastLoginAccount read at index 0.
		DeleteBuilder<Account, String> delBuild = mDao.deleteBuilder();
		try {
			delBuild.delete();
			mDao.create(model.ToTable());
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}


	/**
	 * There is no where clause, so every row is updated. The phone column is kept, so
	 * querryLastLoginAccount still works afterwards. The result is the number of updated rows, or
	 * -1 on failure.
	 */
	public int logout() {
		int result = -1;
		try {
			UpdateBuilder<Account, String> build = mDao.updateBuilder();
			build.updateColumnValue(Account.TOKEN, "");
			build.updateColumnValue(Account.NAME, "");
			build.updateColumnValue(Account.HEAD_URL, "");
			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only rows whose phone equals the model's phone are changed. The result is 0 when no phone
	 * matches and -1 on failure.
	 */
	public int updateName(AccountModel model) {
		int result = -1;
		UpdateBuilder<Account, String> build = mDao.updateBuilder();
		Where<Account, String> where = build.where();
		try {
			where.eq(Account.PHONE, model.getPhone());
			build.updateColumnValue(Account.NAME, model.getName());
			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int updateAddress(AccountModel model) {
		int result = -1;
		UpdateBuilder<Account, String> build = mDao.updateBuilder();
		Where<Account, String> where = build.where();
		try {
			where.eq(Account.PHONE, model.getPhone());
			build.updateColumnValue(Account.CITY_CODE, model.getRegion_code());
			build.updateColumnValue(Account.CITY_NAME, model.getRegion_name());
			build.updateColumnValue(Account.ADDRESS, model.getAddress());
			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Rows are matched by the phone currently stored, not the model's phone, because the model
	 * carries the new number that replaces it.
	 */
	public int updatePhone(AccountModel model) {
		int result = -1;
		UpdateBuilder<Account, String> build = mDao.updateBuilder();
		Where<Account, String> where = build.where();
		try {
			where.eq(Account.PHONE, querryLastLoginAccount());
			build.updateColumnValue(Account.PHONE, model.getPhone());
			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int updateHeadUrl(AccountModel model) {
		int result = -1;
		UpdateBuilder<Account, String> build = mDao.updateBuilder();
		Where<Account, String> where = build.where();
		try {
			where.eq(Account.PHONE, model.getPhone());
			build.updateColumnValue(Account.HEAD_URL, model.getHeadUrl());
			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
