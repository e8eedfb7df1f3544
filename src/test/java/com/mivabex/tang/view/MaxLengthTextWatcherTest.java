/*
 * Tests MaxLengthTextWatcher on an EditText. An edit that passes the limit is cut back by trimming
 * only the inserted part. The formatted limit toast shows, and each accepted text is reported to
 * the callback. A second case uses setWordToast and shows that an emoji counts once toward the
 * limit.
 */
package com.mivabex.tang.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.mivabex.tang.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** MaxLengthTextWatcher: input past the limit is cut from the new part, with the limit's toast. */
public class MaxLengthTextWatcherTest extends AppTestBase {

    @Test
    public void cutsTheNewPartAndToasts() {
        final List<String> changes = new ArrayList<String>();
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        // The watcher is not kept: building it attaches it to the field, and the callback records
        // every text it reports.
        new MaxLengthTextWatcher(4, edit, "最多%d位", v -> changes.add(v.getText().toString()));
        edit.setText("12");
        // Text within the limit raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        edit.getText().insert(1, "abc"); // 1abc2 is too long: only "ab" fits between 1 and 2
        assertEquals("1ab2", edit.getText().toString());
        assertEquals("最多4位", ShadowToast.getTextOfLatestToast());
        assertEquals("[12, 1ab2]", changes.toString()); // each text that fits is reported once

        // counted in words, an emoji is one word and is never cut in half
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        new MaxLengthTextWatcher(3, name, "最多%d个字", v -> { }).setWordToast();
        name.setText("唐😀");
        // 唐😀 already uses 2 of the 3 words, so only one of the two appended emoji fits. Counted in
        // UTF-16 chars, 唐😀😀 would be 5 long, past the limit of 3, so the count cannot be in chars.
        name.append("😀😀");
        assertEquals("唐😀😀", name.getText().toString());
        assertEquals("最多3个字", ShadowToast.getTextOfLatestToast());
    }
}
