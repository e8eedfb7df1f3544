/*
 * Clickable text span that picks its colour from a pressed flag. On click it stores its url as the
 * widget's tag before calling the listener, so the listener reads the url through getTag().
 */
package com.mivabex.tang.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class TouchableSpan extends ClickableSpan {
	private int mNormalTextColor;
	private int mPressedTextColor;
	private boolean mIsPressed;
	private View.OnClickListener listener;
	private String url;

	public TouchableSpan(String url, int normalTextColor,
			int pressedTextColor, View.OnClickListener l) {
		mNormalTextColor = normalTextColor;
		mPressedTextColor = pressedTextColor;
		this.listener = l;
		this.url = url;
	}

	/**
	 * The colour change shows only after the text is redrawn.
	 */
	public void setPressed(boolean isSelected) {
		mIsPressed = isSelected;
	}

	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
	}

	@Override
	public void onClick(View widget) {
		widget.setTag(url);
		listener.onClick(widget);
	}

}
