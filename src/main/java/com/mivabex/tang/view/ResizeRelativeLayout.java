/*
 * Forwards every size change of the layout to one optional listener, after RelativeLayout has
 * handled it; with no listener set it acts as a plain RelativeLayout.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes, e.g. when the soft keyboard opens in an
 * adjustResize window and the layout gets shorter.
 */
public class ResizeRelativeLayout extends RelativeLayout {

	public interface OnResizeListener {
		public void OnResize(int w, int h, int oldw, int oldh);
	}

	/**
	 * One listener only: setting another replaces it, and null stops the reports.
	 */
	private OnResizeListener mListener;

	public ResizeRelativeLayout(Context context) {
		super(context);
	}

	public ResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}

}
