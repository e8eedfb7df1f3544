/*
 * Checks the side menu opened from the head in the query screen's fragment. Logged out, the menu
 * keeps its default name through an account update. Signed in, it shows the phone and follows a
 * name change, each row starts its own screen, and the left title button closes it. `signIn`,
 * `newPhone`, `dbIdle` and `waitForStart` come from AccountTestBase.
 */
package com.mivabex.tang.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountTestBase;
import com.mivabex.tang.ui.address.AddressListActivity;
import com.mivabex.tang.ui.address.EditSenderAddressActivity;
import com.mivabex.tang.ui.profile.ProfileActivity;
import com.mivabex.tang.ui.query.QueryActivity;
import com.mivabex.tang.ui.receiptlist.ReceiptListActivity;
import com.mivabex.tang.ui.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The side menu, opened by the head on the query screen's title. */
public class MenuJobTest extends AccountTestBase {

    @Test
    public void menuHub() throws Exception {
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class).setup().get();
        // Idles so the query screen's fragment and its head view are in place.
        shadowOf(Looper.getMainLooper()).idle();
        View head = query.findViewById(R.id.fragment_container).findViewById(R.id.head);
        assertTrue(head.isShown());
        head.performClick();
        assertEquals(MenuActivity.class.getName(), waitForStart().getComponent().getClassName());

        // logged out: the menu keeps its defaults, also on an account update
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Logout happens after the menu is built, so the open menu receives the account update.
        AccountManager.getInstance().logout(null);
        dbIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", ((TextView) menu.findViewById(R.id.profile_name)).getText().toString());

        String phone = newPhone();
        signIn(phone);
        // A new menu is built after signing in, so it reads the signed-in account when created.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(phone, ((TextView) menu.findViewById(R.id.profile_phone)).getText().toString());
        AccountManager.getInstance().updateName("小唐");
        // The open menu must show the new name once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小唐", ((TextView) menu.findViewById(R.id.profile_name)).getText().toString());
        int[] rows = {R.id.profile_head, R.id.receipt_list_layout, R.id.sender_layout, R.id.receiver_layout,
                R.id.setting_layout};
        Class<?>[] screens = {ProfileActivity.class, ReceiptListActivity.class, EditSenderAddressActivity.class,
                AddressListActivity.class, SettingActivity.class};
        // `rows` and `screens` are parallel: clicking the i-th row must start the i-th screen.
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), waitForStart().getComponent().getClassName());
        }
        menu.findViewById(R.id.title_left_button).performClick();
        assertTrue(menu.isFinishing());
    }
}
