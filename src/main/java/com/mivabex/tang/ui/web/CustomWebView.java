/*
 * WebView subclass that logs each instance's creation and finalization with an id under the
 * "progress" tag, so a view's lifetime can be matched in the debug log.
 */
package com.mivabex.tang.ui.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import common.utils.DebugLog;

public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
		DebugLog.v("progress", "======new=========id:"+id);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DebugLog.v("progress", "========new=======id:"+id);
	}
	
	/**
	 * Holds the creation time in milliseconds. Field initializers run after super() returns and
	 * before the rest of the constructor, so the id is already set when it is logged.
	 */
	long id=System.currentTimeMillis();

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DebugLog.v("progress", "=======progress=======finalize:"+id);
	}
}
