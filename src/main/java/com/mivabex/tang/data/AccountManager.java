/*
 * Keeps the signed-in AccountModel as a single volatile reference. It is loaded once from the
 * database when the class is first used. Each update builds a new AccountModel from the current
 * one and swaps it into memory. It then queues the matching database write on DbOpHandlerThread
 * and sends the update broadcast. Screens should read from memory, because the broadcast goes out
 * before the queued write has run. Logout clears memory first, and only after the wipe has
 * finished does it report back on the main thread.
 */
package com.mivabex.tang.data;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.db.dao.AccountDaoHelper;
import com.mivabex.tang.db.table.OnLogout;

/**
 * Holds the signed-in account in memory; null means logged out. It is read from the Account table
 * when the manager is first used. Every change in memory sends the "account_update" broadcast,
 * on which the menu, the profile and the map screens redraw the head image and name.
 */
public class AccountManager {

    private static final String ACTION_ACCOUNT_UPDATE = "account_update";

    /**
     * Created eagerly, so the constructor's database read runs on whatever thread first touches
     * the class.
     */
    private static AccountManager mInstance = new AccountManager();

    /**
     * May be written on one thread and read on another. Methods copy it into a local first, so a
     * check and the reads after it see the same object.
     */
    private volatile AccountModel mAccount;

    /**
     * Bound to the main looper, so logout's callbacks run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private AccountManager() {
        mAccount = AccountDaoHelper.getInstance().querry();
    }

    public static AccountManager getInstance() {
        return mInstance;
    }

    /**
     * Logged out gives an empty token, so URLs carry "?token=".
     */
    public String getToken() {
        // The copy keeps a concurrent logout from turning account null between the check and the
        // return.
        AccountModel account = mAccount;
        if (account == null || account.getToken() == null) {
            return "";
        }
        return account.getToken();
    }

    public AccountModel getAccount() {
        return mAccount;
    }

    /**
     * The account as a sender address: name, phone, region and street address. Null when logged
     * out or while the account has no region or no street address yet.
     */
    public AddressModel getSenderAddressModel() {
        AccountModel account = mAccount;
        if (account == null || TextUtils.isEmpty(account.getAddress())
                || TextUtils.isEmpty(account.getRegion_code())) {
            return null;
        }
        AddressModel model = new AddressModel(account.getName(), account.getPhone(), account.getAddress());
        model.setCity(account.getRegion_name());
        model.setCode(account.getRegion_code());
        model.setIs_sender(1);
        return model;
    }

    /**
     * Installs a new account in memory. The callers store it themselves (INSERT_ACCOUNT) right after.
     */
    public void reset(AccountModel model) {
        mAccount = model;
        sendUpdateBroadcast();
    }

    /**
     * onPreLogout runs at once. The account is dropped from memory and the local data is wiped on
     * the DB thread (CLEAR_DB: token, name and head of the Account row, sender addresses, receipts,
     * messages and notifications). When the wipe is done the broadcast goes out and onPostLogout
     * runs on the main thread.
     */
    public void logout(final OnLogout onLogout) {
        if (onLogout != null) {
            onLogout.onPreLogout();
        }
        // Cleared before the wipe is queued, so getToken returns "" and getAccount returns null
        // right away.
        mAccount = null;
        DbOpHandlerThread.getInstance().sendMessage(
                DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.CLEAR_DB, new DbOpParam(null, null)));
        // Queued behind the wipe on the same DB looper, so it runs once the wipe has finished.
        DbOpHandlerThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The DB looper only says the wipe is done. The broadcast and onPostLogout are
                // handed over to the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendUpdateBroadcast();
                        if (onLogout != null) {
                            onLogout.onPostLogout();
                        }
                    }
                });
            }
        });
    }

    public void updateName(String name) {
        final AccountModel account = mAccount;
        // When logged out, every update method returns without storing anything or sending a
        // broadcast.
        if (account == null) {
            return;
        }
        final AccountModel model = new AccountModel(account.getToken(), name, account.getPhone(),
                account.getHeadUrl(), account.getRegion_name(), account.getRegion_code(), account.getAddress());
        mAccount = model;
        // Posted straight to the DB handler instead of sent as a DbOpType message. It still runs
        // in order after writes queued earlier.
        DbOpHandlerThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AccountDaoHelper.getInstance().updateName(model);
            }
        });
        // Sent at once, before the posted write runs, so receivers must not reload the account
        // from the database.
        sendUpdateBroadcast();
    }

    /**
     * The stored row is found by phone, so a new phone is stored by writing the whole account
     * again (INSERT_ACCOUNT), not by AccountDaoHelper.updatePhone.
     */
    public void updatePhone(String phone) {
        AccountModel account = mAccount;
        if (account == null) {
            return;
        }
        AccountModel model = new AccountModel(account.getToken(), account.getName(), phone,
                account.getHeadUrl(), account.getRegion_name(), account.getRegion_code(), account.getAddress());
        mAccount = model;
        DbOpHandlerThread.getInstance().sendMessage(
                DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ACCOUNT, new DbOpParam<AccountModel>(null, model)));
        sendUpdateBroadcast();
    }

    public void updateHeadUrl(String headUrl) {
        AccountModel account = mAccount;
        if (account == null) {
            return;
        }
        final AccountModel model = new AccountModel(account.getToken(), account.getName(), account.getPhone(),
                headUrl, account.getRegion_name(), account.getRegion_code(), account.getAddress());
        mAccount = model;
        DbOpHandlerThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AccountDaoHelper.getInstance().updateHeadUrl(model);
            }
        });
        sendUpdateBroadcast();
    }

    /**
     * The parameters come as code then name, but the constructor takes region name before region
     * code, so they are passed in swapped order.
     */
    public void updateAddress(String cityCode, String cityName, String address) {
        AccountModel account = mAccount;
        if (account == null) {
            return;
        }
        final AccountModel model = new AccountModel(account.getToken(), account.getName(), account.getPhone(),
                account.getHeadUrl(), cityName, cityCode, address);
        mAccount = model;
        DbOpHandlerThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AccountDaoHelper.getInstance().updateAddress(model);
            }
        });
        sendUpdateBroadcast();
    }

    private void sendUpdateBroadcast() {
        // An implicit broadcast through the application context. Receivers pick it out only by the
        // "account_update" action.
        MainApplication.getContext().sendBroadcast(new Intent(ACTION_ACCOUNT_UPDATE));
    }
}
