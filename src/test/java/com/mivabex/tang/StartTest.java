/*
 * Walks the start-up path end to end. It checks the audio directory and the host that start-up
 * set, then runs the splash until it finishes and hands over to the desktop. The desktop's tiles
 * are driven with raw touch events to check which screen each one opens. The test ends with the
 * back key, which must show a toast on the first press and finish the desktop only on the second.
 */
package com.mivabex.tang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.ui.login.SplashActivity;
import com.mivabex.tang.ui.main.DesktopActivity;
import com.mivabex.tang.ui.main.DesktopView;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.ui.query.QueryActivity;

import common.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The app starts, the splash goes on to the desktop, whose back key asks once. */
public class StartTest extends AppTestBase {

    @Test
    public void appStartsAndSplashReachesDesktopWhoseBackAsksOnceThenExits() throws Exception {
        // AppEnv.ADUIO_PATH must exist as a directory before any screen is built.
        assertTrue(new File(AppEnv.ADUIO_PATH).isDirectory());
        // Confirms that the shared setup pointed the app at the server.
        assertEquals(server.getBaseUrl(), BaseRequest.HOST);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        // After one simulated second the splash has finished and left its next intent behind.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DesktopActivity.class.getName(), next.getComponent().getClassName());

        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class, next).setup().get();
        View query = desktop.findViewById(DesktopView.ITEM_ID_QUERY);
        assertEquals(((View) query.getParent()).getWidth() / 2 - AppUtils.dip2px(60) / 2, query.getRight()); // centred from the first layout
        // Each getNextStartedActivity call takes the intent off the queue, so the following checks
        // see only the next tile's launch.
        tap(query);
        assertEquals(QueryActivity.class.getName(),
                shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
        tap(desktop.findViewById(DesktopView.ITEM_ID_SEND));
        assertEquals(MainActivity.class.getName(),
                shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
        View send = desktop.findViewById(DesktopView.ITEM_ID_SEND); // pressed, dragged off and let go: nothing opens
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event lands 20 px beyond the tile's right edge, outside its bounds, so the tile
        // must not treat it as a tap.
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, send.getWidth() + 20, 1, 0));
        // Null means no activity was started since the previous intent was taken.
        assertNull(shadowOf(desktop).getNextStartedActivity());

        // onKeyDown is called directly rather than dispatched, so only the desktop's own key
        // handling is exercised.
        desktop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first press only shows this toast and keeps the desktop open.
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(desktop.isFinishing());
        // The second press finishes the desktop.
        desktop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(desktop.isFinishing());
    }

    /** The tiles answer touches, not clicks (DesktopItemView). */
    private static void tap(View tile) {
        // Both events are at (1, 1), inside the tile, with zero timestamps, so the tile sees a
        // press and a release in place.
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
