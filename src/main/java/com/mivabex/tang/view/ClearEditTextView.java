package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText whose right compound drawable (android:drawableRight in the layout) acts as a clear
 * button: lifting the finger on it empties the text. Without a right drawable it is a plain
 * EditText.
 */
public class ClearEditTextView extends EditText {

	public ClearEditTextView(Context context) {
		super(context);
	}

	public ClearEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Drawable clear = getCompoundDrawables()[2];
			// The drawable sits between the total right padding and the plain right padding.
			if (clear != null
					&& event.getX() > getWidth() - getTotalPaddingRight()
					&& event.getX() < getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

}
