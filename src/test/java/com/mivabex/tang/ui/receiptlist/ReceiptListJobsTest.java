/*
 * Tests the order lists: paging by last id, the stored copy, the chat entry on rows, the waiting
 * list used to print by a printer code, and the status labels. The lists live in ReceiptListScreen
 * objects held by the fragment's pager adapter or by WaitingListActivity; the helpers reach each
 * screen's pull-to-refresh list and count its rows without footers. Orders come from newOrder, and
 * their statuses and messages are set through the base class's server before a list loads. Checks
 * read built row views, the stored receipts through ReceiptDaoHelper, and started intents and
 * broadcasts.
 */
package com.mivabex.tang.ui.receiptlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.data.ReceiptsManager;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.ui.chat.ChatActivity;
import com.mivabex.tang.ui.chat.MessageManager;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.ui.login.LoginActivity;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.ui.profile.EditProfilePhoneActivity;
import com.mivabex.tang.ui.query.QueryActivity;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;

import common.utils.SharedPreferencesUtil;
import common.view.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order lists, paged by last_id, and the status labels they rest on. */
public class ReceiptListJobsTest extends ReceiptTestBase {

    private static PullToRefreshListView pullOf(ReceiptListScreen screen) {
        return (PullToRefreshListView) screen.getScreenView().findViewById(R.id.list_view);
    }

    private static ListView listOf(ReceiptListScreen screen) {
        return pullOf(screen).getRefreshableView();
    }

