/*
 * Lets the user pan and zoom a picked photo behind a movable choose rect, then crops and uploads a
 * square as the new head image. show passes a uri or a path. onCreate runs parseData, which
 * decodes a downsampled bitmap and finishes the activity on any failure, then initView. After that
 * the bitmap goes into the ImageViewTouch and the touch listeners are installed. The right title
 * button runs getCropBitmap and then doSend. The touch listener sends a press inside the choose
 * rect to dragging that rect and all other touches to the gesture and scale detectors. The isMove
 * and mOnScale flags are shared by these handlers.
 */
package com.mivabex.tang.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.UploadImageResponse;
import com.mivabex.tang.net.api.UploadImgageRequest;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.GestureDetector;
import com.mivabex.tang.view.ImageViewTouch;
import com.mivabex.tang.view.ScaleGestureDetector;

import common.image.ImageCache;
import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EditHeadActivity extends BaseActivity {

	public static String EXTRA_URI = "uri";
	public static String EXTRA_PATH = "path";

	/**
	 * Side length in pixels of 240dp. decodeFile uses it as the size floor when downsampling, and
	 * getCropBitmap uses it as the crop side in screen pixels and as the output side.
	 */
	private static final int REQUIRED_BITMAP_SIZE = AppUtils.dip2px(240);

	public static void show(Context context, String uri, String path) {

		Intent intent = new Intent(context, EditHeadActivity.class);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Empty strings are not stored, so parseData reads them back as null.
		if (!TextUtils.isEmpty(uri)) {
			intent.putExtra(EXTRA_URI, uri);
		}
		if (!TextUtils.isEmpty(path)) {
			intent.putExtra(EXTRA_PATH, path);
		}
		context.startActivity(intent);

	}

	ImageViewTouch imageView;
	CustomProgressDialog dialog;

	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_head_layout);

		parseData();
		initView();

		imageView.setBackgroundColor(Color.BLACK);
		imageView.setFocusableInTouchMode(true);

		// When parseData has called finish, bitmap stays null, and onCreate still runs to the end,
		// so image setup is skipped.
		if (bitmap != null) {
			imageView.setImageBitmapResetBase(bitmap, true);
			setupOnTouchListeners();

		}

		title.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doSend(getCropBitmap());

			}
		});

	}

	/**
	 * Uploads the crop as a Base64 JPEG at quality 100. The progress dialog is shown here and
	 * dismissed on any reply; only a non-null response changes the head.
	 */
	private void doSend(final Bitmap bt) {

		dialog.getDialog().show();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bt.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		String img_str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				dialog.getDialog().dismiss();
			}

		};

		Response.Listener<UploadImageResponse> listener = new Response.Listener<UploadImageResponse>() {

			@Override
			public void onResponse(UploadImageResponse response) {

				dialog.getDialog().dismiss();
				// A null response only dismisses the dialog and leaves the activity open.
				if (response != null) {
					ToastUtil.showToast("修改成功", Toast.LENGTH_SHORT);
					AccountManager.getInstance().updateHeadUrl(response.url);

					// The crop is cached under the url the server returned, the same url stored as
					// the account's head url.
					ImageCache.getInstance().putBitmap(bt, response.url);

					finish();

				}
			}
		};

		UploadImgageRequest request = new UploadImgageRequest(listener, error,
				new TypeToken<ApiResponse<UploadImageResponse>>() {
				}.getType());
		request.img_str = img_str;
		HttpRequestSender.getInstance().send(request);

	}

	private Uri uri;
	private String path;

	private void initView() {
		dialog = new CustomProgressDialog(this);
		title = (CustomTitleLayout) findViewById(R.id.title);
		imageView = (ImageViewTouch) findViewById(R.id.head_img);

		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditHeadActivity.this.finish();

			}
		});

	}

	/**
	 * Maps the bitmap bounds through the view matrix to get the image's on-screen rect. The ratio
	 * then converts screen pixels to bitmap pixels. The choose rect's offset from the image's
	 * top-left, times that ratio, gives the source x and y, and the source size is the crop side
	 * times the ratio. m1 scales that source back up to about the crop side. Example with a 480 px
	 * side and a 1000 px wide bitmap shown 2000 px wide at left -300, with choose.left at 100: the
	 * ratio is 0.5, left is 400, so x is 200, the width is 240, the scale is 2, and the output is
	 * 480 wide.
	 */
	private Bitmap getCropBitmap() {
		RectF choose = imageView.getChooseRect();
		Matrix m = imageView.getImageViewMatrix();

		int imgW = imageView.mBitmapDisplayed.getBitmap().getWidth();
		int imgH = imageView.mBitmapDisplayed.getBitmap().getHeight();
		RectF rect = new RectF(0, 0, imgW, imgH);
		m.mapRect(rect);

		float ratioWidth = imgW / rect.width();
		float ratioHeight = imgH / rect.height();

		float left = choose.left - rect.left;
		float top = choose.top - rect.top;

		// Clamps when the choose rect starts left of or above the image, so the source origin is
		// never negative.
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}

		Matrix m1 = new Matrix();
		m1.setScale((1.0f / ((float) Math.floor(REQUIRED_BITMAP_SIZE * ratioWidth) / REQUIRED_BITMAP_SIZE)),
				(1.0f / ((float) Math.floor(REQUIRED_BITMAP_SIZE * ratioHeight) / REQUIRED_BITMAP_SIZE)));

		return Bitmap.createBitmap(imageView.mBitmapDisplayed.getBitmap(), (int) Math.floor(left * ratioWidth),
				(int) Math.floor(top * ratioHeight), (int) Math.floor(REQUIRED_BITMAP_SIZE * ratioWidth),
				(int) Math.floor(REQUIRED_BITMAP_SIZE * ratioHeight), m1, false);

	}

	/**
	 * A non-empty path takes priority. The uri is only resolved through the media store when path
	 * is empty. Each failure shows the same toast and calls finish, leaving bitmap null.
	 */
	private void parseData() {

		Intent intent = getIntent();
		String uriString = intent.getStringExtra(EXTRA_URI);
		path = intent.getStringExtra(EXTRA_PATH);

		if (!TextUtils.isEmpty(uriString)) {
			uri = Uri.parse(uriString);

		}

		// finish does not stop onCreate; the return only skips the decoding below.
		if (uri == null && path == null) {
			ToastUtil.showToast("选择照片无效，请重新选择", Toast.LENGTH_SHORT);
			this.finish();
			return;
		} else {

			File file = null;

			if (TextUtils.isEmpty(path)) {
				file = UriToFile(uri);
			}
			if (!TextUtils.isEmpty(path)) {
				file = new File(path);
			}

			if (file == null) {
				ToastUtil.showToast("选择照片无效，请重新选择", Toast.LENGTH_SHORT);
				this.finish();
			} else {
				bitmap = decodeFile(file);
				if (bitmap == null) {
					ToastUtil.showToast("选择照片无效，请重新选择", Toast.LENGTH_SHORT);
					this.finish();
				}

			}

		}

	}

	/**
	 * Reads the file path from the media store DATA column of the first row; null when there is
	 * no such row or column.
	 */
	private File UriToFile(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
		if (actualimagecursor == null) {
			return null;
		}
		int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (actual_image_column_index < 0 || !actualimagecursor.moveToFirst()) {
			return null;
		}
		String img_path = actualimagecursor.getString(actual_image_column_index);
		Log.v("uri", "=========img_path:" + img_path);
		File file = null;
		// A null DATA value makes the File constructor throw NullPointerException. That exception
		// is caught here, so the method returns null.
		try {
			file = new File(img_path);
		} catch (Exception e) {
		}
		return file;

	}

	/**
	 * Makes two passes over the file. The first reads only the dimensions. The second decodes with
	 * a power-of-two sample size, found by halving while both halves stay at least the required
	 * size. Example with a 480 px side: 4000x3000 halves to 2000x1500 and then to 1000x750, and
	 * stops because 375 is below 480. So the scale is 4 and the decoded bitmap is about 1000x750.
	 * Any IOException, including a missing file, returns null.
	 */
	private Bitmap decodeFile(File file) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(file)) {
				BitmapFactory.decodeStream(in, null, o);
			}
			// Find the correct scale value. It should be the power of 2.

			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_BITMAP_SIZE || height_tmp / 2 < REQUIRED_BITMAP_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream in = new FileInputStream(file)) {
				return BitmapFactory.decodeStream(in, null, o2);
			}
		} catch (IOException e) {
		}
		return null;
	}

	private boolean mPaused;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Set when a pinch begins and cleared 300 ms after it ends. While it is set, the gesture
	 * detector gets no events and onScroll does nothing.
	 */
	private boolean mOnScale = false;
	private GestureDetector mGestureDetector;

	private ImageViewTouch getCurrentImageView() {
		return imageView;
	}

	private void setupOnTouchListeners() {

		// The scale detector exists only on ECLAIR and later, and the touch listener below checks
		// the same condition before using it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
			mScaleGestureDetector = new ScaleGestureDetector(this, new MyOnScaleGestureListener());
		}
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		View.OnTouchListener ontouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// A drag starts only on a press inside the choose rect. The image's on-screen
					// bounds are captured once here and passed with every move of the drag.
					if (imageView.getChooseRect().contains(event.getX(), event.getY())) {
						isMove = true;
						lastX = event.getX();
						lastY = event.getY();
						Matrix m = imageView.getImageViewMatrix();

						int imgW = imageView.mBitmapDisplayed.getBitmap().getWidth();
						int imgH = imageView.mBitmapDisplayed.getBitmap().getHeight();
						bitmapRect = new RectF(0, 0, imgW, imgH);
						m.mapRect(bitmapRect);

					}

					break;

				case MotionEvent.ACTION_UP:
					// Clears the flag before the check below, so the up event still reaches the
					// detectors.
					isMove = false;
					break;

				case MotionEvent.ACTION_MOVE:
					if (isMove) {

						// Moves the rect by the delta since the previous event, not since the
						// press, so lastX and lastY must be updated after each move.
						imageView.offsetChooseRect(event.getX() - lastX, event.getY() - lastY, bitmapRect);

						lastX = event.getX();
						lastY = event.getY();
					}
					break;
				}

				// While the choose rect is being dragged, the detectors receive nothing, so the
				// image neither pans nor zooms.
				if (!isMove) {
					if (!mOnScale) {
						mGestureDetector.onTouchEvent(event);
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
						mScaleGestureDetector.onTouchEvent(event);
					}

				}
				return true;
			}
		};

		imageView.setOnTouchListener(ontouchListener);
	}

	/**
	 * onScale records the target scale and focus point and zooms live. onScaleEnd clamps the
	 * result to the view's zoom range, centers the image and clears mOnScale after a delay.
	 */
	private class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float currentMiddleX;
		float currentMiddleY;
		float currentScale;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// onScale 缩放、移动画面到合适的尺寸位置
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// Past the maximum, the zoom animates back and the scale is pinned to mMaxZoom.
				// Below the minimum, it is pinned to mMinZoom. Within range, the recorded scale is
				// applied as it is.
				if (currentScale > imageView.mMaxZoom) {
					imageView.zoomToNoCenterWithAni(
							currentScale / imageView.mMaxZoom,
							1f,
							currentMiddleX,
							currentMiddleY);
					currentScale = imageView.mMaxZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
				} else if (currentScale < imageView.mMinZoom) {
					imageView.zoomToNoCenterWithAni(
							currentScale,
							imageView.mMinZoom,
							currentMiddleX,
							currentMiddleY);
					currentScale = imageView.mMinZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
				} else {
					imageView.zoomToNoCenter(currentScale, currentMiddleX, currentMiddleY);
				}

				imageView.center(true, true);

				// Keeps mOnScale set for 300 ms more, so scroll events arriving right after a
				// pinch are still ignored.
				imageView.postDelayed(new Runnable() {
					public void run() {
						mOnScale = false;
					}
				}, 300);
			}

		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {

			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// The new scale is the current scale times the detector's factor since the last
				// event, for example 1.5 times 1.1 giving 1.65.
				float ns = detector.getScaleFactor() * imageView.getScale();
				currentScale = ns;
				currentMiddleX = mx;
				currentMiddleY = my;
				if (detector.isInProgress()) {
					imageView.zoomToNoCenter(ns, mx, my);
				}
			}
			return true;
		}
	}

	// ////////////////////////////////////////////////////////////////
	// Simple Gesture Listener
	// ////////////////////////////////////////////////////////////////
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			return super.onUp(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused)
				return false;
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView == null)
				return true;
			// With a base zoom below 1, a double tap toggles between scale 1 and 3x at the tap
			// point. Otherwise it toggles around the middle of the zoom range. Example with min 1
			// and max 4, so a midpoint of 2.5: at scale 3 it zooms to 1, and at 1.2 it zooms to 4
			// at the tap.
			if (imageView.mBaseZoom < 1f) {
				if (imageView.getScale() > 2F) {
					imageView.zoomTo(1f);
				} else {
					imageView.zoomToPoint(3f, e.getX(), e.getY());
				}
			} else {
				if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2f) {
					imageView.zoomTo(imageView.mMinZoom);
				} else {
					imageView.zoomToPoint(imageView.mMaxZoom, e.getX(), e.getY());
				}
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mOnScale)
				return true;
			if (mPaused)
				return false;

			ImageViewTouch imageView = getCurrentImageView();

			if (imageView != null) {
				// The distances are the previous position minus the current one, so they are
				// negated to make the image follow the finger.
				imageView.panBy(-distanceX, -distanceY);
				imageView.center(true, true);
				imageView.center(true, true);
			}
			return true;
		}
	}

	/**
	 * Drag state written by the touch listener: the image bounds captured at press, whether a drag
	 * of the choose rect is active, and the last touch point.
	 */
	RectF bitmapRect;
	boolean isMove = false;
	float lastX = 0;
	float lastY = 0;
}
