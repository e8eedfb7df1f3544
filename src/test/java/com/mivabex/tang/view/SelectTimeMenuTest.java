/*
 * Checks which delivery slots SelectTimeMenu enables at a given time and what its callback
 * receives. shownAt sets the clock with clockAt and opens the menu. It then reads the six slot
 * buttons, in SLOTS order, into a string with 1 for enabled and 0 for disabled; open returns only
 * that string. Finally the test picks a slot and checks the callback's start and end.
 */
package com.mivabex.tang.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.mivabex.tang.R;
import com.mivabex.tang.ui.send.SendTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelectTimeMenuTest extends SendTestBase {

    /**
     * The order matters: the nth character of each expected string belongs to the nth slot here.
     */
    private static final int[] SLOTS = {R.id.s_8_10, R.id.s_10_12, R.id.s_12_14, R.id.s_14_16, R.id.s_16_18, R.id.s_18_20};
    /**
     * Filled by the menu's callback, it keeps the last pick across menus.
     */
    private final int[] picked = new int[2];

    /** The open slots ("1" each) the menu shows at this local time, 8:00 first. */
    private View shownAt(Activity a, int hour, int minute, StringBuilder open) throws Exception {
        clockAt(hour, minute);
        new SelectTimeMenu(a, (start, end, msg) -> {
            picked[0] = start;
            picked[1] = end;
        }).show();
        // The menu shows as a popup window, so its views are found through the latest popup rather
        // than the activity.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int id : SLOTS) {
            open.append(menu.findViewById(id).isEnabled() ? 1 : 0);
        }
        return menu;
    }

    private String open(Activity a, int hour, int minute) throws Exception {
        StringBuilder open = new StringBuilder();
        shownAt(a, hour, minute, open);
        return open.toString();
    }

    @Test
    public void aSlotClosesAnHourAfterItStartsTheLastOneAt1930() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("111111", open(a, 7, 0));
        assertEquals("111111", open(a, 9, 0));
        // 9:01 is past 8:00 plus an hour, so the 8-10 slot has closed. At 15:30 the slots starting
        // at 8, 10, 12 and 14 are closed, while 16 and 18 stay open.
        assertEquals("011111", open(a, 9, 1));
        assertEquals("000011", open(a, 15, 30));
        assertEquals("000001", open(a, 19, 30));
        assertEquals("000000", open(a, 19, 31));

        shownAt(a, 13, 0, new StringBuilder()).findViewById(R.id.s_14_16).performClick();
        // 14 * 3600 is 50400 seconds.
        assertEquals(14 * 3600, picked[0]); // seconds from midnight
        assertEquals(16 * 3600, picked[1]);
    }
}
