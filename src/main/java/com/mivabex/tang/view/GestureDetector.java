package com.mivabex.tang.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * android.view.GestureDetector plus an onUp callback: taps, double taps and scrolls come from the
 * framework detector, and the listener's onUp gets every ACTION_UP.
 */
public class GestureDetector {

	/**
	 * The framework's SimpleOnGestureListener (every callback answers false) with onUp added.
	 */
	public static class SimpleOnGestureListener extends
			android.view.GestureDetector.SimpleOnGestureListener {

		public boolean onUp(MotionEvent e) {
			return false;
		}
	}

	private android.view.GestureDetector mDetector;
	private SimpleOnGestureListener mListener;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		mListener = listener;
		// The listener is also an OnDoubleTapListener, so the framework detector reports double
		// taps to it.
		mDetector = new android.view.GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = mDetector.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			handled |= mListener.onUp(ev);
		}
		return handled;
	}

}
