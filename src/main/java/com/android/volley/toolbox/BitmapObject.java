/*
 * Pairs a Bitmap with the URL it was downloaded from, in two public mutable fields.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;

/** 
 * 图片及其下载地址.
 */
public class BitmapObject {
	public String url;
	public Bitmap bitmap;
}
