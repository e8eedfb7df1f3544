/*
 * Shared fixtures for the send and address tests. fresh() runs before each test: it logs out,
 * waits for database work, clears addresses and receipts, drops the static fix and drains the main
 * looper. Maps built through map() are recorded so the @After hook can pause them. clockAt changes
 * the default time zone, and the same hook restores the zone captured in ZONE. bind() chains the
 * form helpers with a wait for the server's SMS code and for a token, and most order tests call it
 * first.
 */
package com.mivabex.tang.ui.send;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.view.CustomTitleLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Steps the send and address tests share: a location fix, a clean start (before each test: logged
 * out, no addresses or receipts, no fix), forms, dialogs and the sender bind.
 */
public abstract class SendTestBase extends AppTestBase {
    /**
     * Captured when the class is initialized, before any clockAt call can change the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * One list per test instance, so it starts empty for every test.
     */
    private final List<ActivityController<MainActivity>> maps = new ArrayList<ActivityController<MainActivity>>();

    /** A GPS fix (GPS is enabled by default on Robolectric) near the server's couriers, or GPS and network off. */
    protected static void fix(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is always off, so only GPS can supply a fix. With on false, no
        // provider is enabled and the last location is null.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(30.2741);
        l.setLongitude(120.1551);
        // The fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, on ? l : null);
    }

    @Before
    public void fresh() throws Exception {
        // dbIdle runs before the deletes, so pending database work can't add rows after they are
        // cleared.
        AccountManager.getInstance().logout(null);
        dbIdle();
        AddressDaoHelper.getInstance().deleteAll(0);
        ReceiptDaoHelper.getInstance().deleteAll();
        // AppEnv.latLng is static and outlives a test, so it is reset here. Otherwise a later test
        // would start with a fix it never asked for.
        AppEnv.latLng = null;
        // Runs anything the logout posted to the main thread before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map screen; paused after the test, which stops its courier refresh timer. */
    protected MainActivity map() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        maps.add(c);
        return c.get();
    }

    /** The map screen takes the framework's fix and leaves it in AppEnv.latLng. */
    protected MainActivity located() throws Exception {
        fix(true);
        MainActivity main = map();
        // Waits until the map has copied the framework's fix into AppEnv.
        waitFor(() -> AppEnv.latLng != null);
        return main;
    }

    /** The local clock (default time zone) set so that it now reads hour:minute. */
    protected static void clockAt(int hour, int minute) throws InterruptedException {
        // If the current second is past 55, sleep into the next minute. This leaves the screen
        // time to read the clock before the minute changes.
        if (System.currentTimeMillis() / 1000 % 60 > 55) {
            Thread.sleep(6000); // not across a minute before the screen reads the clock
        }
        // Takes the minutes to add to the UTC minute of the day to read hour:minute, kept in
        // 0..1439. Example: at UTC 01:00 (minute 60), a target of 9:30 (570) gives 510, which
        // makes "GMT+08:30".
        long off = ((hour * 60 + minute - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440) % 1440;
        // Folds the offset into -720..720. For example, 1380 becomes -60, which gives "GMT-01:00".
        off = off > 720 ? off - 1440 : off;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    @After
    public void restoreZoneAndPauseMaps() {
        TimeZone.setDefault(ZONE);
        for (ActivityController<MainActivity> c : maps) {
            // Pausing each map stops its courier refresh timer after the test.
            c.pause();
        }
    }

    /** A JSON-RPC call to the server with the app's token, as the app makes it; the result. */
    protected static JsonObject rpc(String path, String params) throws Exception {
        // Uses the token currently held by AccountManager, so this call only acts as the user
        // after bind or login.
        return rpc(path, AccountManager.getInstance().getToken(), params);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static CustomTitleLayout title(Activity a) {
        return (CustomTitleLayout) a.findViewById(R.id.title);
    }

    /** Hands the form a city as PickCityActivity returns it (request 5). */
    protected static void pickCity(Activity form, String code, String name) {
        // Needs a city_pick click first. The form must have started its picker for a result with
        // request code 5.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(5, pick.requestCode);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("city_code", code).putExtra("city_name", name));
    }

    /** Clicks a button of the latest CustomAlertDialog (button_ok / button_cancel). */
    protected static void answer(int buttonId) {
        // Takes the newest dialog. If none was shown, the next line throws.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(buttonId).performClick();
    }

    /** Fills the address form with a Hangzhou address and confirms "确定添加?" (AddAndEditAddressActivity). */
    protected static void submitAddress(Activity f, String phone) {
        type(f, R.id.edit_name, "李四");
        type(f, R.id.edit_phone, phone);
        type(f, R.id.edit_address, "天目山路2号");
        f.findViewById(R.id.city_pick).performClick();
        pickCity(f, "33-3301-330106", "浙江省 杭州市 西湖区");
        // The right title button asks to confirm the add, and the dialog's OK button confirms it.
        title(f).getRightView().performClick();
        answer(R.id.button_ok);
    }

    /** Binds phone as sender in Hangzhou through AddSenderAddressActivity; returns the screen. */
    protected static AddSenderAddressActivity bind(String phone) throws Exception {
        final AddSenderAddressActivity a = Robolectric.buildActivity(AddSenderAddressActivity.class).setup().get();
        type(a, R.id.edit_name, "张三");
        type(a, R.id.edit_phone, phone);
        type(a, R.id.edit_address, "文三路1号");
        a.findViewById(R.id.city_pick).performClick();
        pickCity(a, "33-3301-330106", "浙江省 杭州市 西湖区");
        // Requests a code, waits until the server has recorded one for this phone, then types that
        // code.
        a.findViewById(R.id.code_get_bt).performClick();
        waitFor(() -> server.lastSmsCode(phone) != null);
        type(a, R.id.edit_code, server.lastSmsCode(phone));
        title(a).getRightView().performClick();
        // The bind counts as done once AccountManager holds a non-empty token.
        waitFor(() -> !AccountManager.getInstance().getToken().isEmpty());
        return a;
    }
}
