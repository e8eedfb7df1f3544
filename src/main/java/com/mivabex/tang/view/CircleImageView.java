/*
 * ImageView that draws its bitmap clipped to the shaper_circle drawable. onDraw paints that shape
 * into an offscreen layer, then draws the bitmap with SRC_IN so only the pixels over the shape
 * remain. The bitmap is captured by setImageDrawable and setImageResource, and both accept only
 * BitmapDrawables. setUrl shows a placeholder and then either a cached bitmap or an ImageLoader
 * result. That result arrives through response and is kept only if it still matches the current
 * URL.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivabex.tang.R;

import common.image.ImageCache;
import common.image.ImageLoader;
import common.image.LoaderListener;

public class CircleImageView extends ImageView implements LoaderListener<Bitmap> {
	protected Drawable mErrorDrawable;
	protected Drawable mDefaultDrawable;
	protected String mUrl;
	Context mContext;
	Bitmap bitmap;
	Paint paint;
	Rect rect;
	RectF rectF;
	PorterDuffXfermode mode;
	Drawable mRoundBg;
	Rect srcRect;
	
	public CircleImageView(Context context) {
		super(context);
		init(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Passing the current non-null URL again does nothing. The placeholder goes through
	 * setImageDrawable, so it must be a non-null BitmapDrawable, or an IllegalArgumentException is
	 * thrown.
	 */
	public void setUrl(String url, Drawable placeholder) {
		if (mUrl != null && url != null && mUrl.equals(url)) {
			return;
		}
		mDefaultDrawable = placeholder;
		setImageDrawable(placeholder);
		mUrl = url;
		if (!TextUtils.isEmpty(mUrl)) {
			Bitmap tmpBitmap = ImageCache.getInstance().getBitmap(mUrl);
			if (tmpBitmap != null) {
				setImageBitmap(tmpBitmap);
			} else {
				// This view is the LoaderListener; response later compares the returned tag with
				// mUrl.
				ImageLoader.getInstance().load(mUrl, this);
			}
		} else {
			setImageDrawable(placeholder);

		}
	}
	void init(Context context){
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		rect = new Rect();
		 rectF = new RectF();
		srcRect = new Rect();
		// SRC_IN keeps the source, which is the bitmap, only where the destination, which is the
		// shape already in the layer, has pixels.
		mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		mContext = context;
		this.mRoundBg=mContext.getResources().getDrawable(R.drawable.shaper_circle);
		this.setAdjustViewBounds(true);
			this.setDuplicateParentStateEnabled(false);
		setDrawingCacheBackgroundColor(Color.BLACK);
	}
	@Override
	public void setImageResource(int resId) {
		Drawable drawable = getContext().getResources().getDrawable(resId);
		if (!(drawable instanceof BitmapDrawable)) {
			throw new IllegalArgumentException("resId is not bitmapDrawable");
		}
		// The bitmap is kept in a field so onDraw can draw it directly instead of the base
		// ImageView drawing its drawable.
		bitmap = ((BitmapDrawable) drawable).getBitmap();
		super.setImageDrawable(drawable);
	}

	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable)) {
			throw new IllegalArgumentException("resId is not bitmapDrawable");
		}
		bitmap = ((BitmapDrawable) drawable).getBitmap();
		super.setImageDrawable(drawable);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no bitmap set yet, the normal ImageView drawing is used.
		if(bitmap==null){
			super.onDraw(canvas);
			return;
		}
		int w = getWidth(), h = getHeight();
		rect.set(0, 0, w, h);
		rectF.set(rect);
		// The whole bitmap is stretched into the full view bounds. Example: a 200x100 bitmap in a
		// 100x100 view is scaled by 0.5 horizontally and by 1 vertically.
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

		// The offscreen layer limits the SRC_IN blend to the shape and the bitmap, leaving
		// whatever is already on the canvas beneath untouched; restoreToCount then composites the
		// layer back.
		int sc = canvas.saveLayer(0, 0, w, h, null, Canvas.MATRIX_SAVE_FLAG
				| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		// 画默认背景色
		mRoundBg.setBounds(rect);
		mRoundBg.draw(canvas);
		
		paint.setXfermode(mode);

		canvas.drawBitmap(bitmap, srcRect, rectF, paint);//绘制图像
		canvas.restoreToCount(sc);
	}

	@Override
	public void response(Bitmap resource, String tag) {
		// The condition reduces to mUrl equalling tag. A result for a URL that has since been
		// replaced or cleared is dropped.
		if (mUrl != null && (mUrl == null || mUrl.equals(tag))) {
			if (resource != null) {

				setImageBitmap(resource);
			}
		}
		
	}
}
