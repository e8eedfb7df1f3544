/*
 * Drives the profile screens end to end through Robolectric against the base class's server:
 * viewing the profile, SMS login from it, head-image change, name change and password change. Each
 * test signs in with a new phone from newPhone, builds the screen directly or follows the intent
 * reported by waitForStart, types into fields and clicks the title's right button. Results are
 * checked on three levels: the toast, the AccountManager singleton, and the stored row read
 * through AccountDaoHelper, with dbIdle run first. The MediaStand provider stands in for the media
 * store so gallery picks resolve to a chosen path.
 */
package com.mivabex.tang.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.AccountTestBase;
import com.mivabex.tang.db.dao.AccountDaoHelper;
import com.mivabex.tang.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** SMS login, the profile, its head image, name and password. */
public class ProfileJobsTest extends AccountTestBase {

    /**
     * Asserts that the intent targets the expected class before building it, so a flow that
     * started the wrong screen fails here and not later inside setup.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Every id read this way must belong to a TextView in the activity, or the cast fails.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The profile shows the account; logged out, it gives way to the SMS login. */
    @Test
    public void viewProfile() throws Exception {
        // With no account signed in, the profile finishes at once and starts the phone screen,
        // which the next two lines check.
        ProfileActivity none = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(EditProfilePhoneActivity.class.getName(), waitForStart().getComponent().getClassName());

        // Signing in fresh means both the account label and the name show the phone, as no name
        // has been set yet.
        String phone = newPhone();
        signIn(phone);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(phone, text(profile, R.id.profile_account));
        assertEquals(phone, text(profile, R.id.profile_name));
        AccountManager.getInstance().updateName("小唐");
        // Runs the tasks queued on the main looper so the profile's label has taken the new name
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("小唐", text(profile, R.id.profile_name));
    }

    /** From the profile's phone row, the SMS code logs in another phone. */
    @Test
    public void smsLoginFromProfile() throws Exception {
        signIn(newPhone());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.account_layout).performClick();
        EditProfilePhoneActivity bind = open(EditProfilePhoneActivity.class, waitForStart());
        String phone = newPhone();
        // Dropping the first digit leaves a number one digit short, which the code button turns
        // down with the format toast.
        type(bind.getWindow().getDecorView(), R.id.edit_phone, phone.substring(1));
        bind.findViewById(R.id.code_get_bt).performClick();
        assertEquals("手机号码格式不正确，请重新输入", toast());

