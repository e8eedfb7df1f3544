/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig: keeps the channel the app reports under
 * (MobclickAgent's log lines name it).
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	/**
	 * The channel stays null until setChannel is called, so MobclickAgent's log lines show "null"
	 * until then; the Umeng SDK instead falls back to the UMENG_CHANNEL meta-data in the manifest.
	 */
	private static String channel;

	public static void setChannel(String channel) {
		AnalyticsConfig.channel = channel;
	}

	static String getChannel() {
		return channel;
	}
}
