/*
 * Checks that AccountManager's updates change nothing while no account is set, and that after a
 * reset they reach both memory and the stored Account row and send "account_update" broadcasts. A
 * receiver is registered before each test and appends one entry to events per broadcast. stored()
 * drains pending database work before reading the row. idle() runs the main looper so that queued
 * broadcasts are delivered before they are counted.
 */
package com.mivabex.tang.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivabex.tang.db.dao.AccountDaoHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of the signed-in account: memory, the Account row and the "account_update" broadcast. */
public class AccountManagerTest extends AccountTestBase {
    /**
     * One entry per "account_update" broadcast received. The entries are added only when the main
     * looper runs.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * The same singleton that the base class logs out before each test.
     */
    private final AccountManager manager = AccountManager.getInstance();

    @Before
    public void listen() {
        // JUnit runs the base class's @Before first, so the logout and its looper idling are done
        // before this receiver exists and are never counted.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("update");
            }
        }, new IntentFilter("account_update"));
    }

    private static AccountModel stored() throws Exception {
        // Lets the queued database writes finish, so the row read back reflects every update made
        // so far.
        dbIdle();
        return AccountDaoHelper.getInstance().querry();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resetAndUpdatesReachTheRowAndBroadcast() throws Exception {
        // logged out: no token, and updates change nothing
        assertEquals("", manager.getToken());
        manager.updateName("x");
        manager.updateHeadUrl("x");
        manager.updateAddress("1-2-3", "x", "x");
        manager.updatePhone("x");
        // Without idling, a queued broadcast would not have reached the receiver yet, and the zero
        // count below would prove nothing.
        idle();
        assertNull(manager.getAccount());
        assertEquals(0, events.size());

        AccountModel model = new AccountModel("t1", "唐", "13800000001", "");
        manager.reset(model);
        // reset fills memory only. The row is inserted here, as signIn does, so that the updates
        // below have a stored row to change.
        AccountDaoHelper.getInstance().insert(model);
        manager.updateName("小唐");
        manager.updateHeadUrl("http://h/1.jpg");
        manager.updateAddress("1-2-3", "浙江 杭州 西湖", "文三路1号");
        // Each call to stored() drains the database work first, so the row shows the updates made
        // just before it.
        AccountModel row = stored();
        assertEquals("小唐", row.getName());
        assertEquals("http://h/1.jpg", row.getHeadUrl());
        assertEquals("1-2-3", row.getRegion_code());
        assertEquals("文三路1号", manager.getSenderAddressModel().getAddress());
        manager.updatePhone("13800000002");
        assertEquals("13800000002", stored().getPhone());
        assertEquals("t1", stored().getToken());
        idle();
        // All five broadcasts come after the reset. None was counted during the logged-out updates
        // above.
        assertEquals(5, events.size());
    }
}
