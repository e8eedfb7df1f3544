/*
 * Opens the SQLite database through OrmLite and manages the schema for eight table classes.
 * onCreate builds every table, and onUpgrade either rebuilds the tables or adds the one that is
 * missing, depending on the stored version. Any SQL failure in either path is rethrown as a
 * RuntimeException, so opening the database fails rather than continuing.
 */
package com.mivabex.tang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.mivabex.tang.db.table.Account;
import com.mivabex.tang.db.table.Address;
import com.mivabex.tang.db.table.Behavior;
import com.mivabex.tang.db.table.Message;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.db.table.OrderExpressCompany;
import com.mivabex.tang.db.table.QueryTable;
import com.mivabex.tang.db.table.Receipt;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * When a device holds a lower version, the next open passes that old number to onUpgrade.
	 * Versions below 11 reach the default case, which changes nothing.
	 */
	private static final int DATABASE_VERSION = 15;
	private static final String DATABASE_NAME = "person.db";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Account.class);
			TableUtils.createTable(connectionSource, Receipt.class);
			TableUtils.createTable(connectionSource, Address.class);
			TableUtils.createTable(connectionSource, MivabexNotification.class);
			TableUtils.createTable(connectionSource, QueryTable.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, Behavior.class);
			TableUtils.createTable(connectionSource, OrderExpressCompany.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Versions 11 to 13 fall through to a full rebuild, which drops seven tables, loses
			// their rows and recreates all eight. Version 14 lacks only OrderExpressCompany, so
			// only that table is created and the existing rows stay.
			switch (oldVersion) {
			case 11:
			case 12:
			case 13:
				// The true flag ignores errors, so a table that does not exist yet does not stop
				// the remaining drops.
				TableUtils.dropTable(connectionSource, Account.class, true);
				TableUtils.dropTable(connectionSource, Receipt.class, true);
				TableUtils.dropTable(connectionSource, Address.class, true);
				TableUtils.dropTable(connectionSource,
						MivabexNotification.class, true);
				TableUtils.dropTable(connectionSource, QueryTable.class, true);
				TableUtils.dropTable(connectionSource, Message.class, true);
				TableUtils.dropTable(connectionSource, Behavior.class, true);
				// onCreate already creates the OrderExpressCompany table
				onCreate(database, connectionSource);
				break;
			case 14:
				TableUtils.createTable(connectionSource,
						OrderExpressCompany.class);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			// The exception is wrapped as unchecked because the overridden method cannot declare
			// SQLException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		super.close();
	}

}
