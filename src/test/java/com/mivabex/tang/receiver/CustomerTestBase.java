/*
 * Before each test it registers a new customer on the test server, logs in with a direct RPC, puts
 * the returned token in AccountManager and creates an order that a courier accepts. The pushes
 * caused by that acceptance are taken off the server's queue, so tests only see the pushes their
 * own actions cause. push builds the same broadcast PushReceiver gets from GeTui, and
 * deliverPushes drains the server's queue for this customer through it.
 */
package com.mivabex.tang.receiver;

import com.google.gson.JsonObject;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;

import android.content.Intent;

import org.junit.Before;

import java.util.List;

/**
 * A customer of the stand-in server, signed in on the app (the server's login token in
 * AccountManager), with an order that a courier has accepted; and the pushes the server would
 * send to that customer, delivered as GeTui delivers them: a broadcast of GeTui's action to
 * PushReceiver.
 */
public abstract class CustomerTestBase extends AppTestBase {
    /**
     * Counts customers across all tests in the run, so every test gets a new phone number.
     */
    private static int customers;
    protected String phone;
    protected String token;
    protected int orderId;

    @Before
    public void signInWithOrder() throws Exception {
        // Seven fixed digits plus a four-digit counter. The first customer is 17700880001. Past
        // 9999 the number grows a digit longer.
        phone = String.format("1770088%04d", ++customers);
        server.addUser(phone, "123456");
        // Logs in through the server's RPC, not the app's request, so the setup does not depend on
        // the app's login code.
        token = rpc("/customer/mine/login", null, "{\"phone\":\"" + phone + "\",\"password\":\"123456\"}")
                .get("token").getAsString();
        // The phone also serves as the display name.
        AccountManager.getInstance().reset(new AccountModel(token, phone, phone, ""));
        orderId = newOrder();
        // Set back to -1 in every test, so a value left by an earlier test does not carry over.
        AppEnv.order_id = -1;
    }

    /** A new order of this customer, accepted by a courier (the pushes of that are dropped). */
    protected int newOrder() throws Exception {
        int id = rpc("/customer/order/new", token, "{\"sender_name\":\"寄件人\",\"sender_phone\":\"" + phone
                + "\",\"sender_address\":\"街道1号\",\"receiver_name\":\"收件人\",\"receiver_phone\":\"13900000000\","
                + "\"receiver_address\":\"街道2号\",\"lat\":39.9,\"lng\":116.4}").get("id").getAsInt();
        server.acceptOrder(id);
        // Takes the acceptance pushes off the queue so that they are never delivered.
        server.takePushes(phone);
        return id;
    }

    /** GeTui's broadcast to PushReceiver: action 10001 with a payload, or 10002 with a client id. */
    protected static void push(int action, String extra) {
        Intent intent = new Intent("com.igexin.sdk.action.mivabex").putExtra("action", action);
        if (action == 10001) {
            // The payload goes as bytes in the platform's default charset; the client id goes as a
            // string.
            intent.putExtra("payload", extra.getBytes());
        } else {
            intent.putExtra("clientid", extra);
        }
        MainApplication.getContext().sendBroadcast(intent);
    }

    /** Delivers the pushes the server has sent this customer since the last call; returns them. */
    protected List<String> deliverPushes() {
        // takePushes empties this customer's queue, so each call returns only pushes sent since
        // the previous one.
        List<String> pushes = server.takePushes(phone);
        for (String payload : pushes) {
            push(10001, payload);
        }
        return pushes;
    }
}
