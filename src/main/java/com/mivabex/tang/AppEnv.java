/*
 * Holds process-wide settings as static state: input length caps, screen size, audio bubble widths
 * derived from screen width, default drawables and the server host. init must run once at startup,
 * after MainApplication has set its context, because static fields such as HOST_PATH call
 * MainApplication.getContext() as soon as the class loads. init fills the screen and bubble fields
 * that getAudioBubbleLength depends on, then calls initHost to pick the host from marker files.
 * Several getters read a value from SharedPreferences, resources or system services on first use
 * and return the cached copy afterwards.
 */
package com.mivabex.tang;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.amap.api.maps2d.model.LatLng;
import com.mivabex.tang.data.DeviceInfoModel;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.FileUtils;
import common.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppEnv {
	public static final int NAME_LIMIT = 16;
	public static final int PHONE_LIMIT = 11;
	public static final int PHONE_LIMIT_20 = 13;
	public static final int MARK_LIMIT = 40;
	public static final int CODE_LIMIT = 4;
	public static final int ADDRESS_LIMIT = 80;
	public static final int ITEM_LIMIT = 20;
	public static final int PASSWOID_LIMIT = 20;
	public static final int MONTH_NUM = 10;
	public static final int MAIL_NUM = 20;
	/**
	 * Zero until init fills them from the display metrics.
	 */
	public static int SCREEN_W;
	public static int SCREEN_H;
	public static String ADUIO_PATH = Environment.getExternalStorageDirectory() + "/mivabex/person/audio";
	/**
	 * Directory of marker files that initHost checks to switch debug mode and host; evaluated at
	 * class load, so MainApplication must already hold its context.
	 */
	public static String HOST_PATH = MainApplication.getContext().getFilesDir() + "/host";
	/**
	 * Captures BaseRequest.HOST at class load; init rebuilds it after initHost may have replaced
	 * the host.
	 */
	public static String SF_HEAD_URL = BaseRequest.HOST + "/static/express_icon/sf.png";
	
	public static String DEV_HOST = "http://dev.app.example";
	public static String TEST_HOST = "http://test.app.example";
	public static String IBBT_HOST = "http://m.partner.example";
	/**
	 * Turned on by initHost when debug.txt exists; once true, the file is not checked again.
	 */
	public static boolean DEBUG = false;
	/**
	 * Pixel widths set by init; all zero before init, which makes getAudioBubbleLength return 0.
	 */
	public static int MAX_AUDIO_BUBBLE_LENGTH;
	public static int MID_AUDIO_BUBBLE_LENGTH;
	public static int SMALL_AUDIO_BUBBLE_LENGTH;

	/**
	 * Assigned by MainApplication.onCreate after AppEnv.init; null before that.
	 */
	public static Drawable DEFAULT_HEAD_USER;
	public static Drawable DEFAULT_HEAD_COMPANY;
	public static Drawable DEFAULT_HEAD_POSTMAN;
	public static LatLng latLng;

	public static int fuck = 10;
	private static boolean isActive = false; //应用是否激活
	/**
	 * Built once by getDeviceInfo and reused for the life of the process.
	 */
	private static DeviceInfoModel deviceInfo; // 设备信息

	public static void setActive(boolean is_active){
		// Reports USE only on an inactive-to-active transition, so repeated setActive(true) calls
		// log it once.
		if(!isActive && is_active){
			ReportManager.getInstance().addBehavior(ReportCode.USE);
		}
		isActive = is_active;
	}

	public static boolean getActive(){
		return isActive;
	}

	/**
	 * -1 means not yet loaded from preferences; a stored 0 means the hint should show, and 1 means
	 * it has been dismissed.
	 */
	private static int isShowChatHint = -1;// 是否显示聊天引导页

	public static boolean isShowChatHint(){
		if(isShowChatHint == -1){
			isShowChatHint = SharedPreferencesUtil.getInstance().getInt("chat_hint", 0);
		}

		return isShowChatHint == 0;
	}

	public static void setIsShowChatHint(){
		// Updates the cache and the stored value together, so later calls return false without
		// reading preferences.
		isShowChatHint = 1;
		SharedPreferencesUtil.getInstance().putInt("chat_hint", 1);
	}

	public static int order_id = -1;
	public static String fromId = null;

	public static String getVersionName() {
		PackageManager packageManager = MainApplication.getContext().getPackageManager();
		PackageInfo packInfo = null;
		// Stays empty if the package lookup throws.
		String version = "";
		try {
			packInfo = packageManager.getPackageInfo(MainApplication.getContext().getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public static int getVersionCode() {
		PackageManager packageManager = MainApplication.getContext().getPackageManager();
		PackageInfo packInfo = null;
		// Stays 0 if the package lookup throws.
		int version = 0;
		try {
			packInfo = packageManager.getPackageInfo(MainApplication.getContext().getPackageName(), 0);
			version = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static Bitmap icon; //通知栏显示图片

	private static int isMenuClicked = 0;

	public static boolean isMenuClicked(){

		// The preference is read again whenever the cached value is 0 or -1, so only a stored
		// value other than those two is kept for good; nothing in this class writes menu_clicked.
		if(isMenuClicked == 0 || isMenuClicked == -1){
			isMenuClicked = SharedPreferencesUtil.getInstance().getInt("menu_clicked", -1);
		}
		return isMenuClicked != -1 && isMenuClicked != 0;
	}

	public static void init(Context context) {
		File audio = new File(ADUIO_PATH);

		// A plain file at the audio path is deleted so that mkdirs can create the directory in its
		// place.
		if(!(audio.exists() && audio.isDirectory())){
			audio.delete();
			audio.mkdirs();
		}

		// Screen size must be set before the bubble widths below, which are derived from SCREEN_W
		// with integer arithmetic; for example, a maximum of 560 px gives a middle width of 480
		// and a small width of 180.
		SCREEN_W = context.getResources().getDisplayMetrics().widthPixels;
		SCREEN_H = context.getResources().getDisplayMetrics().heightPixels;

		//语音气泡最大长度：屏幕宽度减去两侧边距及按屏宽比例预留的空间
		MAX_AUDIO_BUBBLE_LENGTH = SCREEN_W - AppUtils.dip2px(60.0F) - AppUtils.dip2px(51.0F)
				- (SCREEN_W * AppUtils.dip2px(62.0F)/AppUtils.dip2px(360.0F));
		//中等长度为最大长度的480/560
		MID_AUDIO_BUBBLE_LENGTH = MAX_AUDIO_BUBBLE_LENGTH * 480/560 ;
		//最小长度为最大长度的180/560
		SMALL_AUDIO_BUBBLE_LENGTH = MAX_AUDIO_BUBBLE_LENGTH * 180/560 ;

		Drawable draw = context.getResources().getDrawable(R.drawable.ic_launcher);
		// The cast requires ic_launcher to resolve to a BitmapDrawable; setNotificationIcon later
		// draws this bitmap into notifications.
		icon = ((BitmapDrawable)draw).getBitmap();

		initHost();
		// Rebuilt here because the static initializer used the host as it was at class load,
		// before initHost could replace it.
		SF_HEAD_URL = BaseRequest.HOST + "/static/express_icon/sf.png";
	}

	/**
	 * 语音气泡长度，时长限定在 1-60 之间
	 */
	public static int getAudioBubbleLength(int int_length) {

		int length = int_length;
		// Durations outside 1..60 are clamped, so 0 or a negative value maps to the small width
		// and anything over 60 maps to the maximum.
		if (int_length < 1) {
			length = 1;
		}
		if (int_length > 60) {
			length = 60;
		}

		// Two linear segments: 1..30 runs from SMALL to MID and 31..60 from MID to MAX, so 30 and
		// 31 both give MID. With SMALL=180, MID=480 and MAX=560, 1 gives 180, 15 gives
		// 300*14/29+180=324, 45 gives 80*14/29+480=518 and 60 gives 560.
		if (length <= 30) {
			length = ((MID_AUDIO_BUBBLE_LENGTH - SMALL_AUDIO_BUBBLE_LENGTH) * (length - 1) / (30 - 1))
					+ SMALL_AUDIO_BUBBLE_LENGTH;
		} else {
			length = ((MAX_AUDIO_BUBBLE_LENGTH - MID_AUDIO_BUBBLE_LENGTH) * (length - 31) / (60 - 31))
					+ MID_AUDIO_BUBBLE_LENGTH;
		}
		return length;
	}

	public static void setNotificationIcon(Notification notif) {
		try {
			// Looks up, by reflection, the framework's internal id for the icon view in the
			// notification layout; any failure is printed and the notification is left unchanged.
			Class<?> ident_class = Class.forName("com.android.internal.R$id");
			Field f = ident_class.getField("icon");
			f.setAccessible(true);
			int id_icon = f.getInt(null);

			// Skipped when the notification has no contentView or init has not yet loaded the
			// icon.
			if(notif.contentView != null && icon != null){
				notif.contentView.setImageViewBitmap(id_icon, icon);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public void getBuildInfo(){
		Build b = new Build();
		String model = Build.MODEL;
		String model1 = Build.MODEL;
		String androidVersion = android.os.Build.VERSION.RELEASE;
	}
	
	public static String getLoginDeviceName(){
		return android.os.Build.MODEL;
	}

	/**
	 * 获取设备信息
	 *
	 * @return DeviceInfoModel
	 */
	public static DeviceInfoModel getDeviceInfo() {
		// Filled only on the first call; later calls return the same object even if the SIM
		// operator or other values change.
		if (null == deviceInfo) {
			deviceInfo = new DeviceInfoModel();
			Build b = new Build();
			deviceInfo.model = Build.MODEL;
			deviceInfo.manu = Build.MANUFACTURER;
			deviceInfo.sdk = android.os.Build.VERSION.SDK_INT;
			TelephonyManager tm = (TelephonyManager)MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			deviceInfo.imei = tm.getDeviceId();
			deviceInfo.operator = tm.getSimOperator();
			deviceInfo.mac = AppUtils.getMacAddress();
		}
		return deviceInfo;
	}
	
	/*
	 * 初始化HOST
	 */
	public static void initHost(){
		//初始化调试模式
		if(!DEBUG){
			// The presence of debug.txt under HOST_PATH is enough to switch on debug mode, which
			// also turns on body and file logging.
			File debug = new File(HOST_PATH+"/debug.txt");
			if(debug.exists()){
				DEBUG = true;
				DebugLog.LOG_DEBUG = true;//输出body数据日志	
				DebugLog.LOG_FILE = true;//记录日志
			}
		}
			
		if(DEBUG){
			File host_dir = new File(HOST_PATH);
			
			// A plain file at HOST_PATH is removed so the directory can be created to hold the
			// marker files.
			if(!(host_dir.exists() && host_dir.isDirectory())){
				host_dir.delete();
				host_dir.mkdirs();
			}
	        
			//自定义HOST
			File customHost = new File(HOST_PATH+"/custom.txt");
			// Marker files are checked in the order custom, test, dev, ibbt. The first one found
			// decides the host and ends the method, and if none is found the host is left as it
			// was.
			if(customHost.exists()){//包含自定义HOST文件
				try {
					// The file's whole content becomes the host as read, with no trimming here; on
					// a read error the host is unchanged but the method still returns, so
					// lower-priority markers are not tried.
					String custom = FileUtils.readUtf8(customHost);
					BaseRequest.HOST = custom;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			
			//测试环境
			File testHost = new File(HOST_PATH+"/test.txt");
			if(testHost.exists()){//包含调试文件，切换到测试环境
				BaseRequest.HOST = TEST_HOST;
				return;
			}
			
			//开发环境
			File devHost = new File(HOST_PATH+"/dev.txt");
			if(devHost.exists()){//包含调试文件， 切换到开发环境
				BaseRequest.HOST = DEV_HOST;
				return;
			}

			File ibbtHost = new File(HOST_PATH+"/ibbt.txt");
			if(ibbtHost.exists()){//包含调试文件， 切换到IBBT_HOST
				BaseRequest.HOST = IBBT_HOST;
				return;
			}
		}
	}

	public static String getFromId(){
		// Three-level fallback: the in-memory value, then the stored from_id preference, then the
		// string resource. The resource value is written back, so later launches read it from
		// preferences even if the resource changes. Null and empty both count as missing.
		if(!TextUtils.isEmpty(fromId))
			return fromId;
		else{
			fromId = SharedPreferencesUtil.getInstance().getString("from_id", "");
			if(!TextUtils.isEmpty(fromId))
				return fromId;
			else{
				fromId = MainApplication.getContext().getResources().getString(R.string.from_id);
				SharedPreferencesUtil.getInstance().putString("from_id", fromId);
				return fromId;
			}
		}

	}
	/**
	 * Builds an uppercase hex MD5 of the IMEI, a pseudo ID made from build fields, ANDROID_ID, the
	 * Wi-Fi MAC and the Bluetooth address, and recomputes it on every call. Null parts are joined
	 * as the text null, so a device without a Bluetooth adapter still gets a 32-character result.
	 */
	public static String getDeviceId() {
		TelephonyManager TelephonyMgr = (TelephonyManager)MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		String m_szImei = TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE

		// Each digit is one field's length mod 10; for example, a BOARD of length 7 adds 7, so the
		// result is 35 followed by 13 digits.
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10

		) + (Build.BRAND.length() % 10)

		+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)

		+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)

		+ (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)

		+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)

		+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)

		+ (Build.USER.length() % 10); // 13 digits

		String m_szAndroidID = android.provider.Settings.Secure.getString(MainApplication.getContext().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		WifiManager wm = (WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE);

		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();

		BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter

		m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		String m_szBTMAC = m_BluetoothAdapter == null ? null : m_BluetoothAdapter.getAddress();

		String m_szLongID = m_szImei + m_szDevIDShort

		+ m_szAndroidID + m_szWLANMAC + m_szBTMAC;

		// compute md5
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		// get md5 bytes
		byte p_md5Data[] = m.digest();
		// create a hex string
		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking with 0xFF turns the signed byte into 0..255. Values up to 0xF get a leading
			// zero so every byte gives two hex digits; for example, 10 becomes 0a, then 0A after
			// toUpperCase.
			int b = (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper
			// padding)
			if (b <= 0xF)
				m_szUniqueID += "0";
			// add number to string
			m_szUniqueID += Integer.toHexString(b);
		} // hex string to uppercase
		m_szUniqueID = m_szUniqueID.toUpperCase();

		DebugLog.v("fuck2", "===============m_szUniqueID:"+m_szUniqueID);
		return m_szUniqueID;
	}

}
