/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: there is no analytics service, so events
 * are only written to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId + " (channel " + AnalyticsConfig.getChannel() + ")");
	}

	/**
	 * The SDK fetches its online parameters here; the stand-in has none to fetch.
	 */
	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig: no online parameters in the stand-in");
	}
}
