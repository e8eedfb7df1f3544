/*
 * Shared base for the app's Robolectric tests. Before each test it starts the StubServer once per
 * JVM and writes the host files that point the app at it. After each test it drains pending
 * background work. Helpers let a test call the server directly over JSON-RPC and wait for
 * asynchronous results by pumping the main looper, because Volley replies and database callbacks
 * reach the test only when that looper runs.
 */
package com.mivabex.tang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.MapsInitializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.android.volley.RequestQueue;
import com.mivabex.stubserver.StubServer;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.FileUtils;
import common.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app on Robolectric against the stand-in server, started once in this JVM on loopback.
 * The app finds the server its own way: debug.txt and custom.txt under AppEnv.HOST_PATH, read by
 * AppEnv.initHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so that one server serves every test in the JVM; it is never stopped here.
     */
    protected static StubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        MapsInitializer.setNetworkEnable(false); // there is no network here
        if (server == null) {
            server = new StubServer(0);
            server.start();
        }
        // Cleared before every test, so a value one test sets on the shared server does not carry
        // into the next.
        server.noResultPath = null;
        File host = new File(AppEnv.HOST_PATH);
        host.mkdirs();
        FileUtils.writeUtf8(new File(host, "debug.txt"), "");
        FileUtils.writeUtf8(new File(host, "custom.txt"), server.getBaseUrl());
        // Called after both files are written, so BaseRequest.HOST points at this server before
        // any screen is built.
        AppEnv.initHost();
        // The query screen's head breathes (an endless animation, on which idle() never returns)
        // until it is first tapped: start as if it had been.
        SharedPreferencesUtil.getInstance().putInt("menu_clicked", 1);
    }

    /**
     * This test's background work (the database thread, Volley's replies) lands on the main looper
     * while its application is still up, not in the set-up of the next test.
     */
    @After
    public void settle() throws Exception {
        // An array so that the lambda can update the count.
        final int[] inFlight = new int[1];
        // Each round lets queued database work finish, runs what it posted to the main looper, and
        // then counts the requests still in Volley's queues.
        waitFor(() -> {
            dbIdle();
            shadowOf(Looper.getMainLooper()).idle();
            inFlight[0] = 0;
            // The queue fields are found by type through reflection, so every RequestQueue held by
            // HttpRequestSender is checked whatever its field is named.
            for (Field f : HttpRequestSender.class.getDeclaredFields()) {
                if (f.getType() == RequestQueue.class) {
                    // The cancelAll filter increments the counter for each request and returns
                    // false, since the counter is never negative. Nothing is cancelled; the call
                    // only counts.
                    f.setAccessible(true);
                    ((RequestQueue) f.get(HttpRequestSender.getInstance())).cancelAll(r -> ++inFlight[0] < 0);
                }
            }
            // Done once no request is left; otherwise waitFor sleeps and tries again, failing
            // after 10 s.
            return inFlight[0] == 0;
        });
    }

    /** The result of a JSON-RPC call to the server, made as the app makes it. */
    protected static JsonObject rpc(String path, String token, String params) throws Exception {
        // A given token goes in the query string; a null token sends none.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path
                + (token == null ? "" : "?token=" + token)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            // The body is a JSON-RPC 2.0 envelope with a fixed id of 1. params is inserted as raw
            // JSON text, so the caller must pass a valid JSON value.
            out.write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"params\":" + params + "}").getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an HTTP error status, so a failed call ends the test with an
        // IOException.
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the result member is returned; a reply without one yields null.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("result");
    }

    /** Waits until the DB thread has run everything queued so far. */
    protected static void dbIdle() throws Exception {
        // The posted task runs behind everything already queued on the DB thread's handler, so
        // when it counts down, earlier tasks are done.
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) DbOpHandlerThread.getInstance().getHandler()).post(done::countDown);
        // Waits at most 10 s and then returns whether or not the latch was counted down.
        done.await(10, TimeUnit.SECONDS);
    }

    /** waitFor that also lets the screens' delayed posts (doPullRefreshing's 50 ms) come due. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Advances the main looper's clock by 100 ms each round, so posts delayed by up to
            // that long become due; a plain idle() runs only what is due already.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Runs the main looper until the condition holds (Volley replies arrive on it), at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, not the looper's clock, so the 10 s limit holds even though idle() does
        // not advance simulated time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Sleeps so that background threads can make progress between rounds.
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
