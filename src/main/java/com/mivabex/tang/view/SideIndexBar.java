/*
 * Draws a vertical strip of index labels and maps a finger's vertical position to one of them.
 * Changes are reported to an OnTouchingLetterChangedListener, and the current label is mirrored in
 * an optional TextView. The labels live in a static list filled by initIndex, so every
 * SideIndexBar instance draws and hit-tests the same labels.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivabex.tang.R;

import java.util.ArrayList;
import java.util.List;

public class SideIndexBar extends View {

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	public static List<String> index = new ArrayList<String>();
	/**
	 * Index of the highlighted label, or -1 when no finger is down.
	 */
	private int choose = -1;
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideIndexBar(Context context) {
		super(context);
	}

	public SideIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideIndexBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void initIndex(List<String> index) {
		SideIndexBar.index.clear();
		SideIndexBar.index.addAll(index);
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (index.size() == 0) {
			return;
		}
		int height = getHeight();
		int width = getWidth();
		// Each label gets an equal integer share of the height. At 260px and 26 labels that is
		// 10px, which puts label i's baseline at 10*i + 5.
		int singleHeight = height / index.size();
		for (int i = 0; i < index.size(); i++) {
			paint.setColor(Color.parseColor("#ff2b65"));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(25);
			if (i == choose) {
				paint.setFakeBoldText(true);
			}
			float xPos = width / 2 - paint.measureText(index.get(i)) / 2;
			float yPos = singleHeight * i + singleHeight / 2;
			canvas.drawText(index.get(i), xPos, yPos, paint);
			// Reset so the fake bold applied to the chosen label does not carry over to the next
			// one.
			paint.reset();
		}

	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// Same division as onDraw: y = 55 on a 260px bar with 26 labels gives 5.5, which truncates
		// to label 5.
		final int c = (int) (y / getHeight() * index.size());

		switch (action) {
		case MotionEvent.ACTION_UP:
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			setBackgroundResource(R.drawable.sidebar_background);
			// The listener fires only when the touched label changes, and only for an index inside
			// the list.
			if (oldChoose != c) {
				if (c >= 0 && c < index.size()) {
					if (listener != null) {
						listener.onTouchingLetterChanged(index.get(c));
					}
					if (mTextDialog != null) {
						mTextDialog.setText(index.get(c));
						mTextDialog.setVisibility(View.VISIBLE);
					}

					choose = c;
					invalidate();
				}
			}
			break;
		}
		return true;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

}
