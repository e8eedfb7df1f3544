/*
 * Gives the order and query tests a logged-in user, orders placed on the server and scans fed back
 * to a screen. login() must run first, because it sets phone, which newOrder then sends as the
 * sender phone. newOrder sends the request directly, waits for the reply and leaves the order's
 * mail number in mailNum for a later scan. scan() takes the last activity-for-result the host
 * started, types into the capture screen and returns its result to the host.
 */
package com.mivabex.tang.ui.receiptlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.SendReceiptRequest;
import com.mivabex.tang.net.api.SendReciptResponse;
import com.mivabex.tang.ui.login.LoginActivity;
import com.mivabex.tang.ui.query.QueryActivity;
import com.zxing.activity.CaptureActivity;

import common.utils.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Random;

/**
 * For the order and query tests: logs a new user in through LoginActivity, creates orders the way
 * SendFragment does, and scans through the CaptureActivity stand-in.
 */
public abstract class ReceiptTestBase extends AppTestBase {

    /**
     * Set only by login(); until then it is null, and newOrder would send a null sender phone.
     */
    protected String phone;
    /** The mail number of the last new order. */
    protected String mailNum;

    protected void login() throws Exception {
        // "138" plus eight zero-padded digits from 0 to 99999999 always gives 11 digits. For
        // example, nextInt 42 gives "13800000042". Because the number is random, each login
        // usually gets a new phone.
        phone = String.format("138%08d", new Random().nextInt(100000000));
        server.addUser(phone, "123456");
        // setup() runs create, start and resume, so the views exist before their text is set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        // The login reply is asynchronous. The wait also checks the phone, so an account left over
        // from an earlier test can't satisfy it.
        login.findViewById(R.id.login_bt).performClick();
        waitFor(() -> AccountManager.getInstance().getAccount() != null
                && phone.equals(AccountManager.getInstance().getAccount().getPhone()));
        shadowOf(login).clearNextStartedActivities(); // LoginActivity went on to the map
    }

    /** A new order of this user near the couriers (a courier takes it at once) or far from them; returns its id. */
    protected int newOrder(boolean nearCourier) throws Exception {
        // A one-element array lets the lambda store the reply. The error callback ignores
        // failures, so a failed request leaves reply[0] null and waitFor keeps polling.
        final SendReciptResponse[] reply = new SendReciptResponse[1];
        SendReceiptRequest request = new SendReceiptRequest(r -> reply[0] = r, e -> { },
                new TypeToken<ApiResponse<SendReciptResponse>>() { }.getType());
        request.sender_name = "张三";
        request.sender_phone = phone;
        request.sender_address = "文三路1号";
        request.receiver_name = "李四";
        request.receiver_phone = "13900000000";
        request.receiver_address = "天目山路2号";
        request.goods_name = "文件";
        request.goods_number = 1;
        // The near point is the same fix that SendTestBase.fix() sets, 30.2741 / 120.1551. The far
        // point is 40.0 / 116.0.
        request.lat = nearCourier ? 30.2741 : 40.0;
        request.lng = nearCourier ? 120.1551 : 116.0;
        HttpRequestSender.getInstance().send(request);
        waitFor(() -> reply[0] != null);
        // This is read only after the wait, so reply[0] is non-null here.
        mailNum = reply[0].mail_num;
        return reply[0].id;
    }

    /** QueryActivity, its title head not breathing (an endless animation never lets the paused looper idle). */
    protected static QueryActivity openQuery() {
        // The flag is stored before the activity is built, so it is already in place when the
        // screen sets itself up.
        SharedPreferencesUtil.getInstance().putInt("menu_clicked", 1);
        return Robolectric.buildActivity(QueryActivity.class).setup().get();
    }

    /** The scan the host just started: types the code into the CaptureActivity stand-in and hands its result back. */
    protected static void scan(Activity host, String code) {
        // Pops the newest start-for-result of the host. It is null if the host started none, and
        // the next line would then throw.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // Relies on the capture layout's root having a text field as its first child and the
        // confirm button as its second.
        ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(code);
        root.getChildAt(1).performClick();
        // Clears the host's queue of started activities, so later checks of the host don't see
        // this scan.
        shadowOf(host).clearNextStartedActivities();
        // Hands the capture screen's result code and intent to the host's onActivityResult,
        // together with the intent it was started with.
        shadowOf(host).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }
}
