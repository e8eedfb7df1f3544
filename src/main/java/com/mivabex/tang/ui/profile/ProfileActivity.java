/*
 * Shows the logged-in account's avatar, name and phone and lets the user change them. onCreate
 * fills the views from AccountManager's current account, or sends a logged-out user to
 * EditProfilePhoneActivity and finishes. A receiver for the "account_update" broadcast is
 * registered in onCreate and unregistered in onDestroy, and it re-reads the account into the same
 * views. Tapping the avatar row opens a CustomMenu whose gallery and camera items start a pick or
 * a capture. onActivityResult then hands EditHeadActivity either the picked content URI or the
 * path of head.jpg on external storage, which camera shots reach after an EXIF rotation pass.
 */
package com.mivabex.tang.ui.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CircleImageView;
import com.mivabex.tang.view.CustomMenu;
import com.mivabex.tang.view.CustomMenuItem;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MenuItemCallBack;

import common.image.DiskTools;
import common.image.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人资料编辑页面
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener,
		MenuItemCallBack {

	private CustomTitleLayout title;

	private LinearLayout headLayout;
	private LinearLayout accountLayout;
	private LinearLayout nameLayout;

	private CircleImageView profileHead;
	private TextView profileAccount;
	private TextView profileName;

	/**
	 * Account snapshot taken once in initView; the later refreshes in the receiver read
	 * AccountManager again rather than this field.
	 */
	private AccountModel model;

	/**
	 * Progress dialog shown while a camera photo is being rotated; initView creates it before
	 * anything can show it.
	 */
	CustomProgressDialog dialog;

	/**
	 * open profile activity
	 * 
	 * @param context
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, ProfileActivity.class);
		// A non-Activity context, such as the application, has no task to join, so the intent
		// needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_layout);
		// initView may call finish() when there is no account, but onCreate still goes on to
		// register the receiver. onDestroy's unregister relies on that registration always
		// happening.
		initView();
		// 注册更新资料的广播
		registerReceiver(updateReceiver, new IntentFilter(
				"account_update"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver); // 卸载更新资料的广播
	}

	private void findViews() {
		title = (CustomTitleLayout) findViewById(R.id.title);

		headLayout = (LinearLayout) findViewById(R.id.head_layout);
		profileHead = (CircleImageView) findViewById(R.id.profile_head);
		accountLayout = (LinearLayout) findViewById(R.id.account_layout);
		profileAccount = (TextView) findViewById(R.id.profile_account);
		nameLayout = (LinearLayout) findViewById(R.id.name_layout);
		profileName = (TextView) findViewById(R.id.profile_name);

		headLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		accountLayout.setOnClickListener(this);

	}

	private void initView() {
		// The dialog is created before the possible early return below, so it is set even on the
		// logged-out path.
		dialog = new CustomProgressDialog(this);

		findViews();
		model = AccountManager.getInstance().getAccount();
		if (model == null) { // logged out: the SMS login comes first
			EditProfilePhoneActivity.show(this, EditProfilePhoneActivity.FROM_BIND);
			finish();
			return;
		}
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		profileName.setText(model.getName());
		profileAccount.setText(model.getPhone());
		initHead();

	}

	/**
	 * Reads AccountManager again instead of using model, so the account must exist when this runs;
	 * the receiver checks for that before calling it.
	 */
	private void initHead() {
		profileHead.setUrl(
				AccountManager.getInstance().getAccount().getHeadUrl(),
				AppEnv.DEFAULT_HEAD_USER);
	}

	private void initName() {
		profileName.setText(AccountManager.getInstance().getAccount().getName());
	}

	private void initPhone() {
		profileAccount.setText(AccountManager.getInstance().getAccount()
				.getPhone());
	}

	@Override
	public void onClick(View v) {
		// Ids 1 and 2 are the same values given to the gallery and camera entries in
		// ShowPickDialog. The camera case tells the camera app to write the full-size photo to
		// head.jpg on external storage, the same file that onActivityResult later reads and
		// rewrites.
		switch (v.getId()) {
		case PHOTO_REQUEST_GALLERY:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_UNSPECIFIED);
			startActivityForResult(intent, PHOTO_REQUEST_GALLERY);

			break;
		case PHOTO_REQUEST_CAMERA:
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 调用相机拍照
			intent1.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "head.jpg")));

			startActivityForResult(intent1, PHOTO_REQUEST_CAMERA);
			break;
		case R.id.head_layout:
			ShowPickDialog();
			break;
		case R.id.name_layout:
			EditProfileNameActivity.show(this);
			break;
		case R.id.account_layout:
			EditProfilePhoneActivity.show(this, EditProfilePhoneActivity.FROM_BIND);
			break;
		default:
			break;
		}
	}

	/***
	 * 
	 * 修改头像对话框
	 */
	private void ShowPickDialog() {
		// This activity is both the menu's owner and its MenuItemCallBack, so Obtain builds each
		// row. The cancel entry's value 3 matches no case in onClick or onActivityResult.
		CustomMenu menu = new CustomMenu(this, this);
		List<CustomMenuItem> itemList = new ArrayList<CustomMenuItem>();
		itemList.add(new CustomMenuItem("选择图片",
				PHOTO_REQUEST_GALLERY));
		itemList.add(new CustomMenuItem("拍照",
				PHOTO_REQUEST_CAMERA));
		itemList.add(new CustomMenuItem("取消", 3));
		menu.setMenuList(itemList);
		menu.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode == RESULT_OK) {
			// Only RESULT_OK is handled; a cancelled pick or capture goes straight to super.
			switch (requestCode) {
			case PHOTO_REQUEST_GALLERY:
				// A gallery result is a content URI, passed as a string in the first slot with the
				// file path null; the camera case fills the second slot instead.
				EditHeadActivity.show(this, data
						.getData().toString(), null);
				break;

			case PHOTO_REQUEST_CAMERA:
				// The rotation pass decodes and rewrites a full-size image, so it runs off the
				// main thread. The dialog is shown in onPreExecute and dismissed in onPostExecute
				// before EditHeadActivity opens.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						dialog.setMessage("处理中...");
						dialog.getDialog().show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						File temp = new File(Environment
								.getExternalStorageDirectory()
								+ "/"
								+ "head.jpg");

						int degrees = readPictureDegree(temp.getPath());
						// Only a rotated photo is rewritten: the bitmap is loaded turned by
						// degrees and saved over head.jpg, so EditHeadActivity gets upright
						// pixels. At 0 the file is left as the camera wrote it.
						if (degrees != 0) {
							Bitmap bt = ImageUtils.loadBitmapWithSizeCheck(temp,
									degrees);
							DiskTools.saveBitmapToPath(Environment
									.getExternalStorageDirectory().getPath(),
									"head.jpg",
									ImageUtils.getBitmapBytes(bt));
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						dialog.getDialog().dismiss();
						EditHeadActivity.show(ProfileActivity.this, null, Environment
								.getExternalStorageDirectory() + "/"
								+ "head.jpg");
					}

				}.execute();
				break;

			default:
				break;
			}
		}
		// super is called for every result, whether it was handled above or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 旋转图片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		// Builds a new bitmap of the whole source turned by angle degrees, with filtering on, and
		// leaves the source as it is. For 90 or 270 the result's sides swap, so 400x300 becomes
		// 300x400.
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path) {
		// Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives
		// 180 and ROTATE_270 gives 270. A missing tag reads as ORIENTATION_NORMAL, and that, the
		// mirrored orientations and an IOException all give 0, which makes the camera task skip
		// rewriting the file.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	@Override
	public View Obtain(CustomMenuItem item, LayoutInflater layoutInflater) {
		// Builds each menu row as a clickable, centred 18sp TextView titled from the item, with
		// its colour read through the application context's resources.
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(MainApplication.getContext().getResources()
				.getColor(R.color.edit_text));
		tv.setText(item.getTitle());
		tv.setBackgroundResource(R.drawable.menu_item_bg);
		tv.setClickable(true);
		return tv;
	}

	/**
	 * Created as a field initializer, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each refresh reads the current account from AccountManager, so changes saved on the
			// edit screens show up while this page stays open. A logout leaves the fields as they are.
			if (AccountManager.getInstance().getAccount() == null) {
				return;
			}
			initHead();
			initName();
			initPhone();
		}
	};

	// 头像相关变量
	private static final String IMAGE_UNSPECIFIED = "image/jpeg";

	// 使用照相机拍照获取图片
	private static final int PHOTO_REQUEST_CAMERA = 2;
	// 使用相册中的图片
	private static final int PHOTO_REQUEST_GALLERY = 1;
}
