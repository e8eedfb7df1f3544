/*
 * Shared stateless helpers: network error toasts, foreground and connectivity checks, unit and
 * date conversion, EditText and soft keyboard handling, phone and city code parsing, NumberPicker
 * styling and a fuzzy text match. Helpers that need a Context take it from
 * MainApplication.getContext(), and the keyboard helpers use MainApplication.mInputMethodManager.
 * Both must be set up by the application before these helpers are called. The statics gson and
 * SCREEN_WIDTH are computed once, when the class loads.
 */
package common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivabex.tang.MainApplication;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 通用工具方法
 */
public class AppUtils {

	/**
	 * Only fields marked @Expose are read and written; null fields are left out of the JSON.
	 */
	public static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/**
	 * Screen width in pixels, taken from the system display metrics.
	 */
	public static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;

	/** 手机号：1开头的11位数字 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

	/** 固定电话：区号(0开头3-4位，可带"-")加7-8位号码，或不带区号的7-8位号码 */
	private static final Pattern FIXED_PHONE_PATTERN = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}$");

	/** NumberPicker 的文字大小(sp) */
	private static final float NUMBER_PICKER_TEXT_SIZE = 14;

	/**
	 * Toasts the cause of a failed request that is not an API error: a timeout, a missing or
	 * broken connection, or a reply the server could not serve.
	 */
	public static void checkHttpResponseNetworkError(VolleyError error) {
		// Any VolleyError that is neither a timeout nor a network error, such as a ServerError or
		// a ParseError, ends in the last branch.
		if (error instanceof TimeoutError) {
			ToastUtil.showToast("网络连接超时，请稍后重试", Toast.LENGTH_SHORT);
		} else if (error instanceof NetworkError) {
			// NoConnectionError is a NetworkError too.
			ToastUtil.showToast("网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
		} else {
			ToastUtil.showToast("服务器繁忙，请稍后重试", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * True when this app's process is the foreground process.
	 */
	public static boolean isAppOnForeground() {
		Context context = MainApplication.getContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null list counts as not being in the foreground.
		if (appProcesses == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The process is matched by its name against the package name, so a process of this
			// app that has another name is not counted.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * dp to px, rounded: 40dp at density 3 gives 120.
	 */
	public static int dip2px(float dpValue) {
		return dip2px(MainApplication.getContext(), dpValue);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest integer: 10.5dp at
		// density 1 gives 11.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Midnight (local time) of the day that holds the given time, in milliseconds.
	 */
	public static long getDayStart(long time) {
		// Uses the device's default time zone, so the same instant can map to a different midnight
		// in another zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * The text of the field without leading and trailing whitespace.
	 */
	public static String getEdiTextWithTrim(EditText editText) {
		return editText.getText().toString().trim();
	}

	/**
	 * True when the field holds more than whitespace.
	 */
	public static boolean isEditTextNotNull(EditText editText) {
		return !TextUtils.isEmpty(getEdiTextWithTrim(editText));
	}

	public static void hideSoftInput(EditText editText) {
		MainApplication.mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showSoftInput(EditText editText) {
		editText.requestFocus();
		MainApplication.mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 光标移到文字末尾
	 */
	public static void setEditLastPosition(EditText editText) {
		// Setting the selection to the length puts the cursor after the last char; on empty text
		// that is 0.
		editText.setSelection(editText.getText().length());
	}

	/**
	 * Moves the cursor behind the text just set, so typing continues at its end.
	 */
	public static void updateEditSelection(EditText editText) {
		Editable text = editText.getText();
		Selection.setSelection(text, text.length());
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isMobileNumber(String phone) {
		// matches() needs the whole text to fit the pattern, so spaces or a +86 prefix fail;
		// getPhone strips those first.
		return phone != null && MOBILE_PATTERN.matcher(phone).matches();
	}

	/**
	 * A mobile number, or a fixed-line number such as "0755-12345678", "01012345678" or
	 * "12345678".
	 */
	public static boolean isPhoneNumber(String phone) {
		return isMobileNumber(phone) || (phone != null && FIXED_PHONE_PATTERN.matcher(phone).matches());
	}

	/**
	 * A contact's number reduced to its digits, with a leading 86/0086 country code removed from a
	 * mobile number: "+86 138-0013-8000" gives "13800138000". A number without digits gives "".
	 */
	public static String getPhone(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		String phone = sb.toString();
		// 0086 is checked before 86. The prefix is dropped only when an 11-digit mobile number
		// remains, so "86123456" keeps all its digits.
		if (phone.startsWith("0086") && isMobileNumber(phone.substring(4))) {
			phone = phone.substring(4);
		} else if (phone.startsWith("86") && isMobileNumber(phone.substring(2))) {
			phone = phone.substring(2);
		}
		return phone;
	}

	/**
	 * The last part of a picked city code "province-city-area": "1-2-3" gives 3. Text that is not
	 * a number gives 0.
	 */
	public static int getLastCityCode(String cityCode) {
		if (TextUtils.isEmpty(cityCode)) {
			return 0;
		}
		// split drops trailing empty parts, so "1-2-" gives 2. "-" gives an empty array, and the
		// index error it causes is turned into 0 below.
		String[] codes = cityCode.split("-");
		try {
			return Integer.parseInt(codes[codes.length - 1].trim());
		} catch (NumberFormatException e) {
			return 0;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	public static String getMacAddress() {
		WifiManager wm = (WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	/**
	 * Sets the text size of the picker's input field and of the wheel it draws to
	 * NUMBER_PICKER_TEXT_SIZE sp, so long names fit.
	 */
	public static void resetNumberPickerTextSize(NumberPicker numberPicker) {
		// sp is converted with the picker's display metrics, so the user's font scale applies:
		// 14sp at a scaled density of 3 gives 42px.
		float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NUMBER_PICKER_TEXT_SIZE,
				numberPicker.getResources().getDisplayMetrics());
		int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++) {
			if (numberPicker.getChildAt(i) instanceof EditText) {
				((EditText) numberPicker.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
			}
		}
		try {
			// mSelectorWheelPaint is a private framework field. If it cannot be found or read, the
			// error is only printed and the input field keeps its new size.
			Field field = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
			field.setAccessible(true);
			((Paint) field.get(numberPicker)).setTextSize(textSizePx);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Redraws so the wheel uses the new paint size.
		numberPicker.invalidate();
	}

	/**
	 * How well two texts match: the length of their longest common substring. "科技园南区1栋" and
	 * "科技园" give 3; an empty or null text gives 0.
	 */
	public static int StringMatch(String str1, String str2) {
		if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2)) {
			return 0;
		}
		int max = 0;
		// Longest common substring over two rows: cur[j] is the length of the common run ending at
		// str1[i-1] and str2[j-1], built from prev[j-1] of the row before. Index 0 is never
		// written and stays 0 as the border.
		int[] prev = new int[str2.length() + 1];
		int[] cur = new int[str2.length() + 1];
		for (int i = 1; i <= str1.length(); i++) {
			for (int j = 1; j <= str2.length(); j++) {
				if (str1.charAt(i - 1) == str2.charAt(j - 1)) {
					cur[j] = prev[j - 1] + 1;
					if (cur[j] > max) {
						max = cur[j];
					}
				} else {
					cur[j] = 0;
				}
			}
			// Swapping reuses the two arrays; every cur[j] from 1 up is rewritten in the next row,
			// so no stale value is read.
			int[] temp = prev;
			prev = cur;
			cur = temp;
		}
		return max;
	}
}
