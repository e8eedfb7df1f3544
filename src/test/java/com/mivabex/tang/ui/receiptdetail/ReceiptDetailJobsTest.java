/*
 * Exercises an order's detail screen: loading and pull refresh, cancel, print by scanned code,
 * calling the courier and the chat entry. Every test logs in, makes its order through newOrder
 * from the base class, and opens the detail by EXTRA_ID through open, which waits until the
 * order's number is shown. Server-side changes such as new routes, status changes and courier
 * messages are made through the base class's server before the screen acts. Outcomes are read from
 * views, the latest toast, the stored receipt through ReceiptDaoHelper, and the application's
 * broadcasts.
 */
package com.mivabex.tang.ui.receiptdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.ui.chat.ChatActivity;
import com.mivabex.tang.ui.chat.MessageManager;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.ui.receiptlist.ReceiptTestBase;

import common.view.pullrefresh.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An order's detail with its refresh, cancel, print, call and chat entry. */
public class ReceiptDetailJobsTest extends ReceiptTestBase {

    /** The detail as a list row or a notification opens it, once its auto-refresh has shown the order. */
    private static ReceiptDetailActivity open(int id) throws Exception {
        // The intent names only the stored order id; the detail loads the rest itself.
        Intent intent = new Intent(MainApplication.getContext(), ReceiptDetailActivity.class);
        intent.putExtra(ReceiptDetailActivity.EXTRA_ID, id);
        ReceiptDetailActivity detail = Robolectric.buildActivity(ReceiptDetailActivity.class, intent).setup().get();
        // Waits for the number label's prefix, which appears only once the order has been shown.
        await(() -> text(detail, R.id.mail_num).startsWith("运单号："));
        return detail;
    }

    private static String text(ReceiptDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Reads the latest toast of the run, so it only shows what came last.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void detailAndRefresh() throws Exception {
        login();
        // A query result that is not JSON cannot be read, so the detail finishes at once with the
        // missing-order toast.
        Intent bad = new Intent(MainApplication.getContext(), ReceiptDetailActivity.class);
        bad.putExtra(ReceiptDetailActivity.EXTRA_QUERY_RESULT, "not json");
        ReceiptDetailActivity missing = Robolectric.buildActivity(ReceiptDetailActivity.class, bad).setup().get();
        assertTrue(missing.isFinishing());
        assertEquals("运单不存在", toast());

        int id = newOrder(true);
        ReceiptDetailActivity detail = open(id);
        assertEquals("运单详情", text(detail, R.id.title_mid_textview));
        assertEquals("运单号：" + ReceiptDaoHelper.getInstance().query(id).getMail_num(), text(detail, R.id.mail_num));
        assertEquals("顺丰速运", text(detail, R.id.company_name));
        assertEquals("张三", text(detail, R.id.sender_name));
        assertEquals("李四", text(detail, R.id.receiver_name));
        assertEquals("王师傅", text(detail, R.id.postman_name));
        ViewGroup routes = (ViewGroup) detail.findViewById(R.id.routes_list);
        // The order comes with two routes.
        assertEquals(2, routes.getChildCount());
        // the stored order, and a copy in the waiting list of a sender's order still at status 0
        assertEquals(id, ReceiptDaoHelper.getInstance().queryAll(RECEIPT_TYPE.WAITING.getCode(), -1).get(0).getId());

        // The server gets a third route, and a forced pull refresh must fetch it.
        server.addRoute(id, "快件已到达杭州转运中心");
        ((PullToRefreshScrollView) detail.findViewById(R.id.scroll_view)).doPullRefreshing(true, 0);
        await(() -> routes.getChildCount() == 3);
        // The newest route is listed first, at index 0.
        assertEquals("快件已到达杭州转运中心", ((TextView) routes.getChildAt(0).findViewById(R.id.route_name)).getText().toString());
    }

    @Test
    public void cancelOrder() throws Exception {
        login();
        int taken = newOrder(true);
        ReceiptDetailActivity detail = open(taken);
        // Status 1 is set on the server after the screen has opened, so the cancel is refused
        // there.
        server.setOrderStatus(taken, 1, null); // picked up meanwhile: the server refuses
        detail.findViewById(R.id.delete_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        await(() -> "快件已揽收，无法取消".equals(toast()));
        // A refused cancel keeps the screen open and the stored order in place.
        assertFalse(detail.isFinishing());
        assertNotNull(ReceiptDaoHelper.getInstance().query(taken));

        int id = newOrder(false);
        detail = open(id);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.delete_layout).getVisibility());
        detail.findViewById(R.id.delete_layout).performClick();
        assertEquals("确定取消该运单?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Copied to a new local because detail is assigned twice and so cannot be captured by the
        // method reference.
        ReceiptDetailActivity cancelled = detail;
        await(cancelled::isFinishing);
        assertEquals("运单已被取消", toast());
        assertNull(ReceiptDaoHelper.getInstance().query(id));
        // Of all delete broadcasts sent so far, reduce keeps the last one, which must carry this
        // order's id.
        Intent deleted = shadowOf(MainApplication.getContext()).getBroadcastIntents().stream()
                .filter(i -> "action_delete".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(id, deleted.getIntExtra(ReceiptDetailActivity.EXTRA_ID, 0));
    }

    @Test
    public void printFromDetail() throws Exception {
        login();
        int id = newOrder(false);
        ReceiptDetailActivity detail = open(id);
        detail.findViewById(R.id.print_bt).performClick();
        // An empty scan result gives the scan-failed toast and sends no print job.
        scan(detail, "");
        assertEquals("扫描失败", toast());
        detail.findViewById(R.id.print_bt).performClick();
        scan(detail, "PRN-9");
        // The server records print jobs as order id, a colon, and the scanned code.
        await(() -> server.printJobs().contains(id + ":PRN-9"));
        await(() -> "正在打印，请稍后".equals(toast()));
    }

    @Test
    public void callTheCourier() throws Exception {
        login();
        ReceiptDetailActivity detail = open(newOrder(true));
        detail.findViewById(R.id.postman_phone_bt).performClick();
        // The dialog's first item shows the courier's phone and calls it; the second item closes
        // the dialog without a call.
        assertEquals("拨打:13800000101", ((TextView) ShadowDialog.getLatestDialog().findViewById(1)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // 取消
        assertNull(shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.postman_phone_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        // The call goes out directly with ACTION_CALL and a tel: URI of the same phone.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000101", call.getDataString());
    }

    @Test
    public void chatEntryFromDetail() throws Exception {
        login();
        // For the order from newOrder(false) the chat entry in the title is invisible.
        assertEquals(View.INVISIBLE, open(newOrder(false)).findViewById(R.id.title_right_layout).getVisibility());

        int id = newOrder(true);
        server.courierMessage(id, "您好，我是快递员");
        AppEnv.order_id = -1;
        MessageManager.getInstance().getNewMessageList(); // what the NEW_MESSAGE push starts
        // Fetching new messages counts the courier's message as one unread for this order.
        await(() -> UnreadMessageManager.getInstance().getUnreadCount(id) == 1);
        ReceiptDetailActivity detail = open(id);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_right_layout).getVisibility());
        // The detail shows the unread count next to its chat entry.
        assertEquals("1", text(detail, R.id.new_message));
        detail.findViewById(R.id.title_right_button).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getIntExtra(ChatActivity.EXTRA_ORDER_ID, 0));
    }
}
