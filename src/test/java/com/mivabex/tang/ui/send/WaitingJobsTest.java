/*
 * Exercises WaitingActivity against the test server. order() turns off the server's automatic
 * matching so that a new order stays untaken, and matchAgain() turns it back on after each test.
 * waiting() builds the screen with one courier as JSON and the order's id and position. idle()
 * advances the main looper's clock, then pauses in real time so the poll's reply can arrive and be
 * handled. The tests change the order's state on the server (accept, status, token) and check how
 * the screen reacts.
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.ui.TokenLostActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** WaitingActivity (no caller in the app; opened here with its extras) on orders no courier took at once. */
public class WaitingJobsTest extends SendTestBase {

    @After
    public void matchAgain() {
        server.setAutoMatch(true);
    }

    /** A new order of the bound sender at the map's fix, not yet taken by a courier. */
    private static int order() throws Exception {
        // Auto-matching stays off until matchAgain() runs, and this holds for every order the test
        // places.
        server.setAutoMatch(false);
        return rpc("/customer/order/new", "{'sender_name':'张三','sender_phone':'13800000022','sender_address':'文三路1号',"
                + "'receiver_name':'李四','receiver_phone':'13900000022','receiver_address':'天目山路2号',"
                + "'lat':30.2741,'lng':120.1551,'company_id':1}").get("id").getAsInt();
    }

    private static WaitingActivity waiting(int id) {
        // "post_man" carries a JSON array of couriers. "id", "lat" and "lng" name the order and
        // its position.
        return Robolectric.buildActivity(WaitingActivity.class, new Intent()
                .putExtra("post_man", "[{'name':'陈师傅','phone':'13700000001','lat':30.276,'lng':120.157}]")
                .putExtra("id", id).putExtra("lat", 30.2741).putExtra("lng", 120.1551)).setup().get();
    }

    private static void idle(Duration d) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        Thread.sleep(200); // the poll's reply comes back from the server
        // A second idle runs the handler of the reply that arrived during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number to call from the courier card: the first row of its menu. */
    private static String call(WaitingActivity w) {
        w.findViewById(R.id.postman_phone).performClick();
        // Clicks the view with id 1 in the latest dialog, which is the menu's first row.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        return shadowOf(w).getNextStartedActivity().getData().toString();
    }

    @Test
    public void pollsUntilACourierAcceptsThenCallsHim() throws Exception {
        bind("13800000022");
        int id = order();
        final WaitingActivity w = waiting(id);
        // After 4 s of polling with no courier, the screen still shows the calling text and the
        // result card stays hidden.
        idle(Duration.ofSeconds(4));
        assertTrue(((TextView) w.findViewById(R.id.wating_info)).getText().toString().startsWith("正在为您呼叫，请您耐心等待"));
        assertEquals(View.GONE, w.findViewById(R.id.result_layout_1).getVisibility());

        server.acceptOrder(id);
        // Asks the server for the courier that the screen should end up showing.
        JsonObject courier = rpc("/customer/order/response", "{'order_id':" + id + "}");
        // Each round advances one second and lets a poll complete, until the result card appears.
        waitFor(() -> {
            idle(Duration.ofSeconds(1));
            return w.findViewById(R.id.result_layout_1).getVisibility() == View.VISIBLE;
        });
        assertEquals(courier.get("name").getAsString(), ((TextView) w.findViewById(R.id.postman_name)).getText().toString());
        assertEquals("工号:" + courier.get("job_num").getAsString(), ((TextView) w.findViewById(R.id.postman_id)).getText().toString());
        assertEquals("tel:" + courier.get("phone").getAsString(), call(w));
    }

    @Test
    public void cancelIsRefusedOncePickedUpAndTheCountdownFallsBackToSf() throws Exception {
        bind("13800000122");
        int id = order();
        WaitingActivity w = waiting(id);
        w.findViewById(R.id.cancel_bt).performClick();
        answer(R.id.button_ok);
        waitFor(() -> "运单已被取消".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(w.isFinishing());
        // A status of 5 is what the server reports after the cancel.
        assertEquals(5, rpc("/customer/order/info", "{'id':" + id + "}").getAsJsonObject("order_info").get("status").getAsInt());

        id = order();
        // Status 1 marks the order as picked up, so the cancel is refused and the screen stays
        // open.
        server.setOrderStatus(id, 1, null);
        w = waiting(id);
        w.findViewById(R.id.cancel_bt).performClick();
        answer(R.id.button_ok);
        waitFor(() -> "快件已揽收，无法取消".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(w.isFinishing());

        // After 46 s of simulated time with no courier, the card appears with the fallback company
        // and its service number.
        idle(Duration.ofSeconds(46));
        assertEquals(View.VISIBLE, w.findViewById(R.id.result_layout_1).getVisibility());
        assertEquals("顺丰速运", ((TextView) w.findViewById(R.id.company_info)).getText().toString());
        assertEquals("tel:4008111111", call(w));
    }

    @Test
    public void pollingStopsWhenTheTokenIsLost() throws Exception {
        // The account's token is "lost", and polling with it leads the app to start
        // TokenLostActivity.
        AccountManager.getInstance().reset(new AccountModel("lost", "张三", "13800000222", ""));
        waiting(1);
        final Intent[] started = new Intent[1];
        // The start is read from the application, since TokenLostActivity isn't started by the
        // waiting screen itself.
        waitFor(() -> {
            idle(Duration.ofSeconds(3));
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        assertEquals(TokenLostActivity.class.getName(), started[0].getComponent().getClassName());
        // Three more 3 s rounds without any new start show that polling stopped after the token
        // was lost.
        for (int i = 0; i < 3; i++) {
            idle(Duration.ofSeconds(3));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
