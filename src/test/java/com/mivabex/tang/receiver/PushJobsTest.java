/*
 * Checks PushReceiver's handling of the broadcasts built by CustomerTestBase.push. A client id is
 * bound to the signed-in phone on the server, or push is turned off when no one is signed in.
 * ROUTE and STATUS payloads are stored as notification rows, posted as system notifications and
 * rebroadcast to screens, while unknown or empty payloads are ignored. The broadcast helpers read
 * every intent the application has sent, so tests clear that record before the parts whose
 * broadcasts they count.
 */
package com.mivabex.tang.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GeTui's client id and pass-through payloads reaching PushReceiver. */
public class PushJobsTest extends CustomerTestBase {

    /**
     * The action that both push kinds are delivered with.
     */
    private static final String GETUI = "com.igexin.sdk.action.mivabex";

    /**
     * Returns the first sent broadcast with this action, or null when none was sent.
     */
    private static Intent broadcast(String action) {
        for (Intent i : shadowOf(MainApplication.getContext()).getBroadcastIntents()) {
            if (i.getAction().equals(action)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Actions of all broadcasts sent since the last clear, in sending order.
     */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(MainApplication.getContext()).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    // The client id is bound to the signed-in user; signed out, push is stopped instead.
    @Test
    public void bindClientId() throws Exception {
        push(10002, "cid-" + phone);
        // Binding goes to the server asynchronously, so the test waits for the server to show the
        // id.
        waitFor(() -> server.clientId(phone).equals("cid-" + phone));

        // Initialised so that isPushTurnedOn reflects the receiver's decision once no one is
        // signed in.
        PushManager.getInstance().initialize(MainApplication.getContext());
        AccountManager.getInstance().reset(null);
        push(10002, "cid-other");
        ShadowLooper.idleMainLooper();
        assertFalse(PushManager.getInstance().isPushTurnedOn(MainApplication.getContext()));
        // The signed-out push leaves the earlier binding on the server unchanged.
        assertEquals("cid-" + phone, server.clientId(phone));
    }

    // ROUTE notifies (tap: the order's detail) and is kept unread; STATUS is kept read and
    // tells the waiting screens; an unknown sign or an empty payload does nothing.
    @Test
    public void routeAndStatusPayloads() throws Exception {
        MivabexNotificationDaoHelper.getInstance().deleteAll();
        server.setOrderStatus(orderId, 1, "快递员已取件");
        List<String> pushes = deliverPushes();
        ShadowLooper.idleMainLooper();
        // One status change gives two pushes.
        assertEquals(2, pushes.size());
        List<MivabexNotification> rows = MivabexNotificationDaoHelper.getInstance().queryAll(-1);
        assertEquals(2, rows.size());
        // Rows are picked by type because their order is not fixed; type 0 is the route row.
        MivabexNotification route = rows.get(0).type == 0 ? rows.get(0) : rows.get(1);
        MivabexNotification status = rows.get(0).type == 0 ? rows.get(1) : rows.get(0);
        assertEquals(orderId, route.order_id);
        assertEquals("快递员已取件", route.message);
        assertEquals(0, route.has_read);
        assertEquals(1, status.has_read);
        assertEquals(1, MivabexNotificationDaoHelper.getInstance().getUnreadCount());

        // The system notification's id is the route's time cast to int.
        Notification n = shadowOf(MainApplication.notificationManager).getNotification((int) route.time);
        assertEquals("快递员已取件", n.tickerText.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ReceiptDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(orderId, tap.getIntExtra("id", 0));
        assertTrue(broadcasts().containsAll(Arrays.asList("notification_route",
                "action_update_notification", "notification_status", "update_receipt_waiting_list")));
        // The unread count sent matches the one unread route row.
        assertEquals(1L, broadcast("action_update_notification").getLongExtra("count", -1));

        // Clears the broadcast record so that only broadcasts caused by the next two pushes are
        // counted.
        shadowOf(MainApplication.getContext()).clearBroadcastIntents();
        push(10001, "{\"sign\":\"ADVERT\",\"time\":1,\"content\":{\"order_id\":" + orderId + ",\"identity\":\"SENDER\"}}");
        push(10001, "");
        ShadowLooper.idleMainLooper();
        // Neither push added a row or a notification.
        assertEquals(2, MivabexNotificationDaoHelper.getInstance().queryAll(-1).size());
        assertEquals(1, shadowOf(MainApplication.notificationManager).size());
        assertEquals(Arrays.asList(GETUI, GETUI), broadcasts()); // only the two pushes themselves

        // another order's detail, opened from its notification, clears that one and keeps this one
        int other = newOrder();
        server.setOrderStatus(other, 1, "快件已揽收");
        deliverPushes();
        ShadowLooper.idleMainLooper();
        // Only the other order's rows.
        List<MivabexNotification> otherRows = MivabexNotificationDaoHelper.getInstance().queryAllById(other);
        MivabexNotification otherRoute = otherRows.get(0).type == 0 ? otherRows.get(0) : otherRows.get(1);
        Notification otherNotice = shadowOf(MainApplication.notificationManager).getNotification((int) otherRoute.time);
        // Builds the detail screen from the intent that tapping the other notification would
        // start.
        Robolectric.buildActivity(ReceiptDetailActivity.class, shadowOf(otherNotice.contentIntent).getSavedIntent()).setup();
        // Opening the detail removes that order's notification asynchronously, so the test waits
        // for it.
        waitFor(() -> shadowOf(MainApplication.notificationManager).getNotification((int) otherRoute.time) == null);
        // The first order's notification is still posted, and it is the same one.
        assertEquals(n, shadowOf(MainApplication.notificationManager).getNotification((int) route.time));
    }
}
