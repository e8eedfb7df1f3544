/*
 * Drives the address screens under Robolectric: the city picker, the receiver book kept in the
 * local database, the sender address form, and the sender book that goes through the server.
 * Helpers tap views by their text through the view tree, open an activity from the intent another
 * screen started for result, and hand that activity's result back to the screen that started it,
 * so each test replays the start-and-result round trip by hand. The sender tests check the screens
 * against what the server returns over rpc, and one helper reads a queued edit request out of the
 * request queue before its reply arrives.
 */
package com.mivabex.tang.ui.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.UpdateAddressRequest;
import com.mivabex.tang.ui.send.AddReceiverAddressActivity;
import com.mivabex.tang.ui.send.SendTestBase;

import common.view.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;


/**
 * Helpers such as type, title, bind, rpc, dbIdle, waitFor, await, answer, submitAddress and
 * pickCity are inherited from SendTestBase; each test builds its own activities and keeps no state
 * in fields.
 */
public class AddressJobsTest extends SendTestBase {

    /** Taps the shown city cell with this name (not the breadcrumb). */
    private static boolean tap(View v, String name) {
        // Hidden subtrees and the breadcrumb bar are skipped, so a name that also shows in the
        // breadcrumb is never clicked there.
        if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.city_navigation) {
            return false;
        }
        // A matching label is clicked and the search stops; performClick is true only when a click
        // listener ran, so a label without one does not count as tapped.
        if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        // Depth-first over the children in order; for a view that is not a group the condition
        // fails at once, so a leaf that did not match ends in false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the names in turn on one picker, each tap opening the next level, and requires the
     * picker to have set RESULT_OK after the last; returns code and name joined by a space, e.g.
     * "33-3301-330106 浙江省 杭州市 西湖区".
     */
    private static String picked(Activity a, String... names) {
        for (String name : names) {
            // The name is the assertion message, telling which level could not be found.
            assertTrue(name, tap(a.findViewById(android.R.id.content), name));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("city_code") + " " + shadowOf(a).getResultIntent().getStringExtra("city_name");
    }

    private static PickCityActivity picker() {
        return Robolectric.buildActivity(PickCityActivity.class).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type, ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private static void back(Activity list, ShadowActivity.IntentForResult started, Activity form) {
        shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static ListView rows(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.list_view)).getRefreshableView();
    }

    @Test
    public void cityPickerReturnsTheAreaPathAndBackReturnsNothing() throws Exception {
        assertEquals("33-3301-330106 浙江省 杭州市 西湖区", picked(picker(), "浙江省", "杭州市", "西湖区"));
        // This fresh picker is tapped from 杭州市 without the province, yet the result still carries
        // the full path including 浙江省.
        assertEquals("33-3301-330108 浙江省 杭州市 滨江区", picked(picker(), "杭州市", "滨江区"));

        AddReceiverAddressActivity form = Robolectric.buildActivity(AddReceiverAddressActivity.class).setup().get();
        type(form, R.id.edit_name, "李四");
        type(form, R.id.edit_phone, "13900000018");
        type(form, R.id.edit_address, "天目山路2号");
        form.findViewById(R.id.city_pick).performClick();
        // The picker is started for result, so its intent is taken from the shadow and the picker
        // is built by hand from it.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        PickCityActivity picker = open(PickCityActivity.class, pick);
        title(picker).getLeftLayout().performClick();
        // Leaving through the title's left button hands the form whatever result the picker set;
        // save must stay disabled although name, phone and street are filled in.
        back(form, pick, picker);
        assertFalse(title(form).getRightView().isEnabled());
    }

    @Test
    public void regionCodeIsTheLastPartOfThePickedCode() {
        String dongguan = picked(picker(), "广东省", "东莞市", "东莞市"); // a city without areas
        assertEquals("44-4419-4419 广东省 东莞市 东莞市", dongguan);
        AddressModel m = new AddressModel("李四", "13900000018", "天目山路2号");
        m.setCode(dongguan.split(" ")[0]);
        // getRequestRegionCode takes the last dash-separated part: "44-4419-4419" gives 4419.
        assertEquals(4419, m.getRequestRegionCode());
        m.setCode(null);
        // A null code and a last part that is not a number both give 0.
        assertEquals(0, m.getRequestRegionCode());
        m.setCode("33-3301-x");
        assertEquals(0, m.getRequestRegionCode());
    }

    @Test
    public void receiversAreAddedEditedAndDeletedLocally() throws Exception {
        // Started without the from extra, the form shows a toast and finishes right away.
        AddAndEditAddressActivity noFrom = Robolectric.buildActivity(AddAndEditAddressActivity.class).setup().get();
        assertEquals("非法来源", ShadowToast.getTextOfLatestToast());
        assertTrue(noFrom.isFinishing());

        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class,
                new Intent().putExtra("from", 1).putExtra("type", 0)).setup().get();
        list.findViewById(R.id.address_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        AddAndEditAddressActivity add = open(AddAndEditAddressActivity.class, started);
        submitAddress(add, "13900000043");
        // The database work is let run before the result is handed back, after which the list must
        // come to show one row.
        dbIdle();
        back(list, started, add);
        final ListView rows = rows(list);
        waitFor(() -> rows.getAdapter().getCount() == 1);

        rows.getAdapter().getView(0, null, rows).performClick();
        started = shadowOf(list).getNextStartedActivityForResult();
        AddAndEditAddressActivity edit = open(AddAndEditAddressActivity.class, started);
        // Saving an untouched entry only closes the form, with RESULT_CANCELED, so the list gets
        // nothing to apply.
        title(edit).getRightView().performClick(); // nothing changed: it just closes
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        // The same start intent reopens the form on the same row, since open needs nothing but the
        // intent.
        edit = open(AddAndEditAddressActivity.class, started);
        type(edit, R.id.edit_phone, "139");
        title(edit).getRightView().performClick();
        // A three-digit phone is refused with a toast and the form stays open; a landline with an
        // area code is accepted.
        assertEquals("您输入的电话号码无效，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        type(edit, R.id.edit_phone, "0571-88881234");
        title(edit).getRightView().performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        back(list, started, edit);
        // Unlike the add, the edited phone is on the row straight after the result, with no
        // waiting.
        assertEquals("0571-88881234", ((AddressModel) rows.getAdapter().getItem(0)).getPhone());

        edit = open(AddAndEditAddressActivity.class, started);
        edit.findViewById(R.id.address_delete).performClick();
        // answer is given the confirm button's id, accepting the delete dialog.
        answer(R.id.button_ok);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Receivers live only in the local table, so the deletion shows as a count of 0 for type
        // 0.
        assertEquals(0, AddressDaoHelper.getInstance().count(0));
    }

    @Test
    public void senderAddressSavesOnlyAChange() throws Exception {
        bind("13800000044");
        EditSenderAddressActivity a = Robolectric.buildActivity(EditSenderAddressActivity.class).setup().get();
        View save = title(a).getRightView();
        // The loaded sender address is complete, so save starts enabled; a blank street disables
        // it.
        assertTrue(save.isEnabled());
        type(a, R.id.edit_address, " ");
        assertFalse(save.isEnabled()); // no street address
        type(a, R.id.edit_address, "文三路1号");
        // Typing back the same street leaves the address unchanged, so save just closes and no
        // success toast appears.
        save.performClick(); // unchanged: closes without a request
        assertTrue(a.isFinishing());
        assertFalse("保存成功".equals(ShadowToast.getTextOfLatestToast()));

        a = Robolectric.buildActivity(EditSenderAddressActivity.class).setup().get();
        a.findViewById(R.id.city_pick).performClick();
        // pickCity hands the form a picker result carrying this code and name, as if the city had
        // been picked.
        pickCity(a, "33-3302-330205", "浙江省 宁波市 江北区");
        type(a, R.id.edit_address, "人民路8号");
        title(a).getRightView().performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("人民路8号", AccountManager.getInstance().getSenderAddressModel().getAddress());
        // The stored region code is the last part of the picked code: 330205 from
        // "33-3302-330205".
        assertEquals(330205, AccountManager.getInstance().getSenderAddressModel().getRequestRegionCode());
    }

    @Test
    public void senderAddressBookGoesThroughTheServer() throws Exception {
        bind("13800000045");
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class,
                new Intent().putExtra("from", 0).putExtra("type", 1)).setup().recreate().get(); // a rotation
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals("添加寄件人地址", ((TextView) list.findViewById(R.id.address_add)).getText().toString());
        final ListView rows = rows(list);
        list.findViewById(R.id.address_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        AddAndEditAddressActivity add = open(AddAndEditAddressActivity.class, started);
        // The invalid phone keeps the form open, so the same form is submitted again with a valid
        // phone.
        submitAddress(add, "139");
        assertEquals("您输入的电话号码无效，请重新输入", ShadowToast.getTextOfLatestToast());
        submitAddress(add, "13800000045");
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // senders() asks the server, so this checks the add reached it and not only the local
        // list.
        assertEquals(1, senders().size());
        // The list must follow the server change without any manual refresh.
        await(() -> rows.getAdapter().getCount() == 1); // the list follows each change
        rows.getAdapter().getView(0, null, rows).performClick();
        started = shadowOf(list).getNextStartedActivityForResult();
        AddAndEditAddressActivity edit = open(AddAndEditAddressActivity.class, started);
        type(edit, R.id.edit_address, "文三路9号");
        title(edit).getRightView().performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("文三路9号", senders().get(0).getAsJsonObject().get("address").getAsString());
        await(() -> "文三路9号".equals(((AddressModel) rows.getAdapter().getItem(0)).getAddress()));

        edit = open(AddAndEditAddressActivity.class, started);
        edit.findViewById(R.id.address_delete).performClick();
        answer(R.id.button_ok);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, senders().size());
        // After deletion both the server list and the local type 1 table are empty.
        assertEquals(0, AddressDaoHelper.getInstance().count(1));
        await(() -> rows.getAdapter().getCount() == 0);

        // An entry is added on the server directly, outside the app, so only the pull-to-refresh
        // below can bring it into the list, where it must arrive marked default.
        rpc("/customer/mine/add_sender", "{\"name\":\"张三\",\"phone\":\"13800000045\",\"address\":\"文三路1号\",\"region_code\":330106}");
        ((PullToRefreshListView) list.findViewById(R.id.list_view)).doPullRefreshing(true, 10);
        await(() -> rows.getAdapter().getCount() == 1 && ((AddressModel) rows.getAdapter().getItem(0)).isDefault());
        rows.getAdapter().getView(0, null, rows).performClick();
        edit = open(AddAndEditAddressActivity.class, shadowOf(list).getNextStartedActivityForResult());
        type(edit, R.id.edit_address, "文三路10号");
        title(edit).getRightView().performClick();
        // The edit is inspected while still queued, since its reply waits for the main looper; the
        // default flag must be sent as 1.
        assertEquals(1, isDefaultSent()); // the default sender stays the default
    }

    /** is_default of the sender edit on its way (its reply waits for the main looper). */
    private static int isDefaultSent() throws Exception {
        // mQueue is private in HttpRequestSender, so it is reached by reflection.
        Field f = HttpRequestSender.class.getDeclaredField("mQueue");
        f.setAccessible(true);
        // -1 stays when no UpdateAddressRequest is queued, which makes the caller's assertion
        // fail.
        final int[] sent = {-1};
        ((RequestQueue) f.get(HttpRequestSender.getInstance())).cancelAll(r -> {
            sent[0] = r instanceof UpdateAddressRequest ? ((UpdateAddressRequest) r).is_default : sent[0];
            return false;
        });
        return sent[0];
    }

    private static JsonArray senders() throws Exception {
        // Asks the server every time, so each call sees the current list and not a cached one.
        return rpc("/customer/mine/list_sender", "{}").getAsJsonArray("sender_list");
    }
}
