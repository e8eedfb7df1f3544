package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import common.utils.AppUtils;

/**
 * Pan-and-zoom image view with a square choose rect for cropping (EditHeadActivity).
 * <p>
 * The display matrix is the base matrix (bitmap to view at zoom 1) followed by the supp matrix
 * (the user's zoom and pan). Zoom values are scales of the supp matrix. The base matrix fits the
 * bitmap into the view, but never so small that the bitmap stops covering the choose rect, so zoom
 * 1 is the smallest zoom that still fills the rect: mMinZoom is 1. mBaseZoom is the base scale in
 * view pixels per bitmap pixel, below 1 when the bitmap was shrunk to fit.
 * <p>
 * The choose rect is a square of 240 dp (the crop size EditHeadActivity uses), centred in the
 * view until it is moved. center() keeps the image over the whole choose rect, so a crop of the
 * rect never reaches outside the bitmap.
 */
public class ImageViewTouch extends ImageView {

	/** Holds the bitmap on display; the crop reads it back from here. */
	public static class BitmapDisplayed {
		private Bitmap mBitmap;

		public Bitmap getBitmap() {
			return mBitmap;
		}

		void setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
		}
	}

	private static final int ANI_DURATION = 200;

	public final BitmapDisplayed mBitmapDisplayed = new BitmapDisplayed();
	public float mBaseZoom = 1f;
	public float mMinZoom = 1f;
	public float mMaxZoom = 3f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	private final int mChooseSize = AppUtils.dip2px(240);
	private final RectF mChooseRect = new RectF();
	private final Paint mMaskPaint = new Paint();
	private final Paint mBorderPaint = new Paint();

	/** Set when a bitmap arrives before the first layout; run from onLayout. */
	private Runnable mOnLayoutRunnable;

	/** Scale animation drawn over the display matrix, see zoomToNoCenterWithAni. */
	private float mAniFrom = 1f;
	private float mAniTo = 1f;
	private float mAniPivotX;
	private float mAniPivotY;
	private long mAniStart = -1;

	public ImageViewTouch(Context context) {
		super(context);
		init();
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
		mMaskPaint.setColor(0x99000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
		mBorderPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = (w - mChooseSize) / 2f;
		float top = (h - mChooseSize) / 2f;
		mChooseRect.set(left, top, left + mChooseSize, top + mChooseSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		} else if (changed && mBitmapDisplayed.getBitmap() != null) {
			// A new view size needs a new base; the user's zoom stays.
			setBaseMatrix(mBitmapDisplayed.getBitmap());
			setImageMatrix(getImageViewMatrix());
			center(true, true);
		}
	}

	/**
	 * Shows the bitmap at zoom 1 (when resetSupp also drops the user's zoom and pan). Before the
	 * first layout the matrices wait for it, since the base depends on the view size.
	 */
	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		super.setImageBitmap(bitmap);
		mBitmapDisplayed.setBitmap(bitmap);
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null) {
			setBaseMatrix(bitmap);
		} else {
			mBaseMatrix.reset();
			mBaseZoom = 1f;
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	private void setBaseMatrix(Bitmap bitmap) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float scale = Math.min(viewWidth / w, viewHeight / h);
		scale = Math.max(scale, mChooseSize / Math.min(w, h));
		mBaseMatrix.reset();
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		mBaseZoom = scale;
		// Up to 4 view pixels per bitmap pixel, and at least 3 times the base.
		mMaxZoom = Math.max(3f, 4f / scale);
	}

	/** The choose rect in view coordinates (the live rect, not a copy). */
	public RectF getChooseRect() {
		return mChooseRect;
	}

	/**
	 * Moves the choose rect by (dx, dy), kept inside both bounds (the bitmap's rect on screen) and
	 * the view. An axis on which the rect does not fit stays where it is.
	 */
	public void offsetChooseRect(float dx, float dy, RectF bounds) {
		RectF limit = new RectF(bounds);
		if (!limit.intersect(0, 0, getWidth(), getHeight())) {
			return;
		}
		float left = mChooseRect.left;
		float top = mChooseRect.top;
		if (limit.width() >= mChooseRect.width()) {
			left = Math.max(limit.left, Math.min(limit.right - mChooseRect.width(), left + dx));
		}
		if (limit.height() >= mChooseRect.height()) {
			top = Math.max(limit.top, Math.min(limit.bottom - mChooseRect.height(), top + dy));
		}
		mChooseRect.offsetTo(left, top);
		invalidate();
	}

	/** Base matrix followed by the supp matrix (a shared instance, read it only). */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** The current zoom, i.e. the scale of the supp matrix. */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Pans the image, on the chosen axes, by the least that makes it cover the choose rect again.
	 * On an axis where the image is shorter than the rect (only mid-pinch) their centres are lined
	 * up.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (horizontal) {
			dx = coverDelta(rect.left, rect.right, mChooseRect.left, mChooseRect.right);
		}
		if (vertical) {
			dy = coverDelta(rect.top, rect.bottom, mChooseRect.top, mChooseRect.bottom);
		}
		if (dx != 0 || dy != 0) {
			panBy(dx, dy);
		}
	}

	private static float coverDelta(float start, float end, float chooseStart, float chooseEnd) {
		if (end - start < chooseEnd - chooseStart) {
			return (chooseStart + chooseEnd) / 2f - (start + end) / 2f;
		}
		if (start > chooseStart) {
			return chooseStart - start;
		}
		if (end < chooseEnd) {
			return chooseEnd - end;
		}
		return 0;
	}

	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Zooms about the centre of the choose rect, within mMinZoom..mMaxZoom, then centres.
	 */
	public void zoomTo(float scale) {
		zoomToPoint(scale, mChooseRect.centerX(), mChooseRect.centerY());
	}

	/**
	 * Zooms about (x, y), which stays in place, within mMinZoom..mMaxZoom, then centres.
	 */
	public void zoomToPoint(float scale, float x, float y) {
		scale = Math.max(mMinZoom, Math.min(mMaxZoom, scale));
		zoomToNoCenterValue(scale, x, y);
		center(true, true);
	}

	/**
	 * Zooms about (x, y) with no limits and no centring, for following a pinch live.
	 */
	public void zoomToNoCenter(float scale, float x, float y) {
		zoomToNoCenterValue(scale, x, y);
	}

	/**
	 * Sets the zoom about (x, y) at once, with no limits and no centring.
	 */
	public void zoomToNoCenterValue(float scale, float x, float y) {
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, x, y);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Animates the drawn image from fromScale to toScale times the display matrix, about (x, y),
	 * in 200 ms. The matrix itself is not changed: callers set the final zoom right after, and
	 * start the animation from the ratio of the old zoom to the new one, so the image moves
	 * smoothly from where the pinch left it. The choose rect is not scaled.
	 */
	public void zoomToNoCenterWithAni(float fromScale, float toScale, float x, float y) {
		mAniFrom = fromScale;
		mAniTo = toScale;
		mAniPivotX = x;
		mAniPivotY = y;
		mAniStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAniStart >= 0) {
			float t = (SystemClock.uptimeMillis() - mAniStart) / (float) ANI_DURATION;
			if (t >= 1f) {
				mAniStart = -1;
				super.onDraw(canvas);
			} else {
				float s = mAniFrom + (mAniTo - mAniFrom) * t;
				canvas.save();
				canvas.scale(s, s, mAniPivotX, mAniPivotY);
				super.onDraw(canvas);
				canvas.restore();
				postInvalidateDelayed(16);
			}
		} else {
			super.onDraw(canvas);
		}
		drawChooseRect(canvas);
	}

	/** Dims everything outside the choose rect and outlines it. */
	private void drawChooseRect(Canvas canvas) {
		if (mChooseRect.isEmpty()) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		RectF r = mChooseRect;
		canvas.drawRect(0, 0, w, r.top, mMaskPaint);
		canvas.drawRect(0, r.bottom, w, h, mMaskPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mMaskPaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, mMaskPaint);
		canvas.drawRect(r, mBorderPaint);
	}

}
