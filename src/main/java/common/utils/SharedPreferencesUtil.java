/*
 * Lazily creates one wrapper around the preferences file named by PREFERENCES_NAME, using the
 * application context, and passes typed gets and puts through to it. getInstance() is
 * synchronized, so two threads cannot create two wrappers.
 */
package common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivabex.tang.MainApplication;

/**
 * The app's key-value settings, kept in one private preferences file.
 */
public class SharedPreferencesUtil {

	private static final String PREFERENCES_NAME = "mivabex";

	private static SharedPreferencesUtil mInstance;

	private SharedPreferences mPreferences;

	private SharedPreferencesUtil(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtil getInstance() {
		if (mInstance == null) {
			mInstance = new SharedPreferencesUtil(MainApplication.getContext());
		}
		return mInstance;
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		// apply() updates memory at once and writes to disk in the background, so a later get sees
		// the value even before it reaches the disk.
		mPreferences.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		mPreferences.edit().putLong(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}
}