        type(bind.getWindow().getDecorView(), R.id.edit_phone, phone);
        bind.findViewById(R.id.code_get_bt).performClick();
        waitForToast("验证码已发送，请注意查收");
        // The code is read back from the server for this phone, so the flow needs no real SMS.
        type(bind.getWindow().getDecorView(), R.id.edit_code, server.lastSmsCode(phone));
        clickTitleRight(bind);
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals("验证成功", toast());
        assertTrue(bind.isFinishing());
        assertEquals(phone, AccountManager.getInstance().getAccount().getPhone());
        assertEquals(phone, text(profile, R.id.profile_account));
        // Logging in through SMS also leaves push turned on for the app.
        assertTrue(PushManager.getInstance().isPushTurnedOn(bind));
        dbIdle();
        // The token held in memory and the stored token must match once the database work queued
        // by the login has run.
        assertEquals(AccountManager.getInstance().getToken(), AccountDaoHelper.getInstance().querry().getToken());
    }

    /** The device's media store: a gallery pick's file path, and the scan of a camera's file. */
    public static class MediaStand extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; a test sets it before the query
         * that reads it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and all filters: every query answers with one row whose DATA column
         * holds the current path, or null if none was set.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }
        /**
         * Every call is answered with an empty bundle, so callers get a non-null result.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A gallery pick that is no image is refused; a camera photo is cropped and uploaded. */
    @Test
    public void changeHeadImage() throws Exception {
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        signIn(newPhone());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.head_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(1).performClick(); // 选择图片
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The test never writes this path, so the chosen file does not exist and the crop screen
        // refuses the pick.
        MediaStand.path = "/sdcard/none.jpg";
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The pick is refused inside the crop screen itself: it opens, shows the invalid-photo
        // toast and finishes.
        EditHeadActivity bad = open(EditHeadActivity.class, waitForStart());
        assertEquals("选择照片无效，请重新选择", toast());
        assertTrue(bad.isFinishing());
        // A URI whose authority has no provider also makes the crop screen finish during setup.
        EditHeadActivity none = Robolectric.buildActivity(EditHeadActivity.class, new Intent()
                .putExtra(EditHeadActivity.EXTRA_URI, "content://none/images/7")).setup().get(); // no provider answers
        assertTrue(none.isFinishing());

        profile.findViewById(R.id.head_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // 拍照
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 800 by 600 RGB JPEG named head.jpg at the external storage root before the
        // camera result arrives, so this time the crop screen that opens stays and can save.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Environment.getExternalStorageDirectory(), "head.jpg"));
        // The camera result carries no data intent; the crop screen opened next is the one that
        // uploads.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        EditHeadActivity edit = open(EditHeadActivity.class, waitForStart());
        clickTitleRight(edit);
        waitForToast("修改成功");
        assertTrue(edit.isFinishing());
        // The new head URL begins with the server's base URL, so it came from the upload reply.
        assertTrue(AccountManager.getInstance().getAccount().getHeadUrl().startsWith(server.getBaseUrl()));

        // From here the upload path answers with no result; the spinner must still close.
        server.noResultPath = "/customer/mine/upload_head_img"; // a reply with no result takes the spinner away too
        // Reopens the crop screen with the same intent, so the same image is uploaded a second
        // time.
        clickTitleRight(open(EditHeadActivity.class, edit.getIntent()));
        // Polls until the latest dialog is hidden; a spinner left open would make this wait fail.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** An unchanged name sends nothing, a new one is saved. */
    @Test
    public void changeName() throws Exception {
        String phone = newPhone();
        signIn(phone);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.name_layout).performClick();
        // The same intent opens two name screens in turn, each starting from the current name.
        Intent intent = waitForStart();
        EditProfileNameActivity same = open(EditProfileNameActivity.class, intent);
        // Saving the unchanged name finishes the screen without a save toast.
        clickTitleRight(same);
        assertTrue(same.isFinishing());

        EditProfileNameActivity edit = open(EditProfileNameActivity.class, intent);
        type(edit.getWindow().getDecorView(), R.id.profile_name, " ");
        // A name of only a space disables the title's right button, so nothing can be sent.
        assertFalse(edit.findViewById(R.id.title).findViewById(R.id.title_right_button).isEnabled());
        type(edit.getWindow().getDecorView(), R.id.profile_name, "小唐");
        clickTitleRight(edit);
        waitForToast("保存成功");
        assertEquals("小唐", text(profile, R.id.profile_name));
        dbIdle();
        assertEquals("小唐", AccountDaoHelper.getInstance().querry().getName());
        // A fresh login with the same phone returns the new name, so the server kept it and not
        // only the device.
        assertEquals("小唐", login(phone, PASSWORD).getName());
    }

    /** The new password must differ and the old one be right; then the account logs out. */
    @Test
    public void changePassword() throws Exception {
        String phone = newPhone();
        signIn(phone);
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        type(edit.getWindow().getDecorView(), R.id.old_password, PASSWORD);
        type(edit.getWindow().getDecorView(), R.id.new_password, PASSWORD);
        // Equal old and new passwords are turned down at once with a toast, before any confirm
        // dialog.
        clickTitleRight(edit);
        assertEquals("新设置的密码不能与旧密码相同", toast());

        type(edit.getWindow().getDecorView(), R.id.old_password, "wrong12");
        type(edit.getWindow().getDecorView(), R.id.new_password, "newpass1");
        clickTitleRight(edit);
        // A valid change asks for confirmation; the wrong old password is reported by the server
        // after the OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitForToast("旧密码输入有误，请重新输入");

        type(edit.getWindow().getDecorView(), R.id.old_password, PASSWORD);
        clickTitleRight(edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitForToast("修改成功");
        // A successful change signs the account out: nothing is left in memory or in the stored
        // row.
        assertNull(AccountManager.getInstance().getAccount());
        assertNull(AccountDaoHelper.getInstance().querry());
        // The new password is the one that now logs in and yields a non-empty token.
        AccountModel again = login(phone, "newpass1");
        assertFalse(again.getToken().isEmpty());
    }
}
