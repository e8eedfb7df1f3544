/*
 * Drives the settings area through Robolectric against the test server from AppTestBase. It covers
 * the settings, about and feedback screens, the version check and the upgrade download. Each test
 * sets the server's answers with setLatestVersion, setRequiredVersion and noResultPath, and the
 * @After method returns it to having no newer version. Screens are followed with next, which takes
 * the intent an activity started and builds the target from it. Replies come asynchronously, so
 * waitFor runs before any toast, dialog or started activity is checked.
 */
package com.mivabex.tang.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.ui.UpgradeActivity;
import com.mivabex.tang.ui.main.DesktopActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Settings, the check for update and upgrade, and feedback, against the stand-in server. */
public class SettingJobsTest extends AppTestBase {

    /**
     * Runs after every test, so a newer or required version set by one test does not make the next
     * test's checks find an upgrade.
     */
    @After
    public void upToDate() {
        server.setLatestVersion(0, "");
        server.setRequiredVersion(0);
        MainApplication.apkDownloadCompleteReceiver = null; // it belongs to this test's application
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so successive calls walk through the
     * started screens in order. Building the target from that intent passes on its extras, such as
     * the upgrade type. If nothing was started the intent is null, and the test fails at
     * getComponent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Desktop title → settings with the version; about shows name and version; feedback opens. */
    @Test
    public void settings() throws Exception {
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        desktop.findViewById(R.id.title_right_button).performClick();
        SettingActivity setting = next(desktop, SettingActivity.class);
        assertEquals("V1.0", ((TextView) setting.findViewById(R.id.version_text)).getText().toString());

        setting.findViewById(R.id.about_layout).performClick();
        AboutActivity about = next(setting, AboutActivity.class);
        // About joins the app name and the same version text with a space.
        assertEquals(setting.getString(R.string.app_name) + " V1.0",
                ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        setting.findViewById(R.id.feedback_layout).performClick();
        next(setting, FeedbackActivity.class);

        // The left title button closes the settings screen.
        setting.findViewById(R.id.title_left_button).performClick();
        assertTrue(setting.isFinishing());
    }

    /**
     * The desktop's own check finds an optional upgrade; without a network the upgrade only
     * toasts; with one it goes to DownloadManager, and on completion the saved file is opened for install.
     */
    @Test
    public void checkForUpdateAndUpgrade() throws Exception {
        // Version code 2 named 2.0 is newer than the V1.0 shown in settings, so the desktop's own
        // check at start prompts an optional upgrade.
        server.setLatestVersion(2, "2.0");
        final DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        // The check's reply arrives later, so the test waits for it; peek leaves the intent queued
        // for next to take.
        waitFor(() -> shadowOf(desktop).peekNextStartedActivity() != null);
        final UpgradeActivity upgrade = next(desktop, UpgradeActivity.class);
        assertEquals("新版本V2.0已发布，建议立即升级",
                ((TextView) upgrade.findViewById(R.id.content)).getText().toString());

        // The active network is kept so it can be put back, then cleared, which the upgrade button
        // reads as having no network.
        ConnectivityManager cm = (ConnectivityManager) upgrade.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        upgrade.findViewById(R.id.button_ok).performClick();
        assertEquals("清检查网络设置", ShadowToast.getTextOfLatestToast());
        // Without a network the prompt stays open for another try.
        assertFalse(upgrade.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        upgrade.findViewById(R.id.button_ok).performClick();
        assertTrue(upgrade.isFinishing());
        assertEquals("请到通知栏查看更新进度", ShadowToast.getTextOfLatestToast());
        // The download the app queued is the last request in the DownloadManager shadow, and its
        // URI is the package's address on the server.
        ShadowDownloadManager dm = shadowOf((DownloadManager) upgrade.getSystemService(Context.DOWNLOAD_SERVICE));
        Uri url = shadowOf(dm.getRequest(dm.getRequestCount() - 1)).getUri();
        // The saved file is named by the decimal hashCode of the URL string, which is the name the
        // install intent is expected to point at below.
        String key = String.valueOf(url.toString().hashCode());

        // The system's download: the server's package saved into Downloads under its key.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), key);
        apk.getParentFile().mkdirs();
        // ShadowDownloadManager only records requests, so the package is fetched from the server
        // here and copied into place.
        try (InputStream in = new URL(url.toString()).openStream(); FileOutputStream out = new FileOutputStream(apk)) {
            in.transferTo(out);
        }
        MainApplication app = MainApplication.getContext();
        // The completion broadcast, sent without a download id, is enough for the app's receiver
        // to start the install.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The static receiver field is cleared once the install has started.
        assertNull(MainApplication.apkDownloadCompleteReceiver);
    }

    /** Send stays off until both fields hold more than blanks; then the server gets it. */
    @Test
    public void feedback() throws Exception {
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("快递员很准时");
        ((EditText) feedback.findViewById(R.id.contact_text)).setText("   ");
        // A contact of only spaces counts as empty, so Send stays off even though the feedback has
        // text.
        assertFalse(feedback.findViewById(R.id.title_right_button).isEnabled());

        ((EditText) feedback.findViewById(R.id.contact_text)).setText(" 13800138000 ");
        // Spaces around the number do not matter: it is enough text to enable Send.
        assertTrue(feedback.findViewById(R.id.title_right_button).isEnabled());
        feedback.findViewById(R.id.title_right_button).performClick();
        // Sending is asynchronous, and the screen finishes when the reply comes.
        waitFor(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.feedback().contains("快递员很准时 | 13800138000"));

        server.noResultPath = "/customer/mine/feedback"; // a reply with no result takes the spinner away too
        final FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.feedback_text)).setText("再提一条");
        ((EditText) again.findViewById(R.id.contact_text)).setText("13800138000");
        again.findViewById(R.id.title_right_button).performClick();
        // The progress dialog shows while the request runs, and it must also close on a reply
        // without a result.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The version check's types from the settings row: 1 toasts that the app is up to date, 2 opens
     * the optional dialog, any other the required one, whose upgrade keeps it open and Back can't close.
     */
    @Test
    public void versionCheckTypes() throws Exception {
        final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With the @After defaults the server has no newer version. A progress dialog shows, then
        // the up-to-date toast replaces it and no screen opens.
        setting.findViewById(R.id.version_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "现在已是最新的版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(setting).getNextStartedActivity());

        server.setLatestVersion(2, "2.0");
        setting.findViewById(R.id.version_layout).performClick();
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        UpgradeActivity optional = next(setting, UpgradeActivity.class);
        // The upgrade type travels in the EXTRA_TYPE extra, which next passes on to the activity
        // it builds.
        assertEquals(UpgradeActivity.OPTIONAL, optional.getIntent().getIntExtra(UpgradeActivity.EXTRA_TYPE, 0));
        // An optional upgrade shows two buttons, and cancel simply closes it.
        assertTrue(optional.findViewById(R.id.two_button_layout).isShown());
        optional.findViewById(R.id.button_cancel).performClick();
        assertTrue(optional.isFinishing());

        // Requiring version 2 turns the same check into a required upgrade with a single button.
        server.setRequiredVersion(2);
        setting.findViewById(R.id.version_layout).performClick();
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        UpgradeActivity required = next(setting, UpgradeActivity.class);
        assertEquals(UpgradeActivity.REQUIRED, required.getIntent().getIntExtra(UpgradeActivity.EXTRA_TYPE, 0));
        assertFalse(required.findViewById(R.id.two_button_layout).isShown());
        required.findViewById(R.id.sinle_button).performClick();
        // The single button queues exactly one download.
        assertEquals(1, shadowOf((DownloadManager) required.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // onKeyDown returns true for Back, so the key is consumed and the required prompt stays
        // open.
        assertTrue(required.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(required.isFinishing());
    }
}
