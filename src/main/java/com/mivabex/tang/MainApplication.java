/*
 * Application subclass that, in onCreate, publishes process-wide objects through static fields and
 * getters: itself as the context, a layout inflater, the database helper, and the input and
 * notification managers. It then runs AppEnv.init, sets AppEnv's default avatars and initializes
 * ExpressCompanyManager. Assigning mContext first matters because AppEnv's static fields call
 * getContext() when AppEnv loads. It also starts APK downloads and keeps at most one completion
 * receiver registered at a time.
 */
package com.mivabex.tang;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import com.mivabex.tang.data.ExpressCompanyManager;
import com.mivabex.tang.db.DatabaseHelper;
import com.mivabex.tang.download.DownloadCompleteReceiver;
import com.mivabex.tang.download.DownloadTrigger;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 功能：Application类
 */
public class MainApplication extends Application {

	/**
	 * Null until onCreate runs, so getContext() returns null before then.
	 */
	private static MainApplication mContext = null;

	public static LayoutInflater mLayoutInflater;

	private static DatabaseHelper mDatabaseHelper;

	/**
	 * Created when the class initializes, so it binds to the Looper of that thread.
	 */
	public static Handler mHandler = new Handler();

	public static List<Activity> mActivityRecord = new ArrayList<Activity>();

	public static InputMethodManager mInputMethodManager;

	public static NotificationManager notificationManager;
	
	public static MainApplication getContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before AppEnv.init below, because AppEnv's static field initializers call
		// getContext().
		this.mContext = this;
		mLayoutInflater = LayoutInflater.from(this);
		mDatabaseHelper = new DatabaseHelper(this);
        // create or init database
        mDatabaseHelper.getWritableDatabase();
        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		AppEnv.init(this);// 初始化appenv 
		
        // 默认头像
        AppEnv.DEFAULT_HEAD_USER = getResources().getDrawable(R.drawable.default_head);
        AppEnv.DEFAULT_HEAD_COMPANY = getResources().getDrawable(R.drawable.default_head_company);
        AppEnv.DEFAULT_HEAD_POSTMAN = getResources().getDrawable(R.drawable.default_postman_head);
        
        ExpressCompanyManager.getInstance().init();
	
	}

	/**
	 * 打开StrictMode模式
	 */
	public void startStrickMode() {

		// Thread-policy violations are logged and shown as a dialog; VM-policy violations are only
		// logged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll().penaltyLog().penaltyDialog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll()
				.penaltyLog().build());

	}

	/**
	 * 从上下文获取数据库操作帮助类
	 */
    public static DatabaseHelper getDBHelper() {
    	return mDatabaseHelper;
    }

	//==========================apk下载===============================//
	public static DownloadCompleteReceiver apkDownloadCompleteReceiver;
	/**
	 * 注册apk 下载完成广播
	 */
	public void registerDownloadReceiver(String url){
		// Unregisters any earlier receiver first, so a repeated update leaves only one registered.
		// The download key is the URL's hashCode as a string, which may be negative, and the same
		// key is passed to the receiver so it can match the finished download.
		if(apkDownloadCompleteReceiver != null){
			this.unregisterReceiver(apkDownloadCompleteReceiver);
		}
		DownloadTrigger.download("棒棒糖最新版更新中...", null, url, String.valueOf(url.hashCode()));
		apkDownloadCompleteReceiver = new DownloadCompleteReceiver(this,String.valueOf(url.hashCode()));
		registerReceiver(apkDownloadCompleteReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void unRegisterDownloadReceiver(){
		if(apkDownloadCompleteReceiver != null){
			this.unregisterReceiver(apkDownloadCompleteReceiver);
			// Nulling the field makes a second call a no-op, since unregistering a receiver that
			// is not registered throws IllegalArgumentException.
			apkDownloadCompleteReceiver = null;
		}
	}
}
