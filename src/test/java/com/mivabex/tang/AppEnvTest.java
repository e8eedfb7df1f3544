/*
 * Tests AppEnv's start-up rules: which host BaseRequest.HOST ends on for the marker files under
 * AppEnv.HOST_PATH, and how the audio bubble length depends on seconds. The host test writes
 * marker files, then deletes them one at a time and calls initHost after each deletion. The
 * cleanup removes what the test wrote and repeats the shared setup, so the next test points at the
 * server again.
 */
package com.mivabex.tang;

import static org.junit.Assert.assertEquals;

import com.mivabex.tang.net.BaseRequest;

import common.utils.FileUtils;

import org.junit.After;
import org.junit.Test;

import java.io.File;

/** The rules the start rests on: the host the files choose, and the audio bubble's bounds. */
public class AppEnvTest extends AppTestBase {

    @After
    public void restoreHost() throws Exception {
        // custom.txt and debug.txt are rewritten by pointAppAtServer, so only these three need
        // deleting.
        for (String name : new String[] {"test.txt", "dev.txt", "ibbt.txt"}) {
            new File(AppEnv.HOST_PATH, name).delete();
        }
        pointAppAtServer();
    }

    @Test
    public void initHostTakesCustomThenTestThenDevThenIbbtAndNothingWithoutDebug() throws Exception {
        File host = new File(AppEnv.HOST_PATH);
        for (String name : new String[] {"test.txt", "dev.txt", "ibbt.txt"}) {
            FileUtils.writeUtf8(new File(host, name), "");
        }
        // custom.txt from the shared setup is still present and wins over the other three.
        AppEnv.initHost();
        assertEquals(server.getBaseUrl(), BaseRequest.HOST);
        // Each deletion removes the winning file, so the next-ranked one must take over.
        new File(host, "custom.txt").delete();
        AppEnv.initHost();
        assertEquals(AppEnv.TEST_HOST, BaseRequest.HOST);
        new File(host, "test.txt").delete();
        AppEnv.initHost();
        assertEquals(AppEnv.DEV_HOST, BaseRequest.HOST);
        new File(host, "dev.txt").delete();
        AppEnv.initHost();
        assertEquals(AppEnv.IBBT_HOST, BaseRequest.HOST);

        // without debug.txt the files are not read
        new File(host, "debug.txt").delete();
        AppEnv.DEBUG = false;
        // This sentinel value can only survive if initHost leaves BaseRequest.HOST untouched.
        BaseRequest.HOST = "unchanged";
        AppEnv.initHost();
        assertEquals("unchanged", BaseRequest.HOST);
    }

    @Test
    public void audioBubbleGrowsFromSmallToMaxWithinOneToSixtySeconds() {
        // Each boundary is checked on both sides: 0 and 1 give the small length, 30 and 31 the
        // middle length, and 60 and 600 the maximum, so lengths above 60 are capped.
        assertEquals(AppEnv.SMALL_AUDIO_BUBBLE_LENGTH, AppEnv.getAudioBubbleLength(0));
        assertEquals(AppEnv.SMALL_AUDIO_BUBBLE_LENGTH, AppEnv.getAudioBubbleLength(1));
        assertEquals(AppEnv.MID_AUDIO_BUBBLE_LENGTH, AppEnv.getAudioBubbleLength(30));
        assertEquals(AppEnv.MID_AUDIO_BUBBLE_LENGTH, AppEnv.getAudioBubbleLength(31));
        assertEquals(AppEnv.MAX_AUDIO_BUBBLE_LENGTH, AppEnv.getAudioBubbleLength(60));
        assertEquals(AppEnv.MAX_AUDIO_BUBBLE_LENGTH, AppEnv.getAudioBubbleLength(600));
    }
}
