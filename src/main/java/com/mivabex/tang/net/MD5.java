/*
 * Turns a string into its MD5 digest written as lower-case hex. A null argument throws
 * NullPointerException.
 */
package com.mivabex.tang.net;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

    /**
     * MD5 of the UTF-8 bytes of the text as 32 lower-case hex digits: "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String digest(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(content.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // A byte is signed in Java, so it is masked to 0..255. Example: -1 becomes 255,
                // written "ff".
                int b = 0xFF & bytes[i];
                // Keeps every byte two digits wide. Example: 0x0a would print as "a", so a "0" is
                // put in front to give "0a".
                if (b <= 0xF) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5 and UTF-8, so these branches are not expected
            // to run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
