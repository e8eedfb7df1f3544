/*
 * Drives the sending flow against the test server. It covers how the map's send button routes,
 * binding a sender by SMS code, picking or creating a receiver, and the order form with pay mode,
 * time slot and company. It also covers the print question that follows an order and the
 * item-details screen. Each test starts from SendTestBase's clean state and binds its own phone,
 * so server-side records don't mix. next() consumes one entry of a screen's started-activity
 * queue, so each assertion checks exactly one navigation.
 */
package com.mivabex.tang.ui.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.data.GoodsModel;
import com.mivabex.tang.data.OrderExpressCompanyModel;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.ui.address.AddAndEditAddressActivity;
import com.mivabex.tang.ui.address.SelectAddressActivity;
import com.mivabex.tang.ui.company.OrderExpressCompanyListActivity;
import com.mivabex.tang.ui.main.MainActivity;
import com.zxing.activity.CaptureActivity;

import common.utils.AppUtils;
import common.view.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SendJobsTest extends SendTestBase {

    /**
     * Consumes the next started intent. If the screen started nothing, this throws a
     * NullPointerException.
     */
    private static String next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void sendButtonWaitsForAFixThenRoutesBySenderAndReceivers() throws Exception {
        // With GPS off and no last location, the map never gets a fix. Idling runs its posted work
        // first, so the disabled check isn't made too early.
        fix(false);
        MainActivity main = map();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.call_bt).isEnabled());
        assertNull(AppEnv.latLng);

        // A second map is built once the fix is on. The first one is still in SendTestBase's list
        // and is paused after the test.
        fix(true);
        main = map();
        final View send = main.findViewById(R.id.call_bt);
        waitFor(send::isEnabled);
        // This is the latitude that fix(true) set, copied into AppEnv by the map.
        assertEquals(30.2741, AppEnv.latLng.latitude, 1e-9);
        send.performClick();
        // No sender is bound yet, so the button opens the sender form. After bind, with no saved
        // receiver, it opens the receiver form. With one saved receiver it opens the selection
        // list.
        assertEquals(AddSenderAddressActivity.class.getName(), next(main));

        bind("13800000014");
        send.performClick();
        assertEquals(AddReceiverAddressActivity.class.getName(), next(main));
        AddressModel receiver = new AddressModel("李四", "13900000014", "天目山路2号");
        // A value of 0 stores the row as a receiver, which is what count(0) and querryAll(0) read.
        receiver.setIs_sender(0);
        AddressDaoHelper.getInstance().insert(receiver);
        send.performClick();
        assertEquals(SelectAddressActivity.class.getName(), next(main));
    }

    @Test
    public void senderFormBindsThePhoneWithACodeThenEditsTheProfile() throws Exception {
        AddSenderAddressActivity a = Robolectric.buildActivity(AddSenderAddressActivity.class).setup().get();
        type(a, R.id.edit_name, "张三");
        // A seven-digit phone fails the format check, so no SMS code is requested and the server
        // holds none for it.
        type(a, R.id.edit_phone, "1380000");
        type(a, R.id.edit_address, "文三路1号");
        a.findViewById(R.id.city_pick).performClick();
        pickCity(a, "33-3301-330106", "浙江省 杭州市 西湖区");
        assertFalse(title(a).getRightView().isEnabled()); // no code yet
        a.findViewById(R.id.code_get_bt).performClick();
        assertEquals("手机号码格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastSmsCode("1380000"));
        // A second screen requests a code and is destroyed at once. The success toast must still
        // appear, so the reply's handler has to survive the screen being gone.
        ActivityController<AddSenderAddressActivity> left = Robolectric.buildActivity(AddSenderAddressActivity.class).setup();
        type(left.get(), R.id.edit_phone, "13800000115");
        left.get().findViewById(R.id.code_get_bt).performClick();
        left.pause().stop().destroy(); // the code's reply comes after the screen is gone
        waitFor(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));

        // bind picks region 330106. The account read back after binding carries that code and name
        // from the server.
        a = bind("13800000015");
        AccountModel account = AccountManager.getInstance().getAccount();
        assertEquals("33-3301-330106", account.getRegion_code());
        assertEquals("浙江省 杭州市 西湖区", account.getRegion_name()); // the server knew region 330106
        assertEquals(AddReceiverAddressActivity.class.getName(), next(a));

        // Reopening the form once bound shows the saved profile. The phone is locked and the code
        // row is hidden, so only the address and city change.
        AddSenderAddressActivity edit = Robolectric.buildActivity(AddSenderAddressActivity.class).setup().get();
        TextView phone = (TextView) edit.findViewById(R.id.edit_phone);
        assertEquals("13800000015", phone.getText().toString());
        assertFalse(phone.isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.code_layout).getVisibility());
        type(edit, R.id.edit_address, "江南大道3号");
        edit.findViewById(R.id.city_pick).performClick();
        pickCity(edit, "33-3301-330108", "浙江省 杭州市 滨江区");
        // The save is asynchronous, so the test waits for the new address before reading the
        // sender address model.
        title(edit).getRightView().performClick();
        waitFor(() -> "江南大道3号".equals(AccountManager.getInstance().getAccount().getAddress()));
        assertEquals("33-3301-330108", AccountManager.getInstance().getSenderAddressModel().getCode());
        assertEquals(AddReceiverAddressActivity.class.getName(), next(edit));
    }

    @Test
    public void historyReceiverOrANewOneGoesOnToTheOrderForm() throws Exception {
        bind("13800000016");
        AddressModel old = new AddressModel("李四", "13900000016", "天目山路2号");
        AddressDaoHelper.getInstance().insert(old);
        // recreate() mimics a rotation. The container must still hold exactly one fragment
        // afterwards.
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class,
                new Intent().putExtra("type", 0)).setup().recreate().get(); // a rotation keeps one list, in select mode
        assertEquals(1, ((ViewGroup) select.findViewById(R.id.fragment_container)).getChildCount());
        final ListView list = ((PullToRefreshListView) select.findViewById(R.id.list_view)).getRefreshableView();
        // The list fills asynchronously from the database.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Builds the first row and clicks it. The row starts SendActivity with the receiver
        // serialized as JSON under "poi".
        list.getAdapter().getView(0, null, list).performClick();
        Intent send = shadowOf(select).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("13900000016", AppUtils.gson.fromJson(send.getStringExtra("poi"), AddressModel.class).getPhone());

        select.findViewById(R.id.address_add).performClick();
        // address_add starts AddAndEditAddressActivity for a result, and the form is built with
        // that intent.
        AddAndEditAddressActivity add = Robolectric.buildActivity(AddAndEditAddressActivity.class,
                shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
        // "12" is rejected with a toast and the form stays open, so the second submit reuses the
        // same screen.
        submitAddress(add, "12");
        assertEquals("您输入的电话号码无效，请重新输入", ShadowToast.getTextOfLatestToast());
        submitAddress(add, "13900000116");
        send = shadowOf(add).getNextStartedActivity();
        assertEquals("13900000116", AppUtils.gson.fromJson(send.getStringExtra("poi"), AddressModel.class).getPhone());
        // dbIdle lets the insert finish. Both the old and the new receiver are then stored.
        dbIdle();
        assertEquals(2, AddressDaoHelper.getInstance().count(0));
    }

    @Test
    public void newReceiverNeedsAllFiveValuesAndIsKeptLocally() throws Exception {
        AddReceiverAddressActivity a = Robolectric.buildActivity(AddReceiverAddressActivity.class).setup().get();
        type(a, R.id.edit_name, "李四");
        // A landline-style number is accepted, since this form doesn't check the phone format.
        type(a, R.id.edit_phone, "0571-8888");
        type(a, R.id.edit_address, "天目山路2号");
        // Save stays disabled until all values, the city included, are present.
        assertFalse(title(a).getRightView().isEnabled()); // no city yet
        a.findViewById(R.id.city_pick).performClick();
        pickCity(a, "33-3301-330106", "浙江省 杭州市 西湖区");
        assertTrue(title(a).getRightView().isEnabled());
        title(a).getRightView().performClick();
        AddressModel sent = AppUtils.gson.fromJson(shadowOf(a).getNextStartedActivity().getStringExtra("poi"), AddressModel.class);
        assertEquals("0571-8888", sent.getPhone()); // the phone format is not checked here
        // The test expects 330106, the last segment of the picked code "33-3301-330106".
        assertEquals(330106, sent.getRequestRegionCode());
        dbIdle();
        type(a, R.id.edit_name, "李四四");
        title(a).getRightView().performClick(); // a second save updates the same row
        dbIdle();
        // Still one row after two saves: the second save updated the row instead of adding one.
        assertEquals(1, AddressDaoHelper.getInstance().count(0));
        assertEquals("李四四", AddressDaoHelper.getInstance().querryAll(0).get(0).getName());
    }

    /** The order form for a receiver in Hangzhou, as the receiver screens open it. */
    private static SendActivity form(String receiverPhone) {
        // Code and city match what pickCity hands to the forms, so the order goes to region
        // 330106.
        AddressModel r = new AddressModel("李四", receiverPhone, "天目山路2号");
        r.setCode("33-3301-330106");
        r.setCity("浙江省 杭州市 西湖区");
        SendActivity a = Robolectric.buildActivity(SendActivity.class,
                new Intent().putExtra("poi", AppUtils.gson.toJson(r))).setup().get();
        // Runs the work the screen posted during setup, so tests click on a settled form.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Sends and waits for the print question (held back 1.5 s after a quick answer). */
    private static void sendAndWaitForPrintQuestion(final SendActivity a) throws Exception {
        a.findViewById(R.id.send_bt).performClick();
        // Each poll moves the main looper 300 ms, so the 1.5 s hold passes after about five polls.
        // isPrinting turns true once the question is shown.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return a.sendFragment.isPrinting;
        });
    }

    @Test
    public void orderGoesOutWithPayModeAccountNumberSlotAndCompany() throws Exception {
        // Reuses the intent of one built form for a second, recreated screen. No fix exists yet,
        // so sending is refused with the location toast.
        SendActivity noFix = Robolectric.buildActivity(SendActivity.class, form("13900000019").getIntent()).setup().recreate().get();
        assertEquals(1, ((ViewGroup) noFix.findViewById(R.id.fragment_container)).getChildCount()); // a rotation keeps one form
        noFix.findViewById(R.id.send_bt).performClick();
        assertEquals("没有获取你的位置信息，请退回到主页重新定位", ShadowToast.getTextOfLatestToast());
        // Remembers the server's last order id, so the test can later prove exactly one new order
        // was placed.
        int before = server.lastOrderId();

        located();
        // With a fix but no bound sender, sending is refused with the sender-address toast.
        form("13900000019").findViewById(R.id.send_bt).performClick();
        assertEquals("请先填写寄件人地址", ShadowToast.getTextOfLatestToast());
        bind("13800000019");
        SendActivity a = form("13900000019");
        View send = a.findViewById(R.id.send_bt);
        // Monthly pay keeps send disabled until an account number is typed.
        a.findViewById(R.id.pay_month).performClick();
        assertFalse(send.isEnabled()); // monthly pay without an account number
        type(a, R.id.month_info, "1234567");
        assertTrue(send.isEnabled());

        // At 9:30 the 8–10 slot has already begun, so it is disabled. The 10–12 slot is picked
        // instead.
        clockAt(9, 30);
        a.findViewById(R.id.select_time).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(menu.getContentView().findViewById(R.id.s_8_10).isEnabled());
        menu.getContentView().findViewById(R.id.s_10_12).performClick();

        a.findViewById(R.id.select_company).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        OrderExpressCompanyListActivity companies = Robolectric.buildActivity(OrderExpressCompanyListActivity.class, pick.intent).setup().get();
        final ListView list = (ListView) companies.findViewById(R.id.list_view);
        // The company list loads asynchronously. The test expects seven entries in the array's
        // order, and clicking the wanted one sets the list's result.
        waitFor(() -> list.getAdapter().getCount() == 7);
        String[] byPinyin = {"EMS", "申通快递", "顺丰速运", "圆通速递", "韵达快递", "宅急送", "中通快递"};
        for (int i = 0; i < 7; i++) {
            assertEquals(byPinyin[i], ((OrderExpressCompanyModel) list.getAdapter().getItem(i)).name);
            if ("申通快递".equals(((OrderExpressCompanyModel) list.getAdapter().getItem(i)).name)) {
                // The view passed is null; the position and the id are both i.
                list.performItemClick(null, i, i);
            }
        }
        // Hands the list's result back to the form, which then shows the picked company.
        shadowOf(a).receiveResult(pick.intent, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
        assertEquals("申通快递", ((TextView) a.findViewById(R.id.company_info)).getText().toString());

        sendAndWaitForPrintQuestion(a);
        assertEquals(before + 1, server.lastOrderId());
        JsonObject order = server.placedOrder(server.lastOrderId());
        // A value of 2 is what the server receives for the monthly pay chosen above, with the
        // typed number as cust_id.
        assertEquals(2, order.get("pay_mode").getAsInt());
        assertEquals("1234567", order.get("cust_id").getAsString());
        assertEquals(2, order.get("company_id").getAsInt()); // 申通快递
        // The slot is sent as seconds from midnight: 10 × 3600 = 36000 and 12 × 3600 = 43200.
        assertEquals(36000, order.get("booked_start_time").getAsInt());
        assertEquals(43200, order.get("booked_end_time").getAsInt());
        // The placed order is also stored locally as one waiting receipt.
        assertEquals(1, ReceiptDaoHelper.getInstance().count(RECEIPT_TYPE.WAITING.getCode()));
    }

    @Test
    public void printQuestionScansThePrinterThenPrintsInTheCloud() throws Exception {
        bind("13800000020");
        located();
        SendActivity a = form("13900000020");
        sendAndWaitForPrintQuestion(a);
        // Answering yes to the print question starts the scanner for a result with request code 1.
        answer(R.id.button_ok);
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);

        CaptureActivity empty = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // An empty code gives a failure toast and goes straight to the map, with nothing sent to
        // print.
        scanned(empty, "");
        shadowOf(a).receiveResult(scan.intent, shadowOf(empty).getResultCode(), shadowOf(empty).getResultIntent());
        assertEquals("扫描失败", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(a));

        // A new capture screen is built from the same intent, this time with a printer code.
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        scanned(camera, "P2001");
        shadowOf(a).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The server records a print job as "orderId:printerCode". The test waits for that record
        // and for the printing toast.
        waitFor(() -> server.printJobs().contains(server.lastOrderId() + ":P2001"));
        waitFor(() -> "正在打印，请稍后".equals(ShadowToast.getTextOfLatestToast()));
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        // the map clears the sent form: Back from it can't place the same order again
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void itemDetailsNeedANameAndCountFrom1To99() throws Exception {
        ItemInfoActivity a = Robolectric.buildActivity(ItemInfoActivity.class).setup().get();
        View save = title(a).getRightView();
        TextView count = (TextView) a.findViewById(R.id.item_count);
        View add = a.findViewById(R.id.item_count_add);
        // The count starts at 1, and subtract doesn't take it below 1.
        a.findViewById(R.id.item_count_subtract).performClick();
        assertEquals("1", count.getText().toString());
        type(a, R.id.item_mark, "易碎");
        assertFalse(save.isEnabled()); // no item name
        // 98 clicks take the count from 1 to 99. Reaching 99 shows the limit toast and disables
        // add.
        for (int i = 1; i < 99; i++) {
            add.performClick();
        }
        assertEquals("99", count.getText().toString());
        assertEquals("请注意，数量最多为99件", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isEnabled());
        // One step down re-enables add and leaves 98, which is what the saved item carries.
        a.findViewById(R.id.item_count_subtract).performClick();
        assertTrue(add.isEnabled());
        type(a, R.id.item_info, "书");
        save.performClick();
        // The saved item comes back as JSON under "item" in the result intent.
        GoodsModel item = AppUtils.gson.fromJson(shadowOf(a).getResultIntent().getStringExtra("item"), GoodsModel.class);
        assertEquals("书", item.getName());
        assertEquals(98, item.getNumber());
        assertEquals("易碎", item.mark);
    }

    /** Types the code into the scanner stand-in and confirms it. */
    private static void scanned(CaptureActivity c, String code) {
        // Assumes the same layout as the receipt tests' scan(): a text field first, the confirm
        // button second.
        ViewGroup root = (ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) root.getChildAt(0)).setText(code);
        root.getChildAt(1).performClick();
    }
}
