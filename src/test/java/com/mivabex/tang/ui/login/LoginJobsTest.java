/*
 * Drives the login, registration and password-reset screens under Robolectric against the `server`
 * from AccountTestBase. Each test seeds a user, or reads back the SMS code the server issued, then
 * types into the fields and clicks. It then checks the toasts, the next started activity and the
 * account the DAO stored. `dbIdle` precedes every read of the stored account.
 */
package com.mivabex.tang.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.AccountTestBase;
import com.mivabex.tang.db.dao.AccountDaoHelper;
import com.mivabex.tang.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Password login, register with an SMS code, reset a forgotten password. */
public class LoginJobsTest extends AccountTestBase {

    @Test
    public void loginWithPassword() throws Exception {
        String phone = newPhone();
        // Seeds the server with this phone and PASSWORD, so the later login with PASSWORD has a
        // user to match.
        server.addUser(phone, PASSWORD);
        // FROM_HAVE_BACK is passed as EXTRA_FROM. After a successful login the test expects
        // MainActivity to start and this screen to be finishing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_FROM, LoginActivity.FROM_HAVE_BACK)).setup().get();
        View loginBt = login.findViewById(R.id.login_bt);
        // With both fields empty the button starts disabled. It turns enabled once phone and
        // password hold text, even when the password is too short to be accepted.
        assertFalse(loginBt.isEnabled());
        type(login.getWindow().getDecorView(), R.id.edit_phone, phone);
        type(login.getWindow().getDecorView(), R.id.edit_password, "12345");
        assertTrue(loginBt.isEnabled());
        // The five-character password passes the enable check but is refused on click with a
        // toast. The length rule is applied at submit, not by the button state.
        loginBt.performClick();
        assertEquals("密码至少为6位", toast());

        type(login.getWindow().getDecorView(), R.id.edit_password, PASSWORD);
        ((EditText) login.findViewById(R.id.edit_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertTrue(login.isFinishing());
        dbIdle();
        // `querry` is the DAO read as named. The stored row must carry the typed phone and the
        // same non-empty token that AccountManager holds in memory.
        AccountModel stored = AccountDaoHelper.getInstance().querry();
        assertEquals(phone, stored.getPhone());
        assertEquals(AccountManager.getInstance().getToken(), stored.getToken());
        assertFalse(stored.getToken().isEmpty());
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        String phone = newPhone();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View root = register.getWindow().getDecorView();
        type(root, R.id.edit_phone, phone);
        // Asking for a code: after the success toast the phone field is disabled, so the number
        // the code went to can't change before registering.
        register.findViewById(R.id.code_get_bt).performClick();
        waitForToast("验证成功，请注意查收验证码");
        assertFalse(register.findViewById(R.id.edit_phone).isEnabled());
        // The server records the code it sent for this phone. Reading it here replaces reading the
        // SMS.
        String code = server.lastSmsCode(phone);
        assertNotNull(code);

        // Only the first three characters of the code, which registration refuses with a
        // code-length toast while the password is already valid.
        type(root, R.id.edit_code, code.substring(0, 3));
        type(root, R.id.edit_password, PASSWORD);
        register.findViewById(R.id.register_bt).performClick();
        assertEquals("验证码长度不正确", toast());

        type(root, R.id.edit_code, code);
        register.findViewById(R.id.register_bt).performClick();
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        // Both the start of MainActivity and the success toast must follow a full-length code.
        assertEquals("注册成功", toast());
        dbIdle();
        AccountModel stored = AccountDaoHelper.getInstance().querry();
        assertEquals(phone, stored.getPhone());
        assertEquals(stored.getToken(), AccountManager.getInstance().getToken());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String phone = newPhone();
        // An existing user with an old password. The reset is proven at the end by a login with
        // the new one.
        server.addUser(phone, "oldpass1");
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        View root = forget.getWindow().getDecorView();
        // With the phone empty, the send button on the phone panel starts disabled.
        assertFalse(forget.findViewById(R.id.phone_send).isEnabled());
        type(root, R.id.phone_layout_phone, phone);
        forget.findViewById(R.id.phone_send).performClick();
        waitForToast("验证成功，请注意查收验证码");
        assertEquals(View.VISIBLE, forget.findViewById(R.id.code_layout).getVisibility());
        forget.onBackPressed(); // back to the phone panel, and on to the code panel again
        assertEquals(View.VISIBLE, forget.findViewById(R.id.phone_layout).getVisibility());
        // Back on the code panel only returns to the phone panel; the activity itself stays open.
        assertFalse(forget.isFinishing());
        forget.findViewById(R.id.phone_send).performClick();
        // A second send must show the code panel again. waitFor polls because the reply arrives
        // after the click.
        waitFor(() -> forget.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);

        type(root, R.id.code_layout_code, server.lastSmsCode(phone));
        // "new1" has four characters and is refused with the same length toast as the login screen
        // uses.
        type(root, R.id.password_layout_password, "new1");
        forget.findViewById(R.id.code_send).performClick();
        assertEquals("密码至少为6位", toast());

        type(root, R.id.password_layout_password, "newpass1");
        forget.findViewById(R.id.code_send).performClick();
        waitForToast("修改密码成功");
        assertTrue(forget.isFinishing());
        // `login` comes from the base class. A non-empty token shows the server accepted the new
        // password, not the old one.
        assertFalse(login(phone, "newpass1").getToken().isEmpty());

        server.noResultPath = "/customer/mine/find_pwd"; // a reply with no result takes the spinner away too
        // A second screen runs the same flow while the server answers the reset path with no
        // result. The only requirement is that the loading dialog stops showing.
        ForgetPasswordActivity again = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(again.getWindow().getDecorView(), R.id.phone_layout_phone, phone);
        again.findViewById(R.id.phone_send).performClick();
        waitFor(() -> again.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);
        type(again.getWindow().getDecorView(), R.id.code_layout_code, server.lastSmsCode(phone));
        type(again.getWindow().getDecorView(), R.id.password_layout_password, "newpass2");
        again.findViewById(R.id.code_send).performClick();
        // The latest dialog is the one the reset request opened; the wait ends once it is hidden.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
