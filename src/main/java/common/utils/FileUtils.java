/*
 * Reads and writes whole files as UTF-8 text. Each method opens its own stream, closes it in
 * finally, and lets IO errors reach the caller.
 */
package common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public class FileUtils {

	/**
	 * The whole file as UTF-8 text, unchanged (no trimming).
	 */
	public static String readUtf8(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Bytes are gathered first and decoded once, so a multi-byte character split across
			// two 4096-byte reads still decodes correctly.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the text as UTF-8, replacing what the file held.
	 */
	public static void writeUtf8(File file, String content) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
			out.flush();
		} finally {
			out.close();
		}
	}
}
