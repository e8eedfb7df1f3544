/*
 * Button whose touch handling is handed entirely to the listener given to setOnTouchListener,
 * which must be set before the first touch event arrives.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class TouchButton extends Button {

	OnTouchListener l;

	public TouchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return l.onTouch(this, event);
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		this.l = l;
	}

}
