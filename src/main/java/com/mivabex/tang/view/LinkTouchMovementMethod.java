/*
 * Routes touches on a TextView's spannable text so that a TouchableSpan is clicked only when the
 * same span is under the finger at both down and up. A down on a span stores it in mPressedSpan,
 * marks it pressed and selects its text. Later events of the gesture compare the span now under
 * the finger with the stored one. release() undoes the press and the selection, and events with no
 * pressed span fall through to Touch for scrolling.
 */
package com.mivabex.tang.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for TouchableSpan links: the span under the finger is shown pressed on down,
 * clicked and released on up if the finger is still on it, and released when the finger moves off
 * it or the touch is cancelled. Touches outside any TouchableSpan only scroll the text.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

	/**
	 * Shared by every widget that uses getInstance(), so at most one pressed span is held across
	 * all of them.
	 */
	private static LinkTouchMovementMethod sInstance;

	/**
	 * The span pressed by the current gesture, or null when the gesture did not start on a span.
	 */
	private TouchableSpan mPressedSpan;

	public static MovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new LinkTouchMovementMethod();
		}
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mPressedSpan = getTouchedSpan(widget, buffer, event);
			if (mPressedSpan != null) {
				mPressedSpan.setPressed(true);
				Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
						buffer.getSpanEnd(mPressedSpan));
				widget.invalidate();
				return true;
			}
		} else if (mPressedSpan != null) {
			TouchableSpan touched = getTouchedSpan(widget, buffer, event);
			if (action == MotionEvent.ACTION_MOVE) {
				// Moving off the span releases it for good, because only a down sets mPressedSpan;
				// moving back onto it does not press it again.
				if (touched != mPressedSpan) {
					release(widget, buffer);
				}
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				// Kept before release() clears the field, so the click still reaches the span.
				TouchableSpan span = mPressedSpan;
				release(widget, buffer);
				if (touched == span) {
					span.onClick(widget);
				}
				return true;
			}
			if (action == MotionEvent.ACTION_CANCEL) {
				release(widget, buffer);
				return true;
			}
		}
		// Not LinkMovementMethod's own handling, which would click a span the touch did not
		// start on.
		return Touch.onTouchEvent(widget, buffer, event);
	}

	private void release(TextView widget, Spannable buffer) {
		mPressedSpan.setPressed(false);
		mPressedSpan = null;
		Selection.removeSelection(buffer);
		widget.invalidate();
	}

	private TouchableSpan getTouchedSpan(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		if (layout == null) {
			return null;
		}
		// Touch point in layout coordinates: x 120 with left padding 20 and scrollX 0 gives 100.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		TouchableSpan[] spans = buffer.getSpans(off, off, TouchableSpan.class);
		return spans.length > 0 ? spans[0] : null;
	}

}
