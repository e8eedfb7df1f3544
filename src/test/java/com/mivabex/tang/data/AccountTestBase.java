/*
 * Shared setup for the account tests. Before each test it logs out, then drains database work and
 * the main looper, so every test starts with no account and no pending broadcasts. signIn
 * registers a user on the test server, logs in through HttpRequestSender, and copies the reply
 * into AccountManager and the Account row. The other helpers type into fields, tap the title's
 * right button, and idle until a toast or a started activity appears.
 */
package com.mivabex.tang.data;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.R;
import com.mivabex.tang.db.dao.AccountDaoHelper;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.LoginRequest;
import com.mivabex.tang.net.api.LoginResponse;
import com.mivabex.tang.view.CustomTitleLayout;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * For the account jobs: each test starts logged out, with fresh phone numbers that the shared
 * server has not seen. signIn logs a new user in as LoginActivity does.
 */
public abstract class AccountTestBase extends AppTestBase {
    /**
     * The password signIn registers and logs in with for every user.
     */
    public static final String PASSWORD = "secret1";
    /**
     * Seeded from the clock so that numbers differ between runs. The modulo keeps the offset below
     * 90,000,000, so numbers stay within 14700000000..14789999999. Example: nanoTime/1000 =
     * 123456789012 gives 123456789012 % 90000000 = 66789012, so the first number is 14766789012.
     */
    private static long nextPhone = 14700000000L + (System.nanoTime() / 1000) % 90000000L;

    @Before
    public void startLoggedOut() throws Exception {
        // Ends any session left by an earlier test. dbIdle lets the logout's database work finish,
        // and the looper idle delivers its broadcasts before a test registers receivers.
        AccountManager.getInstance().logout(null);
        dbIdle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static String newPhone() {
        // Post-increment, so each call within one run returns the next number.
        return String.valueOf(nextPhone++);
    }

    /** A user registered on the server with PASSWORD, logged in here: memory and the Account row. */
    protected static AccountModel signIn(String phone) throws Exception {
        // The server must know the user before login can succeed.
        server.addUser(phone, PASSWORD);
        AccountModel model = login(phone, PASSWORD);
        // Both steps are needed: reset sets the in-memory account, and insert creates the row that
        // AccountManager's updates later change.
        AccountManager.getInstance().reset(model);
        AccountDaoHelper.getInstance().insert(model);
        return model;
    }

    /** Logs in on the server only, as another device would (the older token is revoked). */
    protected static AccountModel login(String phone, String password) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable. The error
        // listener turns any error reply into an AssertionError.
        final LoginResponse[] reply = new LoginResponse[1];
        LoginRequest request = new LoginRequest(r -> reply[0] = r, e -> { throw new AssertionError(e); },
                new TypeToken<ApiResponse<LoginResponse>>() {}.getType());
        request.phone = phone;
        request.password = password;
        HttpRequestSender.getInstance().send(request);
        // Idles until the success listener has stored the reply.
        waitFor(() -> reply[0] != null);
        // Token, name and head image URL come from the reply. The phone is the one passed in.
        return new AccountModel(reply[0].token, reply[0].name, phone, reply[0].head_img_url);
    }

    /**
     * Replaces the text of the EditText with this id under root.
     */
    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps the right button of the screen's title (save, submit). */
    protected static void clickTitleRight(Activity activity) {
        ((CustomTitleLayout) activity.findViewById(R.id.title)).getRightView().performClick();
    }

    protected static String toast() {
        // Latest toast text shown through Robolectric's shadow.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles until a toast shows this text. */
    protected static void waitForToast(final String text) throws Exception {
        // The text is compared with equals, so a toast with different text keeps the wait going.
        waitFor(() -> text.equals(toast()));
    }

    /** Idles until an activity is started, and returns its intent. */
    protected static Intent waitForStart() throws Exception {
        // Holds the intent the callable found, so that it can be returned after waitFor ends.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the intent must be kept
                // here; a later call would return the following one.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // waitFor only returns once the callable gives true, so this holds unless the wait failed.
        assertNotNull(next[0]);
        return next[0];
    }
}
