/*
 * Answers whether the device's active network is connected, asking the ConnectivityManager reached
 * through MainApplication.getContext().
 */
package common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivabex.tang.MainApplication;

/**
 * 网络状态
 */
public class NetUtil {

	/**
	 * True when a network is connected.
	 */
	public static boolean isNetWorkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
