/*
 * Start screen of the app. It shows a logo title bar and a DesktopView of three tiles, sends tile
 * taps to the query or send screens, and asks the server for a version update as soon as it is
 * created. The update reply reaches dialogShow, which opens UpgradeActivity as optional or
 * required. Back is consumed, so a first press only shows a toast and a later press closes the
 * screen. onResume resizes the top banner from the screen width in a posted message.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.VersionUpdateRequest;
import com.mivabex.tang.net.api.VersionUpdateResponse;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.UpgradeActivity;
import com.mivabex.tang.ui.query.QueryActivity;
import com.mivabex.tang.ui.setting.SettingActivity;
import com.mivabex.tang.view.CustomTitleLayout;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import org.json.JSONObject;

/**
 * Tile clicks arrive in onClick because initTitle registers this activity as the DesktopView
 * listener.
 */
public class DesktopActivity extends BaseActivity implements OnClickListener{

	private DesktopView desktopView;
	private boolean isExit;
	private ImageView topImage;
	private ImageView queryView;
	private ImageView sendView;
	/**
	 * Set from the update reply in dialogShow and passed on to UpgradeActivity.
	 */
	private String downLoadUrl;
	
	public static void show(Context context){
		Intent intent = new Intent(context,DesktopActivity.class);
		// Starting an activity from a non-Activity context, such as the application, requires
		// NEW_TASK. Started from an Activity, the new screen joins the caller's task.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desktop_layout);
		// The request is asynchronous, so its listener may run after initView has set up the title
		// and tiles.
		doCheckUpdate();
		initView();
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.setChannel(getString(R.string.from_id));	
	}
	
	/**
	 * 获取设备的MAC地址和设备ID，以JSON字符串返回。
	 * @return JSON字符串，出错时为null
	 */
	public String getDeviceInfo(Context context) {
		// Stays null if any step throws, for example on a missing system service or permission, so
		// callers must check for null.
		String json = null;
		try {
			JSONObject info = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			info.put("mac", mac);
			// Fallback chain is the telephony id, then the Wi-Fi MAC, then the secure ANDROID_ID
			// setting. The "mac" key holds the MAC even when it is empty.
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			}
			info.put("device_id", device_id);
			json = info.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	private void initView(){
		initTitle();
		topImage = (ImageView)findViewById(R.id.top);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posted to MainApplication.mHandler, so the resize runs as a later message rather than
		// inside onResume itself.
		MainApplication.mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Keeps a 1080:731 width-to-height ratio. For example, a 720 px wide screen gives
				// 720*731/1080 = 487 after integer division.
				int h = AppEnv.SCREEN_W*731/1080;
				topImage.getLayoutParams().height = h;
				topImage.invalidate();
			}
		});
	}

	private void initTitle(){
		title = (CustomTitleLayout) findViewById(R.id.title);
		// The default middle content is cleared so that only the logo remains, at 100x30 dp and
		// centred.
		title.getMidLayout().removeAllViews();
		ImageView logo = new ImageView(this);
		// desktopView is looked up here, not in initView, because it receives its click listener
		// at the end of this method.
		desktopView = (DesktopView)findViewById(R.id.desktop_view);
		logo.setBackgroundResource(R.drawable.main_title_logo);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(AppUtils.dip2px(100), AppUtils.dip2px(30));
		param.gravity = Gravity.CENTER;
		title.getMidLayout().setGravity(Gravity.CENTER);
		title.getMidLayout().addView(logo, param);
		title.setRightClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				SettingActivity.show(DesktopActivity.this);
			}
		});
		desktopView.setOnclikListener(DesktopActivity.this);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Back is always consumed here, so the framework's default finish never runs for it.
		case KeyEvent.KEYCODE_BACK:
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void exit(){
		// isExit is set on the first press and nothing here clears it, so any later back press
		// finishes the activity.
		if(isExit){
			finish();
		}else{
			isExit = true;
			ToastUtil.showToast("请再按一次退出程序", Toast.LENGTH_SHORT);	
		}
	}
	
	@Override
	public void onClick(View v) {
		// The ids are the DesktopView ITEM_ID constants set on the inflated tiles. The "more" tile
		// only records an analytics event.
		switch(v.getId()){
		case DesktopView.ITEM_ID_QUERY:
			MobclickAgent.onEvent(this, "desktop_query");
			QueryActivity.show(this, null);
			break;
		case DesktopView.ITEM_ID_SEND:
			MobclickAgent.onEvent(this, "desktop_send");
			MainActivity.show(this);
			break;
		case DesktopView.ITEM_ID_MORE:
			MobclickAgent.onEvent(this, "desktop_other");
			break;
		}
	}

	private void doCheckUpdate() {
		// 检查版本更新
		Response.ErrorListener error = new Response.ErrorListener() {
			// Failures are dropped without feedback, and the desktop works the same with or
			// without a reply.
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		};

		Response.Listener<VersionUpdateResponse> listener = new Response.Listener<VersionUpdateResponse>() {			
			@Override
			public void onResponse(VersionUpdateResponse response) {
				if(response != null){
					// A reply of type 1 shows nothing; any other type goes on to dialogShow.
					if(response.upgrade_info.getType() !=1){
						dialogShow(response);
					}
				}
			}
		};

		// The TypeToken gives the request the full generic ApiResponse<VersionUpdateResponse> type
		// for parsing, which type erasure would otherwise lose.
		VersionUpdateRequest request = new VersionUpdateRequest(listener, error,
				 new TypeToken<ApiResponse<VersionUpdateResponse>>() {}.getType());
		HttpRequestSender.getInstance().send(request);
	
	}

	
	private void dialogShow(VersionUpdateResponse response){
		downLoadUrl=response.upgrade_info.getUrl();
		String description = response.upgrade_info.getDescription();
		// Type 2 opens an optional upgrade. Every other type that reaches this point (so anything
		// but 1) is treated as required.
		if(response.upgrade_info.getType() ==2) {
			UpgradeActivity.show(this, downLoadUrl, description, UpgradeActivity.OPTIONAL); 
		}else{
			UpgradeActivity.show(this, downLoadUrl, description, UpgradeActivity.REQUIRED); 
		}
	}
}
