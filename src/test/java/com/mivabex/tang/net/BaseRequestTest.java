/*
 * Sends requests through HttpRequestSender to the test server, or hands replies to a request
 * directly, and collects whatever reaches the listeners. Both ok and failed append to one list, so
 * the list keeps the order in which replies arrived. nextError waits for the first entry and casts
 * it to APIError, so a success reply there fails the test with a ClassCastException. After each
 * test the account is set back to null, so a token does not carry into the next test.
 */
package com.mivabex.tang.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.FeedbackRequest;
import com.mivabex.tang.net.api.GetAddAddressListRequest;
import com.mivabex.tang.net.api.GetAddressListResponse;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.ui.TokenLostActivity;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** How BaseRequest hands on the server's replies: errors, the lost token (-32702), and replies it can't read (-99). */
public class BaseRequestTest extends AppTestBase {

    /**
     * Success and error replies, in arrival order.
     */
    private final List<Object> replies = new ArrayList<Object>();
    private final Response.Listener<Object> ok = replies::add;
    private final Response.ErrorListener failed = replies::add;

    @After
    public void logOut() {
        // tokenLost leaves the revoked account set unless it reaches its own reset. This reset
        // always runs.
        AccountManager.getInstance().reset(null);
    }

    private APIError nextError() throws Exception {
        // Idles until at least one reply has arrived, then takes the oldest one.
        waitFor(() -> !replies.isEmpty());
        return (APIError) replies.remove(0);
    }

    private void listSenders() {
        // The raw Listener cast lets the Object listener stand in for the typed one the request
        // constructor takes.
        HttpRequestSender.getInstance().send(new GetAddAddressListRequest((Response.Listener) ok, failed,
                new TypeToken<ApiResponse<GetAddressListResponse>>() {}.getType()));
    }

    /** An error reply reaches only the error listener, with the server's code and message. */
    @Test
    public void errorReply() throws Exception {
        FeedbackRequest request = new FeedbackRequest((Response.Listener) ok, failed,
                new TypeToken<ApiResponse<ResultResponse>>() {}.getType());
        // Empty feedback content is what the server rejects with -32600.
        request.content = "";
        request.phone = "13800138000";
        HttpRequestSender.getInstance().send(request);
        APIError error = nextError();
        assertEquals(-32600, error.getErrorCode());
        assertEquals("反馈内容不能为空", error.getErrorMessage());
    }

    /**
     * -32702 opens TokenLostActivity with the server's message while a token exists and the app is in
     * the foreground; the listener always gets the error with a blank message.
     */
    @Test
    public void tokenLost() throws Exception {
        MainApplication app = MainApplication.getContext();
        // A token the server does not accept, so any call that needs a token answers -32702.
        AccountManager.getInstance().reset(new AccountModel("revoked", "张三", "13800138000", null));
        listSenders();
        APIError error = nextError();
        assertEquals(-32702, error.getErrorCode());
        // The listener sees a blank message; the server's text goes to TokenLostActivity instead.
        assertEquals("", error.getErrorMessage());
        // Taking the started intent here also clears it, so the null checks below only see
        // activities started later.
        Intent lost = shadowOf(app).getNextStartedActivity();
        assertEquals(TokenLostActivity.class.getName(), lost.getComponent().getClassName());
        assertEquals("您的登录已失效或账号已在其他设备登录，请重新验证手机号",
                lost.getStringExtra(TokenLostActivity.EXTRA_MESSAGE));

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A copy of the running processes is kept so that they can be restored. An empty process
        // list makes the app look like it is not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> foreground = new ArrayList<>(am.getRunningAppProcesses());
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        listSenders();
        assertEquals("", nextError().getErrorMessage());
        // In the background, the error still reaches the listener but no activity starts.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Back in the foreground but with no token: the -32702 error arrives and still opens
        // nothing.
        shadowOf(am).setProcesses(foreground);
        AccountManager.getInstance().reset(null);
        listSenders();
        assertEquals(-32702, nextError().getErrorCode());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A reply that isn't the expected JSON, or is empty, becomes -99. */
    @Test
    public void unreadableReply() throws Exception {
        FeedbackRequest request = new FeedbackRequest((Response.Listener) ok, failed,
                new TypeToken<ApiResponse<ResultResponse>>() {}.getType());
        // Feeds replies straight to the request without any network call. Both replies go to the
        // same list, so nextError returns them in this order.
        request.deliverResponse("<html>502 Bad Gateway</html>");
        request.deliverResponse("");
        for (int i = 0; i < 2; i++) {
            APIError error = nextError();
            assertEquals(-99, error.getErrorCode());
            assertEquals("服务端返回数据有误", error.getErrorMessage());
        }
    }
}
