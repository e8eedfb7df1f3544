/*
 * Base activity that ties each screen to a shared finish signal. onCreate registers a receiver for
 * ACTION_FINISH, and onDestroy unregisters it. Any sender of that action closes all live
 * BaseActivity screens. onResume marks the app active.
 */
package com.mivabex.tang.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.view.CustomTitleLayout;

/**
 * Base of the app's plain activities. Each subclass assigns title from R.id.title. Every
 * BaseActivity finishes on the "action_finish" broadcast, which sendFinishBroadCast sends (and
 * ReceiptListScreen sends before opening the login screen).
 */
public class BaseActivity extends Activity {

	public static final String ACTION_FINISH = "action_finish";

	protected CustomTitleLayout title;

	/**
	 * Receives the action from anywhere in the app through the context-wide registration. It just
	 * finishes the activity.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must stay paired with the unregister in onDestroy, which finish() leads to.
		registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The twin of MainActivity.onStop, which clears the flag when the app leaves the foreground.
		AppEnv.setActive(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	/**
	 * Finishes every open BaseActivity, this one included.
	 */
	public void sendFinishBroadCast() {
		sendBroadcast(new Intent(ACTION_FINISH));
	}
}
