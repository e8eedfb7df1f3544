/*
 * Shows the waiting screen after an order is sent: a map with the user's position and courier
 * markers, a 45-second countdown, and a result panel once a courier takes the order. A courier can
 * be reported three ways. One is a status broadcast that matches this order id. Another is a
 * status request repeated every 3 seconds. The last is the countdown running out. Each path checks
 * whether resultLayout is already visible, so only the first one switches the panels. The isCancel
 * flag is shared by the back, title, countdown, cancel and destroy paths to stop the polling loop.
 * Cancelling the order deletes the local record and broadcasts the deletion.
 */
package com.mivabex.tang.ui.send;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.PostManModel;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.CancelReceiptRequest;
import com.mivabex.tang.net.api.GetReceiptStatusRequest;
import com.mivabex.tang.net.api.GetReceiptStatusResponse;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.notification.MivabexNotificationManager;
import com.mivabex.tang.notification.MivabexNotificationModel;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;
import com.mivabex.tang.view.CircleImageView;
import com.mivabex.tang.view.CustomAlertDialog;
import com.mivabex.tang.view.CustomMenu;
import com.mivabex.tang.view.CustomMenuItem;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MenuItemCallBack;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WaitingActivity extends BaseActivity implements
		AMapLocationListener, OnClickListener,MenuItemCallBack{
	private AMap aMap;
	private ImageView locationNow;
	private MapView mapView;
	private UiSettings mUiSettings;
	private CustomProgressDialog dialog;

	/**
	 * Created once on the first known position and then only moved, so the map never holds more
	 * than one user marker.
	 */
	private Marker nowMarker;
	/**
	 * Stays null until a nonzero start position or a location fix arrives; updateMyLocation and
	 * the locate button do nothing while it is null.
	 */
	private LatLng latlng;

	private LocationManagerProxy mAMapLocationManager;

	private double lat;
	private double lng;

	/**
	 * Filled from the JSON list in EXTRA_POSTMAN; it stays null when that extra is empty, and
	 * initPostMan is then never called.
	 */
	private List<PostManModel> postList;

	public static final String EXTRA_POSTMAN = "post_man";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_LAT = "lat";
	public static final String EXTRA_LNG = "lng";

	/**
	 * Order id from EXTRA_ID, or -1 if the extra is missing. It is used to filter broadcasts, poll
	 * status, cancel, and open the detail screen.
	 */
	private int id;

	private TextView waitingInfo;
	private View waitingLayout;
	private View resultLayout;
	private View bottomLayout;
	Animation animation;
	Animation outAnimation;

	private View phoneCallBt;
	private CircleImageView companyHead;
	private TextView postManName;
	private TextView postManId;
	private TextView postManCompany;
	private TextView companyInfo;

	private View receiptDetailBt;
	private View homeBt;
	private Button cancelBt;

	/**
	 * Number for the dial menu. It comes from the notification, the status response, or a fixed
	 * fallback when the countdown ends; the dial menu only opens when it is non-empty.
	 */
	private String phone;

	/**
	 * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
	 * is added only in that case.
	 */
	public static void show(Context context, String postMan, int id, double lat,
			double lng) {
		Intent intent = new Intent(context, WaitingActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_POSTMAN, postMan);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_LAT, lat);
		intent.putExtra(EXTRA_LNG, lng);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Setting isCancel before finishing stops deGetStatusDelayed from queuing another poll on
		// the shared handler.
		isCancel = true;
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting_layout);
		mapView = (MapView) findViewById(R.id.map);
		// The map view must get onCreate before init calls getMap; the other lifecycle methods
		// below forward to it the same way.
		mapView.onCreate(savedInstanceState);

		init();
		// Registered here and removed in onDestroy, so broadcasts are only handled while this
		// screen exists.
		registerReceiver(updateReceiver, new IntentFilter(
				MivabexNotificationManager.ACTION_NOTIFICATION_STATUS));
	}

	private void init() {
		animation = AnimationUtils.loadAnimation(this, R.anim.activity_top_in);
		outAnimation = AnimationUtils.loadAnimation(this,
				R.anim.activity_bottom_out);
		dialog = new CustomProgressDialog(this);
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				isCancel = true;
				if (timer != null) {
					try {
						timer.cancel();
					} catch (Exception e) {
					}
				}
				finish();
			}
		});

		receiptDetailBt = findViewById(R.id.detail_bt);
		homeBt = findViewById(R.id.home_bt);
		phoneCallBt = findViewById(R.id.postman_phone);
		postManName = (TextView) findViewById(R.id.postman_name);
		postManId = (TextView) findViewById(R.id.postman_id);
		postManCompany = (TextView) findViewById(R.id.post_man_company);
		companyInfo = (TextView) findViewById(R.id.company_info);
		companyHead = (CircleImageView) findViewById(R.id.postman_head);
		receiptDetailBt.setOnClickListener(this);
		homeBt.setOnClickListener(this);
		phoneCallBt.setOnClickListener(this);
		companyHead.setImageResource(R.drawable.sf_logo);
		cancelBt = (Button) findViewById(R.id.cancel_bt);

		// Map settings run once: default location button and zoom controls are hidden, the logo
		// goes bottom-right, and the zoom is set to 15.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
		}

		locationNow = (ImageView) findViewById(R.id.location_now);
		locationNow.setOnClickListener(this);
		String postManString = getIntent().getStringExtra(EXTRA_POSTMAN);

		// Missing lat and lng extras default to 0, which the check near the end of init treats as
		// having no start position.
		id = getIntent().getIntExtra(EXTRA_ID, -1);
		lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
		lng = getIntent().getDoubleExtra(EXTRA_LNG, 0);

		// initPostMan needs aMap, so it must run after the map setup above.
		if (!TextUtils.isEmpty(postManString)) {
			postList = AppUtils.gson.fromJson(postManString,
					new TypeToken<List<PostManModel>>() {
					}.getType());
			initPostMan();
		}
		waitingInfo = (TextView) findViewById(R.id.wating_info);
		waitingLayout = findViewById(R.id.calling_layout);
		resultLayout = findViewById(R.id.result_layout_1);
		bottomLayout = findViewById(R.id.bottom_layout);

		// The timer must start only after waitingInfo is found, because onTick writes to it;
		// likewise the first poll must wait until resultLayout is found.
		timer.start();

		cancelBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				new CustomAlertDialog(WaitingActivity.this)
						.setTitle("确认")
						.setMessage("确定取消该运单？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ReportManager.getInstance()
												.addBehavior(ReportCode.SEND_CANCEL_IN_WAITING);
										// Runs only after the user confirms in the dialog; the
										// negative button just closes it.
										doCancel();
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		// Both coordinates must be nonzero; a default 0 in either leaves latlng null until a
		// location fix arrives.
		if (lat != 0 && lng != 0) {
			latlng = new LatLng(lat, lng);
		}
		updateMyLocation();
		deGetStatusDelayed();
	}

	/**
	 * Ticks once a second for 45000 ms. Each tick shows the whole seconds left, for example 44999
	 * / 1000 gives 44.
	 */
	CountDownTimer timer = new CountDownTimer(45000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			waitingInfo.setText("正在为您呼叫，请您耐心等待" + millisUntilFinished / 1000
					+ "秒");
		}

		@Override
		public void onFinish() {
			// When time runs out, polling stops and update(null) shows the fallback result with no
			// courier details.
			isCancel = true;
			update(null);
		}
	};

	private boolean isCancel = false;
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String data = intent
					.getStringExtra(MivabexNotificationManager.EXTRA_DATA);
			if (!TextUtils.isEmpty(data)) {
				MivabexNotificationModel model = MivabexNotificationModel
						.fromJson(data);
				// Only notifications whose order id equals this screen's id are handled; others,
				// or JSON that parses to null, are ignored.
				if (model != null && id == model.getContent().getOrder_id()) {
					update(model);

				}
			}
		}
	};

	/**
	 * Runs only while resultLayout is hidden, so later calls from the timer or other broadcasts
	 * are ignored. A null model means the countdown ended: courier fields are hidden and the fixed
	 * company text and number are shown. A non-null model fills in the courier's details and stops
	 * the countdown.
	 */
	private void update(MivabexNotificationModel model) {
		if (resultLayout.getVisibility() != RelativeLayout.VISIBLE) {
			bottomLayout.startAnimation(outAnimation);
			bottomLayout.setVisibility(View.GONE);
			resultLayout.setVisibility(View.VISIBLE);
			resultLayout.startAnimation(animation);
			title.setMidText("下单成功");
			cancelBt.setText("取消运单");
			waitingInfo.setText("恭喜您下单成功，请耐心等待快递员上门取件");

			if (model == null) {
				postManId.setVisibility(View.GONE);
				postManCompany.setVisibility(View.GONE);
				postManName.setVisibility(View.GONE);
				companyInfo.setVisibility(View.VISIBLE);
				companyInfo.setText("顺丰速运");
				phone = "4008111111";
			} else {
				phone = model.getContent().getPhone();
				postManId.setVisibility(View.VISIBLE);
				postManCompany.setVisibility(View.VISIBLE);
				postManName.setVisibility(View.VISIBLE);
				companyInfo.setVisibility(View.GONE);
				postManCompany.setText(model.getContent().getCompany());
				postManName.setText(model.getContent().getName());
				postManId.setText("工号:" + model.getContent().getJob_num());
				timer.cancel();
			}

		}
	}

	/**
	 * Polls the order status once. A successful response with a job number switches to the result
	 * panel; any response then goes to deGetStatusDelayed, which stops the loop once the panel is
	 * visible.
	 */
	private void doGetStatus() {

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					// An APIError with this one code ends polling. Every other error, and every
					// non-API error, retries after the usual delay.
					if (apiError.getErrorCode() != -32702) {
						deGetStatusDelayed();
					}
				} else {
					deGetStatusDelayed();
				}
			}
		};

		Response.Listener<GetReceiptStatusResponse> listener = new Listener<GetReceiptStatusResponse>() {

			@Override
			public void onResponse(GetReceiptStatusResponse response) {

				// A response only counts as an assignment if it has a job number. Empty company
				// and name fields keep whatever text the layout already shows.
				if (response != null && !TextUtils.isEmpty(response.job_num)
						&& resultLayout.getVisibility() != RelativeLayout.VISIBLE) {
					bottomLayout.startAnimation(outAnimation);
					bottomLayout.setVisibility(View.GONE);
					resultLayout.setVisibility(View.VISIBLE);
					resultLayout.startAnimation(animation);
					title.setMidText("下单成功");
					waitingInfo.setText("恭喜您下单成功，请耐心等待快递员上门取件");
					phone = response.phone;
					postManId.setVisibility(View.VISIBLE);
					postManCompany.setVisibility(View.VISIBLE);
					postManName.setVisibility(View.VISIBLE);
					companyInfo.setVisibility(View.GONE);

					if (!TextUtils.isEmpty(response.company)) {
						postManCompany.setText(response.company);
					}

					if (!TextUtils.isEmpty(response.name)) {
						postManName.setText(response.name);
					}

					if (!TextUtils.isEmpty(response.job_num)) {
						postManId.setText("工号:" + response.job_num);
					}

					// The countdown stops here so its onFinish cannot later overwrite the panel
					// with the fallback details.
					timer.cancel();
				}

				deGetStatusDelayed();
			}
		};

		GetReceiptStatusRequest request = new GetReceiptStatusRequest(listener,
				errorListener,
				new TypeToken<ApiResponse<GetReceiptStatusResponse>>() {
				}.getType());
		request.order_id = id;

		HttpRequestSender.getInstance().send(request);
	}

	/**
	 * Schedules the next poll 3 seconds later on the shared application handler, but only while no
	 * result is shown and isCancel is false. This check is the only thing that ends the loop.
	 */
	private void deGetStatusDelayed() {
		if (resultLayout.getVisibility() != RelativeLayout.VISIBLE&&!isCancel) {
			MainApplication.mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doGetStatus();
				}

			}, 3 * 1000);
		}
	}

	/**
	 * The progress dialog stays up until the request returns. On error it shows the server
	 * message, or a network-error check for non-API errors, and then closes the dialog.
	 */
	private void doCancel() {
		dialog.getDialog().show();
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				dialog.getDialog().dismiss();
			}
		};

		Response.Listener<ResultResponse> listener = new Listener<ResultResponse>() {

			@Override
			public void onResponse(ResultResponse response) {
				if (response != null) {
					// Marks the screen cancelled so any poll still queued won't reschedule. It
					// also removes the stored receipt and broadcasts "action_delete" with the id
					// so other screens can drop it.
					isCancel = true;
					dialog.getDialog().dismiss();
					ToastUtil.showToast("运单已被取消", Toast.LENGTH_SHORT);
					ReceiptDaoHelper.getInstance().deleteById(id);
					Intent intent=new Intent("action_delete");
					intent.putExtra(EXTRA_ID, id);
					sendBroadcast(intent);
					finish();
				}
			}
		};

		CancelReceiptRequest request = new CancelReceiptRequest(listener,
				errorListener,
				new TypeToken<ApiResponse<ResultResponse>>() {
				}.getType());
		request.id = id;

		HttpRequestSender.getInstance().send(request);
	}

	/**
	 * Adds the user marker the first time a position is known, then moves it and recentres the
	 * camera without changing the zoom.
	 */
	private void updateMyLocation() {
		if (latlng != null) {
			if (nowMarker == null) {
				nowMarker = aMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.location))
						.anchor(0.5f, 0.5f));
			}
			nowMarker.setPosition(latlng);
			CameraUpdate now = CameraUpdateFactory.changeLatLng(latlng);
			aMap.moveCamera(now);
		}
	}

	private void initPostMan() {
		// Places one courier marker per entry at its lat/lng. These markers are never stored, so
		// they are not moved or removed later.
		for (PostManModel model : postList) {
			LatLng position = new LatLng(model.getLat(), model.getLng());
			aMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.location_postman))
					.position(position).anchor(0.5f, 0.5f));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.v("map", "========wait====onDestroy==================");
		// Stops both the countdown and the polling loop before the map is torn down and the
		// receiver is removed.
		isCancel = true;
		timer.cancel();
		// The location manager is released only when it is non-null, and then cleared.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
		mapView.onDestroy();
		unregisterReceiver(updateReceiver);
	}

	/**
	 * These framework location callbacks do nothing; only the AMapLocation overload below handles
	 * fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		LatLng now = new LatLng(aMapLocation.getLatitude(),
				aMapLocation.getLongitude());
		// On the first fix, when no start position was passed, the camera jumps there at zoom 15.
		// Later fixes only move the marker and recentre.
		if (latlng == null) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(now, 15));
		}
		latlng = now;
		updateMyLocation();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.location_now:
			if (latlng != null) {
				// The camera recentres on the user and keeps the current zoom, animating over 600
				// ms.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng,
						aMap.getCameraPosition().zoom), 600, null);
			}
			break;
		case R.id.home_bt:
			MainActivity.show(this);
			finish();
			break;
		case R.id.detail_bt:
			ReceiptDetailActivity.show(this, id);
			finish();
			break;
		// The id 1 matches the id given to the dial menu item built below.
		case 1:
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + phone));
			startActivity(intent);
			break;
		case R.id.postman_phone:
			// The menu offers dialing the current phone number (id 1) or cancelling (id 2), and
			// only opens when a number is known.
			if (!TextUtils.isEmpty(phone)) {
				CustomMenu menu = new CustomMenu(this, this);
				List<CustomMenuItem> itemList = new ArrayList<CustomMenuItem>();
				itemList.add(new CustomMenuItem("拨打:" + phone, 1));
				itemList.add(new CustomMenuItem("取消", 2));
				menu.setMenuList(itemList);
				menu.show();
			}
			break;

		}
	}

	@Override
	public View Obtain(CustomMenuItem item, LayoutInflater layoutInflater) {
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
}
