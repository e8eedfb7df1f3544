/*
 * Fills its width with copies of the send_divider bitmap laid side by side. The resource must
 * resolve to a BitmapDrawable for the cast in the constructor.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mivabex.tang.R;

public class SenderDividerView extends View {

	Drawable bg;
	Bitmap splitBt;
	Paint paint;

	public SenderDividerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bg = context.getResources().getDrawable(R.drawable.send_divider);
		splitBt = ((BitmapDrawable) bg).getBitmap();
		paint = new Paint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int position = 0;
		// Tiles start at x = 0 and advance by the bitmap width. At width 100 with a 30px bitmap,
		// tiles land at 0, 30, 60 and 90, and the last one is clipped.
		while (position <= getWidth()) {
			canvas.save();
			canvas.translate(position, 0);
			canvas.drawBitmap(splitBt, 0, 0, paint);
			position += splitBt.getWidth();
			canvas.restore();
		}

	}
}
