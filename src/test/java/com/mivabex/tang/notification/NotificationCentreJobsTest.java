/*
 * Drives the notification centre end to end. Order status changes on the test server become
 * pushes, and those pushes are delivered to PushReceiver, which stores the rows and posts system
 * notifications. The centre is then opened, and its rows are checked through the adapter wrapped
 * under the list's load-more footer. The first test covers opening from the menu, tapping a row
 * and clearing the list after a confirmation dialog. The second covers paging: ten rows at first,
 * and the rest after scrolling to the end.
 */
package com.mivabex.tang.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.receiver.CustomerTestBase;
import com.mivabex.tang.ui.main.MenuActivity;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;

import common.view.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The notification centre, opened from the side menu, lists the pushes the user got. */
public class NotificationCentreJobsTest extends CustomerTestBase {

    // Route rows open the order and turn read, status rows don't; clearing asks first.
    @Test
    public void notificationCentre() throws Exception {
        // Empties the stored notifications so that the row counts below start from zero.
        MivabexNotificationDaoHelper.getInstance().deleteAll();
        // Each status change gives two pushes, a route and a status, so these two changes make
        // four rows.
        server.setOrderStatus(orderId, 1, "快递员已取件");
        server.setOrderStatus(orderId, 2, "快件正在派送中");
        deliverPushes();
        ShadowLooper.idleMainLooper();
        // Only route pushes post a system notification, so two notifications.
        assertEquals(2, shadowOf(MainApplication.notificationManager).size());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.notification).performClick();
        // The menu tap only records the start intent; the centre is then built from that intent.
        Intent next = shadowOf(menu).getNextStartedActivity();
        NotificaitonCentreActivity centre = Robolectric.buildActivity(NotificaitonCentreActivity.class, next).setup().get();
        // Opening the centre removes the posted system notifications.
        assertEquals(0, shadowOf(MainApplication.notificationManager).size());
        final ListView list = ((PullToRefreshListView) centre.findViewById(R.id.list_view)).getRefreshableView();
        // getCount on the wrapped adapter counts only notification rows, not the footer.
        final Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(); // under a load-more footer
        // Advances the clock 50 ms so that any work posted with a delay on the main looper runs
        // before waiting.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Four rows: a route row and a status row for each status change.
        waitFor(() -> rows.getCount() == 4);
        // The row views are found by ids 0 and 1. The newest row is the route row of the later
        // status change.
        View newest = list.findViewById(0);
        assertEquals("快件正在派送中", ((TextView) newest.findViewById(R.id.notification_message)).getText().toString());
        assertFalse(list.findViewById(1).isClickable()); // the status row
        newest.performClick();
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(ReceiptDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orderId, detail.getIntExtra("id", 0));
        // Two route rows were stored unread, and opening one marks it read, which leaves one
        // unread.
        assertEquals(1, MivabexNotificationDaoHelper.getInstance().getUnreadCount());

        centre.findViewById(R.id.title_right_button).performClick();
        // Cancelling the dialog must leave every row in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertEquals(4, rows.getCount());
        centre.findViewById(R.id.title_right_button).performClick();
        // Clears earlier broadcasts so that the first broadcast found afterwards comes from the
        // clearing.
        shadowOf(MainApplication.getContext()).clearBroadcastIntents();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertEquals(0, rows.getCount());
        assertEquals("通知中心列表为空", ((TextView) centre.findViewById(R.id.empty_view)).getText().toString());
        assertEquals(0, MivabexNotificationDaoHelper.getInstance().queryAll(-1).size());
        waitFor(() -> !shadowOf(MainApplication.getContext()).getBroadcastIntents().isEmpty());
        Intent count = shadowOf(MainApplication.getContext()).getBroadcastIntents().get(0);
        assertEquals("action_update_notification", count.getAction());
        // The unread count sent after clearing is 0.
        assertEquals(0L, count.getLongExtra("count", -1));
    }

    // The centre shows 10 rows, newest first, and the next ones once the list is scrolled to its end.
    @Test
    public void pagesOfTen() throws Exception {
        MivabexNotificationDaoHelper.getInstance().deleteAll();
        for (int i = 1; i <= 12; i++) {
            // Twelve route pushes for the same order, numbered in the order they are added.
            server.addRoute(orderId, "路由" + i);
        }
        deliverPushes();
        NotificaitonCentreActivity centre = Robolectric.buildActivity(NotificaitonCentreActivity.class).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) centre.findViewById(R.id.list_view);
        final ListView list = pull.getRefreshableView();
        final Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Advances the clock 50 ms so that delayed list loading can run.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // The first page holds ten rows, so the two oldest rows are not loaded yet.
        waitFor(() -> rows.getCount() == 10);
        assertEquals("路由12", ((MivabexNotification) rows.getItem(0)).message);
        // Selects the last loaded row (position 9), so the list is at its end.
        list.setSelection(9);
        ShadowLooper.idleMainLooper();
        // Robolectric does not scroll by itself, so the end of the scroll is reported to the list
        // directly, which triggers the next page.
        pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the scroll ends
        waitFor(() -> rows.getCount() == 12);
        // Newest first: position 11 holds the first route added.
        assertEquals("路由1", ((MivabexNotification) rows.getItem(11)).message);
    }
}
