/*
 * Singleton wrapper over the Address table's DAO. It holds two address books, told apart by the
 * is_sender value passed to most methods. There are two separate default flags: update and
 * clearDefault write IS_DEFAULT, while queryAndSetDefaultAddress moves LOCAL_DEFAULT and
 * queryDefaultAddressList reads it. An SQLException is printed and a fallback value is returned,
 * such as an empty list, null, 0 or -1.
 */
package com.mivabex.tang.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.db.table.Address;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AddressDaoHelper {
	private static AddressDaoHelper mInstance = new AddressDaoHelper();

	private Dao<Address, String> mDao;

	private AddressDaoHelper() {
		try {
			mDao = MainApplication.getDBHelper().getDao(Address.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static AddressDaoHelper getInstance() {
		return mInstance;
	}

	/**
	 * Returns an empty list, never null, when nothing matches or the query fails.
	 */
	public List<AddressModel> querryAll(int is_sender) {
		List<AddressModel> addressList = new ArrayList<AddressModel>();
		List<Address> list = null;
		QueryBuilder<Address, String> builder = mDao.queryBuilder();
		Where<Address, String> where = builder.where();
		try {
			where.eq(Address.IS_SENDER, is_sender);
			list = builder.query();
			if (list != null && list.size() != 0) {
				for (Address address : list) {
					addressList.add(AddressModel.FromTable(address));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return addressList;
	}

	/**
	 * The query sorts by _ID descending with a limit of 1, so it returns the address of that kind
	 * with the highest id, or null when there is none.
	 */
	public AddressModel queryLast(int is_sender) {
		AddressModel model = null;
		QueryBuilder<Address, String> builder = mDao.queryBuilder().orderBy(Address._ID, false);
		Where<Address, String> where = builder.where();
		try {
			where.eq(Address.IS_SENDER, is_sender);
			builder.limit(1);
			List<Address> addresList = builder.query();
			if (addresList != null && addresList.size() > 0)
				model = AddressModel.FromTable(addresList.get(0));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Returns 0 on failure as well, so a failure looks the same as an empty address book.
	 */
	public long count(int is_sender) {
		QueryBuilder<Address, String> builder = mDao.queryBuilder();
		Where<Address, String> where = builder.where();
		try {
			where.eq(Address.IS_SENDER, is_sender);
			return builder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public AddressModel querry(int id) {
		AddressModel model = null;
		QueryBuilder<Address, String> builder = mDao.queryBuilder();
		Where<Address, String> where = builder.where();
		try {
			where.eq(Address._ID, id);
			Address table = builder.queryForFirst();
			if (table != null)
				model = AddressModel.FromTable(table);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * After create, the table object's _id is copied back into the caller's model, so the same
	 * model can then be passed to update or delete, which match rows by id.
	 */
	public void insert(AddressModel model) {
		try {
			Address table = model.ToTable();
			mDao.create(table);
			model.set_id(table._id);
			DebugLog.v("kk","=========model:"+ AppUtils.gson.toJson(model));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All creates run in one transaction on the shared connection source. A failing row is caught
	 * inside the callable, so the other rows still commit, and the method still returns
	 * list.size(). It returns 0 for a null or empty list, or when mDao is null.
	 */
	public int insertAll(final List<AddressModel> list) {
		if (null != list && list.size() != 0) {
			if (mDao != null) {
				try {
					TransactionManager.callInTransaction(
							MainApplication.getDBHelper().getConnectionSource(),
							new Callable<Void>() {
								public Void call() {
									for (AddressModel address : list) {
										try {
											mDao.create(address.ToTable());
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
									return null;
								}
							});
					return list.size();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;

	}

	/**
	 * Deletes only the rows of the given kind and returns how many were removed.
	 */
	public int deleteAll(int is_sender) {
		int result = 0;
		DeleteBuilder<Address, String> delete = mDao.deleteBuilder();
		Where<Address, String> where = delete.where();
		try {
			where.eq(Address.IS_SENDER, is_sender);
			result = delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;

	}

	public int delete(int id) {
		int result = 0;
		DeleteBuilder<Address, String> delete = mDao.deleteBuilder();
		Where<Address, String> where = delete.where();
		try {
			where.eq(Address._ID, id);
			result = delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Writes the editable columns of the row whose _id matches the model, storing isDefault as 1
	 * or 0. IS_SENDER and LOCAL_DEFAULT are left as they were. The result is the row count, or -1
	 * on failure.
	 */
	public int update(AddressModel addMock) {
		int result = -1;
		try {
			UpdateBuilder<Address, String> build = mDao.updateBuilder();
			Where<Address, String> where = build.where();

			where.eq(Address._ID, addMock.get_id());

			build.updateColumnValue(Address.ADDRESS, addMock.getAddress());
			build.updateColumnValue(Address.PHONE, addMock.getPhone());
			build.updateColumnValue(Address.NAME, addMock.getName());
			build.updateColumnValue(Address.CODE, addMock.getCode());
			build.updateColumnValue(Address.ADDRESS, addMock.getAddress());
			build.updateColumnValue(Address.CITY, addMock.getCity());
			build.updateColumnValue(Address.IS_DEFAULT, addMock.isDefault() ? 1
					: 0);

			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets IS_DEFAULT to 0 on the default rows of one kind. Afterwards no row of that kind has
	 * IS_DEFAULT set until update writes it again.
	 */
	public int clearDefault(int is_sender) {
		int result = -1;
		try {
			UpdateBuilder<Address, String> build = mDao.updateBuilder();
			Where<Address, String> where = build.where();
			
			where.eq(Address.IS_DEFAULT, 1);
			where.and();
			where.eq(Address.IS_SENDER, is_sender);
			build.updateColumnValue(Address.IS_DEFAULT, 0);
			
			result = build.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Filters on LOCAL_DEFAULT rather than IS_DEFAULT, and returns a list because the query places
	 * no limit of one on the matches.
	 */
	public List<AddressModel> queryDefaultAddressList(int is_sender) {
		List<AddressModel> list = new ArrayList<AddressModel>();
		QueryBuilder<Address, String> builder = mDao.queryBuilder();
		Where<Address, String> where = builder.where();
		try {
			where.eq(Address.IS_SENDER, is_sender);
			where.and();
			where.eq(Address.LOCAL_DEFAULT, 1);
			List<Address> queryList = builder.query();
			if(queryList != null && queryList.size() > 0) {
				for(Address items : queryList) {
					list.add(AddressModel.FromTable(items));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * If the id exists, LOCAL_DEFAULT is cleared on every row of the is_sender kind and then set
	 * on that id. The returned model has local_default set to 1. A missing id changes nothing and
	 * returns null. The chosen row's own IS_SENDER value is not checked.
	 */
	public AddressModel queryAndSetDefaultAddress(int is_sender, int _id) {
		AddressModel model = null;
		QueryBuilder<Address, String> builder = mDao.queryBuilder();
		Where<Address, String> where = builder.where();
		try {
			where.eq(Address._ID, _id);
			List<Address> queryList = builder.query();
			if(queryList != null && queryList.size() > 0) {
				model = AddressModel.FromTable(queryList.get(0));
				
				UpdateBuilder<Address, String> upate = mDao.updateBuilder();
				Where<Address, String> updateWhere = upate.where();
				updateWhere.eq(Address.IS_SENDER, is_sender);
				updateWhere.and();
				updateWhere.eq(Address.LOCAL_DEFAULT, 1);
				upate.updateColumnValue(Address.LOCAL_DEFAULT, 0);
				upate.update();
				// reset clears the earlier conditions, so the builder's second update targets only
				// the chosen _id and not the whole is_sender group.
				updateWhere.reset();
				updateWhere.eq(Address._ID, _id);
				upate.updateColumnValue(Address.LOCAL_DEFAULT, 1);
				upate.update();
				model.setLocal_default(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return model;
	}
}
