/*
 * Gates debug output on two static switches: LOG_DEBUG for logcat lines and debug toasts, and
 * LOG_FILE for lines appended to text files under LOG_PATH on external storage. All file writes go
 * through write(), which makes callers wait on FILE_LOCK and stamps each line with the local time.
 */
package common.utils;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志。Both switches are off by default; AppEnv.initHost turns them on when debug.txt exists.
 */
public class DebugLog {

	/** 输出logcat日志及调试提示 */
	public static boolean LOG_DEBUG = false;
	/** 记录日志到文件 */
	public static boolean LOG_FILE = false;

	/**
	 * Resolved once, when the class loads.
	 */
	private static final String LOG_PATH = Environment.getExternalStorageDirectory() + "/mivabex/person/log";

	private static final Object FILE_LOCK = new Object();

	public static void v(String tag, String msg) {
		if (LOG_DEBUG) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Traces of the SMS code requests: logged, and written to code.txt when file logging is on.
	 */
	public static void logCode(String msg) {
		v("code", msg);
		if (LOG_FILE) {
			write("code.txt", msg);
		}
	}

	/**
	 * 调试提示，只在调试模式下显示
	 */
	public static void toast(String msg) {
		if (LOG_DEBUG) {
			ToastUtil.showToast(msg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Appends one line "time tag url content" to log.txt when file logging is on.
	 */
	public static void logFile(String tag, String url, String content) {
		if (LOG_FILE) {
			write("log.txt", tag + " " + url + " " + content);
		}
	}

	private static void write(String fileName, String line) {
		// Holding the lock keeps lines written from different threads from interleaving within a
		// file.
		synchronized (FILE_LOCK) {
			File dir = new File(LOG_PATH);
			// A plain file at the log path is deleted so the directory can be made; mkdirs also
			// creates any missing parents.
			if (!(dir.exists() && dir.isDirectory())) {
				dir.delete();
				dir.mkdirs();
			}
			// A new formatter is made on each call because SimpleDateFormat instances hold mutable
			// state.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			Writer writer = null;
			try {
				// true opens the file for appending, so earlier lines stay; a missing file is
				// created.
				writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true), "UTF-8");
				writer.write(time + " " + line + "\n");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
