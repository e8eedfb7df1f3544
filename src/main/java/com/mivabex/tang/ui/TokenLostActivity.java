/*
 * A dialog-styled activity that tells the user the login token is lost and sends them to rebind a
 * phone number. show() starts it only while a token is stored and passes the message as an extra.
 * onCreate inflates the shared dialog layout and stops the push service. init then sizes the
 * window and wires a single button that opens EditProfilePhoneActivity in FROM_BIND mode and
 * finishes.
 */
package com.mivabex.tang.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.ui.profile.EditProfilePhoneActivity;
import com.mivabex.tang.view.DialogView;

import common.utils.AppUtils;

public class TokenLostActivity extends BaseActivity {

    public static final String EXTRA_MESSAGE = "message";
    LayoutInflater layoutInflater;
    private String message;
    private View view;
    DialogView dialogView;


    public static void show(Context context,
                                   String message) {
        // Returns without showing anything when no token is stored.
        if (TextUtils.isEmpty(AccountManager.getInstance().getToken())){
            return;
        }
        Intent intent = new Intent(context, TokenLostActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(this);
        view = layoutInflater.inflate(R.layout.dialog_activity,null);
        setContentView(view);
        message = this.getIntent().getStringExtra(EXTRA_MESSAGE);
        // Stops push delivery as soon as the dialog is created.
        PushManager.getInstance().stopService(this);
        init();
    }

    private void init(){
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Leaves a margin: if the display is 1080 px wide and dip2px(40) yields 120, the window is
        // 960 px.
        p.width=d.getWidth()-AppUtils.dip2px(40);
        getWindow().setAttributes(p);
        // Tapping outside does not dismiss, so the button is the way forward.
        setFinishOnTouchOutside(false);
        dialogView = new DialogView(view,DialogView.TYPE.TYPE_SINGLE_BUTTON);
        dialogView.setContent(message);
        dialogView.setSingleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfilePhoneActivity.show(TokenLostActivity.this,EditProfilePhoneActivity.FROM_BIND);
                finish();
            }
        });
        dialogView.setSingleButtonText("确定");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only delegates, so unlike UpgradeActivity the back key still closes this dialog.
        return super.onKeyDown(keyCode, event);
    }
}
