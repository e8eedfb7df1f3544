/*
 * Wraps the framework detector. Touch events go in through onTouchEvent, and each framework
 * callback is passed on to the listener with this wrapper in place of the framework detector.
 * onScale also adds the focus point read from the framework detector. getScaleFactor() and
 * isInProgress() read the framework detector's current values, so a listener reads the step's
 * factor through the wrapper it receives.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * android.view.ScaleGestureDetector whose onScale also passes the focus point of the pinch.
 */
public class ScaleGestureDetector {

	/**
	 * Every callback is optional: a pinch is accepted, and onScale answers false, which makes the
	 * scale factor keep growing from the start of the pinch until a listener answers true.
	 */
	public static class SimpleOnScaleGestureListener {

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}

		public boolean onScale(ScaleGestureDetector detector, float focusX, float focusY) {
			return false;
		}
	}

	/**
	 * Created once in the constructor and never replaced; all state of the pinch lives in it.
	 */
	private android.view.ScaleGestureDetector mDetector;

	public ScaleGestureDetector(Context context, final SimpleOnScaleGestureListener listener) {
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {

					@Override
					public boolean onScale(android.view.ScaleGestureDetector detector) {
						// The focus is the centre of the pinch, in pixels, at this step.
						return listener.onScale(ScaleGestureDetector.this, detector.getFocusX(),
								detector.getFocusY());
					}

					@Override
					public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					@Override
					public void onScaleEnd(android.view.ScaleGestureDetector detector) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
		// Only two-finger pinches scale. The framework's quick scale (double tap and drag) would
		// compete with the double tap zoom of the gesture detector.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The setter exists only from KitKat on, so older versions skip the call.
			mDetector.setQuickScaleEnabled(false);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

}
