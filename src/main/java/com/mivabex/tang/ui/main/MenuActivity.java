/*
 * Shows the current account in a side menu and opens other screens from it. onCreate inflates the
 * layout and binds the views in initView, then registers updateReceiver for "account_update"
 * broadcasts. Each broadcast reloads the head image and name from AccountManager. onDestroy
 * unregisters the receiver, so the two calls bracket the activity's life. Taps on the head and on
 * the menu rows share one onClick, which chooses the screen to open by view id.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.notification.NotificaitonCentreActivity;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.address.AddressListActivity;
import com.mivabex.tang.ui.address.EditSenderAddressActivity;
import com.mivabex.tang.ui.profile.ProfileActivity;
import com.mivabex.tang.ui.receiptlist.ReceiptListActivity;
import com.mivabex.tang.ui.setting.SettingActivity;
import com.mivabex.tang.view.CircleImageView;

/**
 * Side menu screen. It shows the account's head image, name and phone, and opens the profile,
 * receipt list, sender address, receiver address list, notification centre and settings screens.
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener {
    private View backView, receiptListLayout, senderLayout,
            receiverLayout, settingLayout, notificationLayout;
    private CircleImageView headView;
    private TextView name, phone;

    /**
     * Each broadcast reads the account again and redraws the head image and name, so changes made
     * on other screens appear while this menu stays open.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initHead();
            initName();
        }
    };

    /**
     * With no account the name text is left as it was, whether that is the layout text or an
     * earlier name.
     */
    private void initName() {
        AccountModel model = AccountManager.getInstance().getAccount();
        if (model != null) {
            name.setText(model.getName());
        }
    }

    public static void show(Context context) {
        Intent i = new Intent(context, MenuActivity.class);
        // A non-Activity context, such as an application context, has no task to join, so
        // startActivity needs FLAG_ACTIVITY_NEW_TASK there. From an Activity the menu opens in the
        // caller's task.
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_layout);
        initView();
        // Registered only after initView, so a broadcast always finds headView and name already
        // bound.
        registerReceiver(updateReceiver, new IntentFilter("account_update"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the destroyed activity would stay
        // registered with the context.
        unregisterReceiver(updateReceiver);
    }

    private void initView() {
        backView = findViewById(R.id.title_left_button);
        headView = (CircleImageView) findViewById(R.id.profile_head);
        headView.setOnClickListener(this);
        name = (TextView) findViewById(R.id.profile_name);
        phone = (TextView) findViewById(R.id.profile_phone);
        // With no account, the head, name and phone keep what the layout shows, and no image URL
        // is set here.
        AccountModel model = AccountManager.getInstance().getAccount();
        if (model != null) {
            initHead();
            name.setText(model.getName());
            phone.setText(model.getPhone());
        }
        // The back button only closes this screen and does not go through the shared onClick.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        receiptListLayout = findViewById(R.id.receipt_list_layout);
        senderLayout = findViewById(R.id.sender_layout);
        receiverLayout = findViewById(R.id.receiver_layout);
        settingLayout = findViewById(R.id.setting_layout);
        notificationLayout = findViewById(R.id.notification);
        // All five rows, like the head, use this activity's onClick and are told apart there by
        // view id.
        receiptListLayout.setOnClickListener(this);
        senderLayout.setOnClickListener(this);
        receiverLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
    }

    /**
     * The default head image is passed in both branches. With no account the URL is null, so an
     * earlier account's picture is not requested again.
     */
    private void initHead() {
        AccountModel model = AccountManager.getInstance().getAccount();
        if (model != null) {
            headView.setUrl(model.getHeadUrl(), AppEnv.DEFAULT_HEAD_USER);
        } else {
            headView.setUrl(null, AppEnv.DEFAULT_HEAD_USER);
        }

    }

    @Override
    public void onClick(View view) {
        // Each case id must match a view registered in initView. Any other id falls through the
        // switch and nothing happens.
        switch (view.getId()) {
            case R.id.profile_head:
                ProfileActivity.show(this);
                break;
            case R.id.receipt_list_layout:
                ReceiptListActivity.show(this);
                break;
            case R.id.sender_layout:
                EditSenderAddressActivity.show(this);
                break;
            case R.id.receiver_layout:
                // Opens the address list in its FROM_SETTING mode, with 0 as the third argument.
                AddressListActivity.show(this,
                        AddressListActivity.FROM_SETTING,
                        0);
                break;
            case R.id.setting_layout:
                SettingActivity.show(this);
                break;
            case R.id.notification:
                NotificaitonCentreActivity.show(this);
                break;
        }
    }
}
