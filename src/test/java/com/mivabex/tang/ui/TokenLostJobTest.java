/*
 * Checks the token-lost path end to end under Robolectric. While logged out, a token-lost signal
 * starts no screen; after the same phone logs in again, a profile save made with the old session
 * must start the token-lost dialog, which turns push off and whose single button opens phone
 * rebinding and closes the dialog.
 */
package com.mivabex.tang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountTestBase;
import com.mivabex.tang.ui.profile.EditProfileNameActivity;
import com.mivabex.tang.ui.profile.EditProfilePhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A call with a lost token opens the token-lost dialog, which leads to the SMS login. */
public class TokenLostJobTest extends AccountTestBase {

    @Test
    public void lostTokenLeadsToSmsLogin() throws Exception {
        // logged out, a lost token shows nothing
        TokenLostActivity.show(RuntimeEnvironment.getApplication(), "x");
        // With no account signed in, show must start nothing, so the next started activity is
        // null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String phone = newPhone();
        signIn(phone);
        // The second login leaves the session made by signIn behind, so the next request sent here
        // carries an outdated token.
        login(phone, PASSWORD); // another device logs in: this one's token is revoked
        // Push is turned on first so the later assertion can see that the dialog turned it off.
        PushManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        EditProfileNameActivity edit = Robolectric.buildActivity(EditProfileNameActivity.class).setup().get();
        type(edit.getWindow().getDecorView(), R.id.profile_name, "小唐");
        clickTitleRight(edit);
        // The dialog is started by the reply to the save, so its intent is awaited instead of read
        // at once.
        Intent lost = waitForStart();
        assertEquals(TokenLostActivity.class.getName(), lost.getComponent().getClassName());

        // Built from the very intent that was started, so whatever extras it carries reach the
        // dialog.
        TokenLostActivity dialog = Robolectric.buildActivity(TokenLostActivity.class, lost).setup().get();
        assertFalse(PushManager.getInstance().isPushTurnedOn(dialog));
        assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("重新验证手机号"));
        dialog.findViewById(R.id.sinle_button).performClick();
        Intent next = waitForStart();
        assertEquals(EditProfilePhoneActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes this fail when the extra is missing altogether.
        assertEquals(EditProfilePhoneActivity.FROM_BIND, next.getIntExtra(EditProfilePhoneActivity.EXTRA_FROM, 0));
        assertTrue(dialog.isFinishing());
    }
}
