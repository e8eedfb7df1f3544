/*
 * Shows the splash layout and, within onCreate, starts the app's shared managers: it reads the
 * account, loads city data on a background thread when the province list is still null, and
 * creates the unread-message manager. It posts a one-second delayed runnable on the application
 * handler that opens DesktopActivity and closes the splash. onDestroy removes that runnable, so
 * closing the splash early cancels the jump.
 */
package com.mivabex.tang.ui.login;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.CityManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.ui.main.DesktopActivity;

public class SplashActivity extends BaseActivity {
    /**
     * Loaded in onCreate and played by tryLayoutIn on the try layout.
     */
    Animation animation;
    View tryLayout;
    Button tryBt,registerBt,loginBt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_layout);
        tryLayout = findViewById(R.id.try_layout);
        tryBt = (Button) findViewById(R.id.try_bt);
        registerBt = (Button) findViewById(R.id.register_bt);
        loginBt = (Button) findViewById(R.id.login_bt);

        //动画加载
        animation = AnimationUtils.loadAnimation(this, R.anim.try_layout_in);
        AccountManager.getInstance().getAccount();
        AccountManager.getInstance().getAccount();
         //城市数据未加载时，在后台线程加载
         if (CityManager.getInstance().getProvinceList()==null) {
             // Loading runs off the main thread so the splash can still draw and post its timed
             // jump.
             new Thread(new Runnable() {
                @Override
                public void run() {
                        CityManager.getInstance().loadCitys();
                    }
                }).start();
            }
        // Called only to create the singleton early; the returned instance is discarded.
        UnreadMessageManager.getInstance();
        // After 1 s the splash jumps to DesktopActivity, unless it was closed before.
        MainApplication.mHandler.postDelayed(jumpToMainActivity, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed within the second opens no desktop.
        MainApplication.mHandler.removeCallbacks(jumpToMainActivity);
    }

    Runnable tryLayoutIn = new Runnable() {
        @Override
        public void run() {
            tryLayout.setVisibility(View.VISIBLE);
            tryLayout.startAnimation(animation);
        }
    };

    /**
     * Opens DesktopActivity rather than any class named in the runnable's name.
     */
    Runnable jumpToMainActivity = new Runnable() {
        @Override
        public void run() {
            DesktopActivity.show(SplashActivity.this);
            // Finishing removes the splash from the back stack, so Back from the desktop does not
            // return here.
            SplashActivity.this.finish();
        }
    };

    Runnable jumpToLoginActivity = new Runnable() {
        @Override
        public void run() {
            LoginActivity.show(SplashActivity.this,LoginActivity.FROM_NO_BACK);
            SplashActivity.this.finish();
        }
    };
}
