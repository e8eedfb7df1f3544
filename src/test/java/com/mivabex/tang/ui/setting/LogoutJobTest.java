/*
 * Checks logging out from the settings screen. A fresh phone signs in, the menu's settings row
 * leads to SettingActivity, and doLogout is invoked twice by reflection. Each run must show a
 * progress dialog and leave no current account. Afterwards the stored account is gone, the last
 * login phone is kept, and the menu keeps running.
 */
package com.mivabex.tang.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountTestBase;
import com.mivabex.tang.db.dao.AccountDaoHelper;
import com.mivabex.tang.ui.main.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Log out from the settings (doLogout, which no view calls yet). */
public class LogoutJobTest extends AccountTestBase {

    @Test
    public void logOut() throws Exception {
        String phone = newPhone();
        signIn(phone);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.setting_layout).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, waitForStart()).setup().get();
        Method doLogout = SettingActivity.class.getDeclaredMethod("doLogout");
        // setAccessible lets invoke reach doLogout, which getDeclaredMethod finds even though it
        // is not public to this test.
        doLogout.setAccessible(true);
        for (int round = 0; round < 2; round++) { // the second time already logged out
            doLogout.invoke(setting);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // The account is already cleared while the dialog still shows, so this check does not
            // wait for the job to end.
            assertNull(AccountManager.getInstance().getAccount());
            waitFor(() -> !progress.isShowing());
        }
        assertNull(AccountDaoHelper.getInstance().querry());
        // Logging out drops the stored account but keeps the phone as the last login, which
        // querryLastLoginAccount gives back.
        assertEquals(phone, AccountDaoHelper.getInstance().querryLastLoginAccount());
        assertFalse(menu.isFinishing());
    }
}
