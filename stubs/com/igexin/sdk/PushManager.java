/*
 * Stand-in for the GeTui push SDK's PushManager: there is no push service, so it only keeps whether
 * push is turned on. Pushes reach com.mivabex.tang.receiver.PushReceiver as the broadcast it is
 * registered for.
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {

	private static final String TAG = "PushManager";

	private static PushManager mInstance = new PushManager();

	private boolean pushTurnedOn = false;

	private PushManager() {
	}

	public static PushManager getInstance() {
		return mInstance;
	}

	public synchronized void initialize(Context context) {
		pushTurnedOn = true;
		Log.d(TAG, "push turned on");
	}

	public synchronized void stopService(Context context) {
		pushTurnedOn = false;
		Log.d(TAG, "push turned off");
	}

	public synchronized boolean isPushTurnedOn(Context context) {
		return pushTurnedOn;
	}
}
