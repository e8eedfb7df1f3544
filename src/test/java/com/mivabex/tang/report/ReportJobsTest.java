/*
 * Checks three things. ReportManager counts behaviour codes per day in the database and sends them
 * to the server when the app returns to the foreground more than twelve hours after the last
 * report, but only while someone is signed in. Counts made before the stored ones finish loading
 * are added to today's row. Desktop tiles log their analytics events with the app's channel. The
 * tests change ReportManager's private loadSuccess and reportTime through reflection to control
 * timing, and they read reports from the shared test server relative to how many it already holds.
 */
package com.mivabex.tang.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.db.dao.BehaviorDaoHelper;
import com.mivabex.tang.db.table.Behavior;
import com.mivabex.tang.notification.NotificaitonCentreActivity;
import com.mivabex.tang.receiver.CustomerTestBase;
import com.mivabex.tang.ui.main.DesktopActivity;
import com.mivabex.tang.ui.main.DesktopView;
import com.mivabex.tang.ui.main.MainActivity;

import common.utils.AppUtils;
import common.utils.SharedPreferencesUtil;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Behaviour counts reported to the server, and the analytics events. */
public class ReportJobsTest extends CustomerTestBase {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    /** The stored count of a behaviour today (0 when none). */
    private static int stored(String code) {
        // Stored codes are keyed "<day start>_<code>", so only today's row for this code matches.
        String key = AppUtils.getDayStart(System.currentTimeMillis()) + "_" + code;
        for (Behavior b : BehaviorDaoHelper.getInstance().queryAll()) {
            if (b.code.equals(key)) {
                return b.count;
            }
        }
        return 0;
    }

    private static List<String> behaviourReports() {
        // Only behaviour reports, with the "behavior: " prefix removed so that the JSON is left.
        List<String> out = new ArrayList<String>();
        for (String r : server.reports()) {
            if (r.startsWith("behavior: ")) {
                out.add(r.substring("behavior: ".length()));
            }
        }
        return out;
    }

    /** The app comes back to the foreground on this screen (MainActivity.onStop had cleared the flag). */
    private static void comeBack(ActivityController<?> screen) {
        // Pausing and then clearing the active flag makes the next resume count as a return to the
        // foreground.
        screen.pause();
        AppEnv.setActive(false);
        screen.resume();
    }

    // Screens and the app's use are counted per day; a use twelve hours after the last report
    // sends the counts, which then start again; before that, or signed out, nothing is sent.
    @Test
    public void countAndReportBehaviour() throws Exception {
        final ReportManager manager = ReportManager.getInstance();
        // Until the stored counts are loaded, new counts and reports are not yet written through
        // to the database.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(manager, "loadSuccess"));
        // The server is shared across tests, so reports already present are the baseline for the
        // counts below.
        final int reports = behaviourReports().size();
        long before = System.currentTimeMillis();
        String today = AppUtils.getDayStart(before) + "_";
        // Thirteen hours since the last report is past twelve, so the next return sends a report.
        ReflectionHelpers.setField(manager, "reportTime", before - 13 * HOUR);
        ActivityController<NotificaitonCentreActivity> screen = Robolectric.buildActivity(NotificaitonCentreActivity.class).setup();
        comeBack(screen);
        waitFor(() -> behaviourReports().size() == reports + 1);
        // The report includes today's count for the notification centre screen built above.
        assertTrue(behaviourReports().get(reports).contains("{\"code\":\"" + today + ReportCode.MENU_NOTIFICATION_CENTRY_ACTIVITY + "\",\"count\":"));
        // After a report is sent the stored counts are deleted, so counting starts again.
        waitFor(() -> BehaviorDaoHelper.getInstance().queryAll().isEmpty());
        // The new report time is saved to preferences and is never earlier than the start of the
        // test.
        assertTrue(SharedPreferencesUtil.getInstance().getLong("report_time", -1) >= before);

        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
        // The report just sent reset reportTime, so this return is only counted: USE becomes 1.
        comeBack(map); // back on the map; not due yet
        waitFor(() -> stored(ReportCode.USE) == 1);
        // The map screen is fully closed, so that only the centre screen comes back below.
        map.pause().stop().destroy();
        // Due again, but signed out, so this return is only counted: USE becomes 2.
        ReflectionHelpers.setField(manager, "reportTime", before - 13 * HOUR);
        AccountManager.getInstance().reset(null);
        comeBack(screen); // signed out
        waitFor(() -> stored(ReportCode.USE) == 2);
        AccountManager.getInstance().reset(new AccountModel(token, phone, phone, ""));
        comeBack(screen);
        // Signed in and due: the third return sends one report.
        waitFor(() -> behaviourReports().size() == reports + 2);
        // The report holds only USE for today, with count 3 (the two returns counted earlier plus
        // this one).
        assertEquals("[{\"code\":\"" + today + ReportCode.USE + "\",\"count\":3}]", behaviourReports().get(reports + 1));
    }

    // The counters are kept per day: a code counted before the stored counts are loaded is added to
    // today's stored count, and yesterday's count of it stays apart.
    @Test
    public void countersPerDay() throws Exception {
        // Starts with no stored counts, so the only rows are the two inserted below.
        BehaviorDaoHelper.getInstance().deleteAll();
        long today = AppUtils.getDayStart(System.currentTimeMillis());
        // Two rows for the same code, yesterday and today, each with count 4.
        for (long day : new long[] {today - 24 * HOUR, today}) {
            Behavior b = new Behavior();
            b.code = day + "_" + ReportCode.QUERY_INPUT;
            b.count = 4;
            BehaviorDaoHelper.getInstance().insert(b);
        }
        final ReportManager manager = new ReportManager(); // as at the app's start: loading
        // Counted while the stored counts are still loading.
        manager.addBehavior(ReportCode.QUERY_INPUT);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(manager, "loadSuccess"));
        manager.addBehavior(ReportCode.QUERY_INPUT);
        // 4 stored plus one count before loading and one after gives 6 for today.
        waitFor(() -> stored(ReportCode.QUERY_INPUT) == 6);
        List<Behavior> rows = BehaviorDaoHelper.getInstance().queryAll();
        assertEquals(2, rows.size());
        for (Behavior b : rows) {
            // Yesterday's row keeps its 4 and was not merged into today's.
            assertEquals(b.code.startsWith(String.valueOf(today)) ? 6 : 4, b.count);
        }
    }

    // The desktop's tiles send their analytics events under the app's channel.
    @Test
    public void analyticsEvents() throws Exception {
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        View tiles = desktop.findViewById(R.id.desktop_view);
        // Clears earlier logs so that only the tiles' events are read.
        ShadowLog.clear();
        for (int tile : new int[] {DesktopView.ITEM_ID_QUERY, DesktopView.ITEM_ID_SEND, DesktopView.ITEM_ID_MORE}) {
            View v = tiles.findViewById(tile); // a tile answers touches, not clicks
            // obtain takes downTime, eventTime, action, x, y and metaState. A down and then an up
            // at (1,1) make one tap.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        List<String> events = new ArrayList<String>();
        // The analytics events are read back from log entries under this tag, in the order they
        // were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            events.add(item.msg);
        }
        String channel = desktop.getString(R.string.from_id);
        // Query, send and more, in tap order. The more tile logs desktop_other.
        assertEquals(List.of("event desktop_query (channel " + channel + ")", "event desktop_send (channel " + channel + ")",
                "event desktop_other (channel " + channel + ")"), events);
        assertEquals(channel, AppEnv.getFromId()); // also the X-FROM header of every request
    }
}