    /**
     * The load-more footer counts in getCount, so it is taken off to get the order rows.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * Builds a fresh row view for the position and returns its status label.
     */
    private static TextView status(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.status);
    }

    /**
     * The list fragment is the one placed in the activity's fragment container.
     */
    private static ReceiptListFragment openList() {
        ReceiptListActivity a = Robolectric.buildActivity(ReceiptListActivity.class).setup().get();
        return (ReceiptListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void receiptList() throws Exception {
        // Signed out, the list shows its empty layout, whose login button starts the login screen
        // from the application context.
        AccountManager.getInstance().reset(null);
        ReceiptListScreen loggedOut = openList().mPagerAdapter.getReceiptListScreenBy(0);
        assertEquals(View.VISIBLE, loggedOut.getScreenView().findViewById(R.id.emapty_layout).getVisibility());
        loggedOut.getScreenView().findViewById(R.id.login_bt).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(MainApplication.getContext()).getNextStartedActivity().getComponent().getClassName());

        login();
        List<Integer> ids = new ArrayList<Integer>();
        // Each new id goes to the front, so ids ends up newest first, the order the list shows.
        for (int i = 0; i < 12; i++) {
            ids.add(0, newOrder(false));
        }
        ReceiptListFragment f = openList();
        // The pager adapter holds a single list screen.
        assertEquals(1, f.mPagerAdapter.getCount());
        ReceiptListScreen screen = f.mPagerAdapter.getReceiptListScreenBy(0);
        ListView list = listOf(screen);
        // The first page holds 10 of the 12 orders.
        await(() -> rows(list) == 10);
        // Selecting row 9 and reporting an idle scroll is what asks for the next page, which
        // brings the last 2 orders: 10 plus 2 makes 12.
        list.setSelection(9); // scrolled to the end: the next page, below the last id shown
        await(() -> list.getLastVisiblePosition() >= 9);
        pullOf(screen).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> rows(list) == 12);
        for (int i = 0; i < 12; i++) {
            assertEquals((int) ids.get(i), ((ReceiptModel) list.getItemAtPosition(i)).getId());
        }
        // both pages are saved whole: the next open reads them back 11 rows at a time below the last id
        await(() -> ReceiptDaoHelper.getInstance().queryAll(RECEIPT_TYPE.ALL.getCode(), -1).size() == 11
                && ReceiptDaoHelper.getInstance().queryAll(RECEIPT_TYPE.ALL.getCode(), ids.get(10)).size() == 1);
    }

    @Test
    public void chatFromListRow() throws Exception {
        login();
        newOrder(false);
        int taken = newOrder(true);
        server.courierMessage(taken, "我到楼下了");
        AppEnv.order_id = -1;
        MessageManager.getInstance().getNewMessageList(); // what the NEW_MESSAGE push starts
        await(() -> UnreadMessageManager.getInstance().getUnreadCount(taken) == 1);
        // Clears the stored flag for the chat hint so the row shows the hint overlay.
        SharedPreferencesUtil.getInstance().putInt("chat_hint", 0); // the hint not yet shown
        Field hint = AppEnv.class.getDeclaredField("isShowChatHint");
        hint.setAccessible(true);
        // The flag is held in a private static field of AppEnv; setting it to -1 makes the next
        // read go back to the preference.
        hint.setInt(null, -1); // AppEnv reads the preference again
        ReceiptListFragment f = openList();
        ListView list = listOf(f.mPagerAdapter.getReceiptListScreenBy(0));
        await(() -> rows(list) == 2);
        Activity a = f.getActivity();
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the taken order, the newest, and shows its one unread message.
        assertEquals("1", ((TextView) row.findViewById(R.id.new_message)).getText().toString());
        View overlay = row.findViewById(R.id.chat_hint_bg);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Clicking the overlay turns the hint off for good, and a row built afterwards no longer
        // shows it.
        overlay.performClick();
        assertFalse(AppEnv.isShowChatHint());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.chat_hint_bg).getVisibility());
        // The row's head opens the chat for this order; a click on the row itself opens the detail
        // by id.
        row.findViewById(R.id.receipt_head).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(taken, chat.getIntExtra(ChatActivity.EXTRA_ORDER_ID, 0));
        row.performClick();
        assertEquals(taken, shadowOf(a).getNextStartedActivity().getIntExtra(ReceiptDetailActivity.EXTRA_ID, 0));
        // the head of an order no courier has taken yet opens nothing
        list.getAdapter().getView(1, null, list).findViewById(R.id.receipt_head).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void printWaitingOrderByPrinterCode() throws Exception {
        // Signed out, scanning a printer code leads to the phone login screen instead of a list.
        AccountManager.getInstance().reset(null);
        QueryActivity query = openQuery();
        query.findViewById(R.id.title_right_img).performClick();
        scan(query, "P001");
        assertEquals(EditProfilePhoneActivity.class.getName(),
                shadowOf(query).getNextStartedActivity().getComponent().getClassName());

        login();
        int order = newOrder(false);
        query.findViewById(R.id.title_right_img).performClick();
        scan(query, "P001");
        // Signed in, the same code opens the waiting list and passes the code along.
        Intent next = shadowOf(query).getNextStartedActivity();
        assertEquals("P001", next.getStringExtra(WaitingListActivity.EXTRA_CODE));
        WaitingListActivity waiting = Robolectric.buildActivity(WaitingListActivity.class, next).setup().get();
        assertEquals("打印运单", ((TextView) waiting.findViewById(R.id.title_mid_textview)).getText().toString());
        ListView list = listOf(waiting.screen);
        await(() -> rows(list) == 1);
        // Choosing a row closes the waiting list and starts that order's detail.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(waiting.isFinishing());
        ReceiptDetailActivity detail = Robolectric.buildActivity(ReceiptDetailActivity.class,
                shadowOf(waiting).getNextStartedActivity()).setup().get();
        // This detail prints straight to P001 with no scan step, which the server's print job then
        // shows.
        detail.findViewById(R.id.print_bt).performClick();
        await(() -> server.printJobs().contains(order + ":P001"));
        await(() -> "正在打印，请稍后".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void waitingListFollowsTheStoredListAndTheMapHintOpensIt() throws Exception {
        login();
        newOrder(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // renews the stored waiting list
        main.findViewById(R.id.top_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Opened from the main screen's top bar, the waiting list is marked as coming from main.
        assertEquals(WaitingListActivity.FROM_MAIN, next.getIntExtra(WaitingListActivity.EXTRA_FROM, 0));
        WaitingListActivity waiting = Robolectric.buildActivity(WaitingListActivity.class, next).setup().get();
        ListView list = listOf(waiting.screen);
        // Two update broadcasts must have gone out before the row count is trusted.
        await(() -> waitingListUpdates() >= 2 && rows(list) == 1); // the map's and the list's own pulls are in
        newOrder(false);
        // A new order fetched by the manager, as the map fetches it, reaches the open waiting list
        // with no action on the list itself.
        ReceiptsManager.getInstance().getReceiptListFromServer(RECEIPT_TYPE.WAITING, null, -1); // as the map does
        await(() -> rows(list) == 2);
    }

    /**
     * Counts every broadcast with the waiting-list update action sent during the run.
     */
    private static long waitingListUpdates() {
        return shadowOf(MainApplication.getContext()).getBroadcastIntents().stream()
                .filter(i -> "update_receipt_waiting_list".equals(i.getAction())).count();
    }

    @Test
    public void statusLabels() throws Exception {
        login();
        newOrder(false);
        newOrder(true);
        // Makes five more orders and sets them to statuses 1 to 5, so the newest carries status 5.
        for (int status = 1; status <= 5; status++) {
            server.setOrderStatus(newOrder(true), status, null);
        }
        ListView list = listOf(openList().mPagerAdapter.getReceiptListScreenBy(0));
        // Seven rows: newOrder(false), newOrder(true) at its initial status, and the five above.
        await(() -> rows(list) == 7);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            labels.add(status(list, i).getText().toString());
        }
        // Newest first, so row 0 is status 5, row 4 status 1, row 5 the newOrder(true) order and
        // row 6 the newOrder(false) order.
        assertEquals(Arrays.asList("已取消", "异常件", "已签收", "派送中", "在途中", "等待取件", "等待接单"), labels);
        // Row 2 is the status 3 order, and its label is drawn grey.
        assertEquals(Color.parseColor("#d5d1d1"), status(list, 2).getCurrentTextColor()); // signed: grey
    }
}
