/*
 * A dialog-styled activity that offers an app upgrade from a download URL. show() passes the url,
 * description and type as extras, adding FLAG_ACTIVITY_NEW_TASK for non-Activity contexts. When
 * type is exactly OPTIONAL, init builds a two-button dialog. "Upgrade now" starts the download
 * through MainApplication.registerDownloadReceiver and closes, or toasts when there is no network.
 * "Not now" just closes. Any other type, including REQUIRED or a missing extra, builds a single
 * button that starts the download but keeps the dialog open. Outside taps and the back key are
 * both blocked, so no upgrade dialog can be dismissed that way.
 */
package com.mivabex.tang.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.view.DialogView;

import common.utils.AppUtils;
import common.utils.NetUtil;
import common.utils.ToastUtil;

public class UpgradeActivity extends BaseActivity {

    public static final String EXTRA_DESCRIPTION = "description";

    public static final String EXTRA_TYPE = "type";

    public static final String EXTRA_URL = "url";

    /**
     * Value of EXTRA_TYPE that allows declining.
     */
    public static final int OPTIONAL=1;

    /**
     * Not tested directly: every type other than OPTIONAL takes the single-button path.
     */
    public static final int REQUIRED=2;

    LayoutInflater layoutInflater;
    private String url, description;
    private int type;
    private View view;
    DialogView dialogView;


    public static void show(Context context,
                            String url, String description, int type) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(this);
        view = layoutInflater.inflate(R.layout.dialog_activity,null);
        setContentView(view);
        url = this.getIntent().getStringExtra(EXTRA_URL);
        description = this.getIntent().getStringExtra(EXTRA_DESCRIPTION);
        // A missing type reads as -1, which is handled like REQUIRED.
        type = this.getIntent().getIntExtra(EXTRA_TYPE,-1);
        init();
    }

    private void init(){
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Window width is display width minus the pixel value of 40 dp, as in TokenLostActivity.
        p.width=d.getWidth()-AppUtils.dip2px(40);
        getWindow().setAttributes(p);
        setFinishOnTouchOutside(false);
        if(type==OPTIONAL){
            dialogView = new DialogView(view,DialogView.TYPE.TYPE_TWO_BUTTON);
            dialogView.setContent(description);
            dialogView.setTwoButtonText("立即升级","暂不升级");
            dialogView.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without network the dialog stays open and a toast asks the user to check
                    // network settings.
                    if(NetUtil.isNetWorkAvailable()){
                        MainApplication.getContext().registerDownloadReceiver(url);
                        finish();
                    }else{
                        ToastUtil.showToast("清检查网络设置",Toast.LENGTH_SHORT);
                    }
                }
            });
            dialogView.setCancleListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }else{
            // The forced-upgrade path offers no way to decline.
            dialogView = new DialogView(view,DialogView.TYPE.TYPE_SINGLE_BUTTON);
            dialogView.setContent(description);
            dialogView.setSingleListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells the user to watch the notification bar for progress. The activity is
                    // not finished, so the dialog remains after the tap.
                    ToastUtil.showToast("请到通知栏查看更新进度",Toast.LENGTH_SHORT);
                    MainApplication.getContext().registerDownloadReceiver(url);
                }
            });
            dialogView.setSingleButtonText("立即升级");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed for every type, so it never closes this dialog.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
