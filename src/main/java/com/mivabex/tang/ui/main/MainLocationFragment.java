/*
 * Shows the user's position on an AMap map and surrounds it with nearby courier and station
 * markers that can be tapped to open a details panel. Startup runs in a fixed order: onCreateView
 * inflates mRootView, then onViewCreated calls initView, which creates the map, wires listeners
 * and calls startLocation. A location fix goes to onLocationChanged, then updateMyLocationMark,
 * which moves the camera, starts a reverse geocode and asks the server for couriers.
 * onRegeocodeSearched and updateMark then label the location marker through render. The fields
 * latlng, poiMoel and oldPoiModel carry the current point and its label between these callbacks. A
 * Timer resends the courier request while the fragment is resumed, and unread-message counts come
 * back from a database thread through the handler field.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMapClickListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.CourierModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.ExpressSeviceInfoModel;
import com.mivabex.tang.data.PoiModel;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptsManager;
import com.mivabex.tang.data.StationModel;
import com.mivabex.tang.data.UnReadModel;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.MatchCourierRequest;
import com.mivabex.tang.net.api.MatchCourierResponse;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.ui.address.SelectAddressActivity;
import com.mivabex.tang.ui.chat.INewMessageCallback;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.ui.receiptlist.WaitingListActivity;
import com.mivabex.tang.ui.send.AddReceiverAddressActivity;
import com.mivabex.tang.ui.send.AddSenderAddressActivity;
import com.mivabex.tang.view.CircleImageView;
import com.mivabex.tang.view.CustomPopupMenu;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.ExpressServiceInfoView;
import com.mivabex.tang.view.OnEditTextChange;
import com.umeng.analytics.MobclickAgent;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.NetUtil;
import common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页的定位展示fragment
 * 
 */
public class MainLocationFragment extends BaseFragment implements
		AMapLocationListener, OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener, OnEditTextChange,
		OnCameraChangeListener, OnInfoWindowClickListener, InfoWindowAdapter,INewMessageCallback,OnMarkerClickListener,OnMapClickListener {
	/**
	 * Public broadcast actions that makeIntentFilter puts in its filter.
	 */
	public static final String ACTION_UPDATE_RECEIPT_WAITING_LIST = "update_receipt_waiting_list";
	public static final String ACTION_UPDATE_NEW_MESSAGE = "update_new_message";
	/** 标题栏 */
	private CustomTitleLayout title;

	/**
	 * Set in onCreateView; every findViewById in initView and initTitle goes through it, so those
	 * methods need onCreateView to have run first.
	 */
	private View mRootView;
	/** 高德地图MAP */
	private MapView mapView;

	/** 高德地图 */
	private AMap aMap;
	/** 高德地图位置控制器 */
	private LocationManagerProxy mAMapLocationManager;
	private UiSettings mUiSettings;
	
	/**
	 * Bottom details panel that slides in when a courier or station marker is selected;
	 * postmanLayout and stationLayout take turns inside it, one VISIBLE and the other GONE.
	 */
	private View postmanInfoLayout;
	private CircleImageView headView;
	private View postmanLayout;
	private View stationLayout;
	/**
	 * Its click listener is replaced on each selection, so it always dials the phone of the
	 * courier or station selected last.
	 */
	private ImageView callView;
	private TextView postmanName;
	private TextView postmanCompany;
	private RatingBar postmanRating;
	
	/**
	 * Filled from the selected model's service list on a posted Runnable; when that list is empty,
	 * the view is GONE and the hint is INVISIBLE.
	 */
	private ExpressServiceInfoView expressServiceInfoView;
	private TextView expressSericeInfoHint;
	
	private TextView stationName;
	private TextView stationAddress;
	
	/** 接口参数 定位维度 */
	private LatLng latlng;
	LatLng ll;
	/** 寄快递 按钮 */
	private Button callBt;

	/** 地图marker */
	private Marker nowMarker;
	/** 地址搜索器 */
	private GeocodeSearch geocoderSearch;
	/** 左上角 新消息 提示 */
	private TextView topNew;
	/** 左上角 收件提示 */
	private TextView topTitle;
	/** 左上角 提示布局 */
	private View topLayout;
	/** 返回到当前位置 */
	private ImageView locationNow;

	/**
	 * A non-null timer means the periodic courier refresh is running; startRefreshCourierList
	 * checks this so repeated onResume calls do not stack timers.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Set only by the one-argument constructor.
	 */
	IFragmentCallback callBack;

	CustomPopupMenu menu;

	private CustomProgressDialog dialog;
	/**
	 * Slide-in and slide-out animations for postmanInfoLayout, loaded in initView.
	 */
	protected Animation inAnimation;
	protected Animation outAnimation;
	/**
	 * Number of stations in the last accepted courier response. It is written by getCourierList's
	 * listener just before updateStationMarker and read by initStationHint, and it stays 0 until
	 * the first response.
	 */
	private int stationCount = 0;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 * DbOpHandlerThread replies here with the unread count, so initNewMessage touches views on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DbOpType.QUERY_WAITING_MESSAGE_UNREAD: {
				// The database thread must put an Integer in obj; unboxing a null or casting
				// another type would throw here.
				int count = (Integer) msg.obj;
				initNewMessage(count);
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Public no-argument constructor, which Android needs to re-create the fragment; callBack
	 * stays null in this case.
	 */
	public MainLocationFragment() {
		super();
	}

	public MainLocationFragment(IFragmentCallback callBack) {
		super();
		this.callBack = callBack;
	}

	/**
	 * 注册receiver用的IntentFilter
	 * 
	 * @return
	 */
	public IntentFilter makeIntentFilter() {
		// Holds both public actions and two literal ones; the caller registers its receiver with
		// this filter.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_UPDATE_RECEIPT_WAITING_LIST);
		intentFilter.addAction(ACTION_UPDATE_NEW_MESSAGE);
		intentFilter.addAction("action_insert");
		intentFilter.addAction("action_delete");
		return intentFilter;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		mRootView = inflater.inflate(R.layout.fragment_location_layout,
				container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView needs savedInstanceState because it passes it on to mapView.onCreate.
		initView(savedInstanceState);
		// The callback is registered only after initView has found topNew, because onChange leads
		// to initNewMessage, which writes to that view.
		UnreadMessageManager.getInstance().registerCallback(this);
	}

	private void initTopHint() {
		// 获取本地待揽件的数量并显示
		long count = ReceiptDaoHelper.getInstance().count(
				RECEIPT_TYPE.WAITING.getCode());
		if (count > 0) {
			topLayout.setVisibility(View.VISIBLE);
			topTitle.setText(count + "件待寄快递");
		} else {
			topLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Always shows topLayout. The text depends on stationCount, which still holds its previous
	 * value when this runs from the request error listener.
	 */
	private void initStationHint() {
		topLayout.setVisibility(View.VISIBLE);
		if (stationCount > 0) {
			topTitle.setText("附近共有 " + stationCount + " 个站点可以为您提供服务");
		} else {
			topTitle.setText("请点击右上角切换到快递公司列表");
		}
	}

	/**
	 * 显示新消息数
	 * 
	 * @param count
	 */
	private void initNewMessage(int count) {
		// Caps the badge text: 150 shows "99+", 42 shows "42", and zero or a negative count hides
		// the badge.
		if (count > 0) {
			topNew.setVisibility(View.VISIBLE);
			if (count > 99)
				topNew.setText("99+");
			else
				topNew.setText("" + count);
		} else {
			topNew.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 通过数据库请求新消息
	 */
	private void doGetNewMessageCount() {
		// A null map hides the badge straight away. Otherwise the count is worked out on
		// DbOpHandlerThread, which gets handler as its reply target.
		Map<Integer, UnReadModel> list = UnreadMessageManager.getInstance()
				.getUnreadList();
		if (list == null) {
			initNewMessage(0);
			return;
		}
		DbOpHandlerThread
				.getInstance()
				.sendMessage(
						DbOpHandlerThread.getInstance().ObtainMessage(
								DbOpType.QUERY_WAITING_MESSAGE_UNREAD,
								new DbOpParam(handler, list)));
	}

	/**
	 * 初始化布局
	 * 
	 * @param savedInstanceState
	 */
	private void initView(Bundle savedInstanceState) {
		// Loaded on each initView, so a re-created view gets fresh animations and a fresh dialog.
		inAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_bottom_in);
		outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_bottom_out);
		dialog = new CustomProgressDialog(getActivity());
		dialog.setMessage("请稍后...");

		initTitle();

		topLayout = mRootView.findViewById(R.id.top_layout);
		topTitle = (TextView) mRootView.findViewById(R.id.top_hint_title);
		topNew = (TextView) mRootView.findViewById(R.id.top_hint_new);
		// The badge starts GONE, and initNewMessage makes it visible once a positive count
		// arrives.
		topNew.setVisibility(View.GONE);
		mapView = (MapView) mRootView.findViewById(R.id.map);
		// 快递员信息布局
		postmanInfoLayout = mRootView.findViewById(R.id.postman_info_layout);
		headView = (CircleImageView)mRootView.findViewById(R.id.postman_and_station_head);
		callView = (ImageView)mRootView.findViewById(R.id.phone_icon);
		postmanLayout  = mRootView.findViewById(R.id.postman_layout);
		stationLayout = mRootView.findViewById(R.id.station_layout);
		
		postmanName  = (TextView)mRootView.findViewById(R.id.postman_name);
		postmanCompany  = (TextView)mRootView.findViewById(R.id.postman_company);
		
		stationName = (TextView)mRootView.findViewById(R.id.station_name);
		stationAddress = (TextView)mRootView.findViewById(R.id.station_address);
		
		postmanRating  = (RatingBar)mRootView.findViewById(R.id.postman_rating);
		
		callBt = (Button) mRootView.findViewById(R.id.call_bt);
		
		expressServiceInfoView = (ExpressServiceInfoView)mRootView.findViewById(R.id.express_service_info);
		expressSericeInfoHint = (TextView)mRootView.findViewById(R.id.express_service_info_hint);
		// Tapping the hint opens the waiting-parcel list and tags it as opened from the main
		// screen.
		topLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WaitingListActivity.show(getActivity(), WaitingListActivity.FROM_MAIN);
			}
		});

		// Hidden until initStationHint first runs, after a courier response or request error.
		topLayout.setVisibility(View.GONE);

		// Stays disabled until onLocationChanged gets a non-zero fix; startLocation disables it
		// again on each new attempt.
		callBt.setEnabled(false);
		// The click picks a screen in this order: no login token or no sender address opens the
		// sender form; otherwise stored addresses decide between the selection screen and the
		// receiver form.
		callBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (TextUtils.isEmpty(AccountManager.getInstance().getToken())
						|| AccountManager.getInstance().getSenderAddressModel() == null) {
					// 未登录、未设置发件地址
					AddSenderAddressActivity.show(getActivity());
				} else {
					// 已设置发件地址
					long count = AddressDaoHelper.getInstance().count(0);
					// AddressDaoHelper.count(0) uses the same 0 that is passed to
					// SelectAddressActivity; one or more stored addresses lead to the selection
					// screen, which reports back under REQUEST_CODE_SELECT_RECEIVER_ADDRESS.
					if (count > 0) {
						// 已设置收件地址
						SelectAddressActivity.show(getActivity(),
							MainActivity.REQUEST_CODE_SELECT_RECEIVER_ADDRESS,
							0);
					} else {
						// 未设置收件地址
						AddReceiverAddressActivity.show(getActivity());
					}
				}
			}
		});
		// Must come before mapView.getMap() below; it gets savedInstanceState so the map can
		// restore what onSaveInstanceState stored.
		mapView.onCreate(savedInstanceState);// 此方法必须调用

		// Listeners, UI settings and the starting zoom of 15 are applied only when aMap is first
		// obtained.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setOnInfoWindowClickListener(this);// 设置点击InfoWindow事件监听器
			aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
			aMap.setOnMarkerClickListener(this);//设置marker监听器
			aMap.setOnMapClickListener(this);//设置地图的监听器
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
			mUiSettings.setZoomControlsEnabled(false);// 设置地图缩放控件(加减号)
			mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);// 设置logo显示位置
			/** 参数1： 缩放等级在3-19，其中 3-（国家地图）、4-5（省地图）、8-10（市级地图）、11-13（区域地图）、
			 *  14-15（区县地图）、16-19（街道地图） */
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
		}
		// Starts a one-shot location request; the result comes back asynchronously in
		// onLocationChanged(AMapLocation).
		startLocation();
		// 地图移动监听
		aMap.setOnCameraChangeListener(this);
		// 地址解析器设置
		geocoderSearch = new GeocodeSearch(getActivity());
		// Reverse-geocode results from getPoiList come back to onRegeocodeSearched.
		geocoderSearch.setOnGeocodeSearchListener(this);

		locationNow = (ImageView) mRootView.findViewById(R.id.location_now);
		locationNow.setOnClickListener(this);
		
		
		// Only a logged-in user (non-empty token) refreshes waiting receipts from the server.
		if(!TextUtils.isEmpty(AccountManager.getInstance().getToken())){
			ReceiptsManager.getInstance().getReceiptListFromServer(RECEIPT_TYPE.WAITING,null,-1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwarded so the map saves its state in the same bundle that mapView.onCreate reads
		// later.
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 主页initView时手机从锁屏状态切换，当前执行的方法 加入队列（防并发）
	 */
	public void onResume() {
		super.onResume();
		// mapView.onResume runs later, when MainApplication.mHandler handles this Runnable, not
		// inside this call.
		MainApplication.mHandler.post(new Runnable() {

			public void run() {
				DebugLog.v("map", "========main====onResume==================");
				mapView.onResume();
			}
		});
		// Each resume restarts the courier refresh timer that onPause stopped and reloads the
		// unread badge.
		startRefreshCourierList();
		doGetNewMessageCount();
	}
	
	private void startRefreshCourierList(){
		DebugLog.v("location", "=============startRefreshCourierList==============");
		// The first run comes after 30*1000 ms (30 s), then one every 60*1000 ms (60 s). The task
		// runs on the Timer's own thread and skips the request while latlng is still null.
		if(timer==null){
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if(latlng!=null)
						getCourierList(new LatLonPoint(latlng.latitude,latlng.longitude));
				}
			};
			timer.schedule(timerTask, 30*1000, 60*1000);
		}
	}
	
	private void stopRefreshCourierList(){
		DebugLog.v("location", "=============stopRefreshCourierList==============");
		// Both are cancelled and set to null. A cancelled java.util.Timer cannot be scheduled
		// again, so the next start must build a new one.
		if(timer!=null){
			timerTask.cancel();
			timer.cancel();
			timer = null;
			timerTask = null;
		}
	}

	/**
	 * 暂停地图并停止刷新快递员列表
	 */
	public void onPause() {
		super.onPause();
		DebugLog.v("map", "=======main=====onPause==================");
		mapView.onPause();
		stopRefreshCourierList();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		title = (CustomTitleLayout) mRootView.findViewById(R.id.title);
		// Left button closes the hosting activity.
		title.setLeftClickListener(new OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// Right button casts the hosting activity to IFragmentCallback, so any host without that
		// interface would throw ClassCastException here.
		title.setRightClickListener(new OnClickListener() {

			public void onClick(View v) {
				((IFragmentCallback) getActivity()).switchFragment(MainLocationFragment.this);
			}
		});
	}

	/**
	 * 当View移除时，先关闭地图
	 */
	public void onDestroyView() {
		super.onDestroyView();
		// Location updates stop before the map view is destroyed, so no location callback reaches
		// a destroyed map.
		stopLocation();
		mapView.destroyDrawingCache();
		mapView.onDestroy();
	}

	public void onLocationChanged(Location location) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onProviderDisabled(String provider) {

	}

	public void onClick(View v) {
		// Only the location_now button is handled. startLocation does nothing while a location
		// manager is still active.
		switch (v.getId()) {

		case R.id.location_now:// 点除 定位到当前位置
			startLocation();
			break;

		default:
			break;
		}
	}

	/**
	 * 高德地图 回调、监听地图位置
	 */
	public void onLocationChanged(AMapLocation aMapLocation) {

		// Each startLocation yields one fix, because stopLocation runs right after the first
		// update. The new poiMoel starts with isloading set, so render shows the loading state
		// until a label arrives.
		LatLng latlng = new LatLng(aMapLocation.getLatitude(),
				aMapLocation.getLongitude());
		DebugLog.v("location", "=============onLocationChanged==============lat:" + aMapLocation.getLatitude() + " lng:" + aMapLocation.getLongitude());
		this.latlng = latlng;
		stopLocation();
		poiMoel = new PoiModel();
		poiMoel.isloading = true;
		// A zero latitude or longitude counts as failure: AppEnv.latLng is cleared, and the marker
		// falls back to the oldPoiModel label or to the camera centre, with the button disabled.
		if(this.latlng==null||this.latlng.latitude==0||this.latlng.longitude==0){
			AppEnv.latLng = null;
			if(oldPoiModel!=null){
				poiMoel.copy(oldPoiModel);
			}else{
				poiMoel.lat = aMap.getCameraPosition().target.latitude;
				poiMoel.lng = aMap.getCameraPosition().target.longitude;
			}
			callBt.setEnabled(false);
		}else{
			poiMoel.lat = this.latlng.latitude;
			poiMoel.lng = this.latlng.longitude;
			AppEnv.latLng = new LatLng(this.latlng.latitude,this.latlng.longitude);
			callBt.setEnabled(true);
		}
		// poiMoel has no title at this point, so updateMyLocationMark takes its reverse-geocode
		// branch as long as the coordinates are non-zero.
		updateMyLocationMark(poiMoel);
	}
	
	/**
	 * The model attached to nowMarker; updateMark replaces it, including with null when
	 * startLocation clears the marker.
	 */
	PoiModel poiMoel;
	/**
	 * Copy of poiMoel taken in startLocation before the marker is cleared, so a failed fix can
	 * restore the last label.
	 */
	PoiModel oldPoiModel;

	/**
	 * 更新mark
	 */
	private void updateMyLocationMark(PoiModel poiMoel) {
		DebugLog.v("location", "=============updateMyLocation==============");
		// latlng takes the model's point only when both coordinates are non-zero; otherwise the
		// previous latlng is kept.
		if(poiMoel!=null&& poiMoel.lat!=0 && poiMoel.lng !=0)
			latlng = new LatLng(poiMoel.lat,poiMoel.lng);
		if(latlng.latitude!=0&&latlng.longitude!=0){
			CameraUpdate update = CameraUpdateFactory.changeLatLng(latlng);
			aMap.moveCamera(update);
			// A model that already has a title, such as a POI returned from PoiLocationActivity,
			// is shown as it is and only couriers are refreshed. An untitled model shows the
			// loading window and starts a reverse geocode.
			if (poiMoel != null && !TextUtils.isEmpty(poiMoel.title)) {
				DebugLog.v("location", "=============updateMyLocation==============model:"+AppUtils.gson.toJson(poiMoel));
				getCourierList(new LatLonPoint(latlng.latitude, latlng.longitude));
				updateMark(poiMoel);
			} else {
				DebugLog.v("location", "=============updateMyLocation==============null");
				updateMark(poiMoel);
				getPoiList(new LatLonPoint(latlng.latitude, latlng.longitude));
				getCourierList(new LatLonPoint(latlng.latitude, latlng.longitude));
			}
		}
	}

	/**
	 * 更新Marker
	 * model:解析的地址模型
	 */
	private void updateMark(PoiModel model) {
		try {
			// The model is stored in poiMoel so that later failures can reuse it. The marker is
			// created on first use, then moved to latlng.
			poiMoel = model;
			if (nowMarker == null)
				nowMarker = aMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.location))
						.anchor(0.5f, 0.5f).title("fuck").snippet("fuck2"));
			nowMarker.setPosition(latlng);
			// render reads the marker's object, and showInfoWindow makes the map call
			// getInfoWindow again so the window shows this model; a null model shows the loading
			// state.
			nowMarker.setObject(model);
			nowMarker.showInfoWindow();
		} catch (Exception e) {
		}
	}

	/** 停止定位 **/
	private void stopLocation() {
		// removeUpdates comes before destory, and the field is set to null even when it was
		// already null, so startLocation's null check always tells it whether it may start again.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * 开始定位
	 */
	private void startLocation() {
		// No network only shows a toast; the location request still goes ahead.
		if (!NetUtil.isNetWorkAvailable()) {
			ToastUtil.showToast("请检查网络设置", Toast.LENGTH_SHORT);
		}
		// Resets the visible state before requesting a fix: AppEnv.latLng and the button are
		// cleared, the current label is copied to oldPoiModel, and the marker switches to loading.
		if (mAMapLocationManager == null) {
			AppEnv.latLng = null;
			callBt.setEnabled(false);
			if(poiMoel!=null){
				oldPoiModel = new PoiModel();
				oldPoiModel.copy(poiMoel);
			}
			updateMark(null);
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.setGpsEnable(true);
			// Asks the "lbs" provider for updates with a 2000 ms minimum interval and 10 m minimum
			// distance; onLocationChanged stops them after the first one.
			mAMapLocationManager.requestLocationData(
					"lbs", 2000, 10, this);
		}
	}

	/**
	 * 解析位维度
	 * 
	 * @param latLonPoint
	 */
	private void getPoiList(LatLonPoint latLonPoint) {
		DebugLog.v("location", "=============getPoiList==============lat:" + latLonPoint.getLatitude() + " lng:" + latLonPoint.getLongitude());

		// Reverse geocode within a 100 m radius using AMap coordinates; the answer arrives
		// asynchronously in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	/**
	 * Each marker's object is its CourierModel or StationModel. The update and select methods
	 * destroy and re-add markers and put the selected one at the end of its list.
	 */
	private List<Marker> courierMarkList = new ArrayList<Marker>();
	private List<Marker> stationMarkList = new ArrayList<Marker>();

	private void getCourierList(final LatLonPoint latLonPoint) {
		// On a network error the hint is redrawn with the stationCount from the last accepted
		// response, or 0 before any.
		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				initStationHint();
			}
		};
		Listener<MatchCourierResponse> listener = new Listener<MatchCourierResponse>() {

			@Override
			public void onResponse(MatchCourierResponse response) {
				// 防止数据错乱
				if (latlng != null
						&& latLonPoint.getLatitude() == latlng.latitude
						&& latLonPoint.getLongitude() == latlng.longitude
						&& response != null) {
					if(response.station!=null)
						stationCount = response.station.size();
					else
						stationCount = 0;
					
					updatePostmanMarker(response.list);
					updateStationMarker(response.station);
				}
			}
		};
		// The anonymous TypeToken subclass keeps the generic type
		// ApiResponse<MatchCourierResponse>, so Gson can parse the reply into that shape.
		MatchCourierRequest request = new MatchCourierRequest(listener, error, new TypeToken<ApiResponse<MatchCourierResponse>>() {
		}.getType());
		request.lat = latLonPoint.getLatitude();
		request.lng = latLonPoint.getLongitude();
		HttpRequestSender.getInstance().send(request);
	}

	private void updatePostmanMarker(List<CourierModel> list) {
		// 先清空然后添加
		int currentSelectedId = -1;
		CourierModel currentSelectedModel = null;
		for (int i = 0; i < courierMarkList.size(); i++) {
			currentSelectedModel = ((CourierModel)courierMarkList.get(i).getObject());
			courierMarkList.get(i).setVisible(false);
			courierMarkList.get(i).destroy();
			// Every courier marker must carry a non-null CourierModel, or this line throws
			// NullPointerException.
			if(currentSelectedModel.isSelect){
				currentSelectedId = currentSelectedModel.id;
			}
		}
		courierMarkList.clear();
		currentSelectedModel = null;
		if (list != null) {
			DebugLog.v("fuck","=======updatePostmanMarker====count:"+list.size());
			LatLng position;
			Marker maker;
			for (CourierModel model : list) {
				DebugLog.v("id", "========model.id"+model.id+"  currentSelectedId:"+currentSelectedId);
				// The courier matching the old selection is held back and added last with the
				// selected icon. For example, with old selection 7 and new ids 3, 7, 9, markers 3
				// and 9 are plain and 7 is appended selected; if 7 is missing, nothing stays
				// selected.
				if(model.id==currentSelectedId){
					currentSelectedModel = model;
					continue;
				}
				position = new LatLng(model.lat, model.lng);
				maker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_postman))
						.position(position)
				.anchor(0.5f, 0.5f));
				maker.setObject(model);
				courierMarkList.add(maker);
			}
			if(currentSelectedModel!=null){
				currentSelectedModel.isSelect = true;
				position = new LatLng(currentSelectedModel.lat, currentSelectedModel.lng);
				maker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_postman_selected))
						.position(position)
						.anchor(0.5f, 0.5f));
				maker.setObject(currentSelectedModel);
				courierMarkList.add(maker);
			}
		}
	}
	
	/**
	 * Same rebuild as for couriers, but the selection is matched by name, so every station needs a
	 * non-null name. initStationHint runs first and reads the stationCount set just before this call.
	 */
	private void updateStationMarker(List<StationModel> list) {
		String currentSelectedName = "";
		// 先清空然后添加
		StationModel currentSelectedModel = null;
		// Runs before the old markers are cleared, so the top hint shows the new stationCount even
		// when list is null.
		initStationHint();
		for (int i = 0; i < stationMarkList.size(); i++) {
			currentSelectedModel = ((StationModel)stationMarkList.get(i).getObject());
			stationMarkList.get(i).setVisible(false);
			stationMarkList.get(i).destroy();
			if(currentSelectedModel.isSelect){
				currentSelectedName = currentSelectedModel.name;
			}
		}
		stationMarkList.clear();
		currentSelectedModel = null;
		if (list != null) {
			DebugLog.v("fuck","=======updateStationMarker====count:"+list.size());
			LatLng position;
			Marker maker;
			for (StationModel model : list) {
				// Compares with the name saved from the old selected marker; a match is held back
				// and added last with the selected icon.
				if(model.name.equals(currentSelectedName)){
					currentSelectedModel = model;
					continue;
				}
				position = new LatLng(model.lat, model.lng);
				maker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_station))
						.position(position)
				.anchor(0.5f, 0.5f));
				maker.setObject(model);
				stationMarkList.add(maker);
			}
			if(currentSelectedModel!=null){
				currentSelectedModel.isSelect = true;
				position = new LatLng(currentSelectedModel.lat, currentSelectedModel.lng);
				maker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_selected))
						.position(position)
						.anchor(0.5f, 0.5f));
				maker.setObject(currentSelectedModel);
				stationMarkList.add(maker);
			}
		}
	}
	
	/**
	 * Selecting runs only when the courier is not already selected. clearMarkerSelect must run
	 * before model.isSelect is set, or it would find this courier and deselect it.
	 */
	private void setPostmanMarkerSelect(Marker marker,boolean isSelectd){
		final CourierModel model = ((CourierModel)marker.getObject());
		if(isSelectd){
			if(!model.isSelect){
				headView.setUrl(model.head_img_url,AppEnv.DEFAULT_HEAD_POSTMAN);
				clearMarkerSelect();
				if(postmanInfoLayout.getVisibility() != View.VISIBLE){
					postmanInfoLayout.startAnimation(inAnimation);
					postmanInfoLayout.setVisibility(View.VISIBLE);
				}
				postmanLayout.setVisibility(View.VISIBLE);
				stationLayout.setVisibility(View.GONE);
				postmanName.setText(model.name);
				postmanCompany.setText(model.company_name);
				// point is halved for the rating bar, so a point of 7 shows 3.5 stars.
				postmanRating.setRating(model.point/2.0f);
				callView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(),"call_from_map");
						// ACTION_CALL dials at once and needs the CALL_PHONE permission; model is
						// final so the listener can read it later.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+model.phone));  
						startActivity(intent);  
					}
				});
				// The service list is filled later on MainApplication.mHandler, after the panel
				// fields above are set.
				MainApplication.mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						List<ExpressSeviceInfoModel> list = model.company_service;
						if(list!=null&&list.size()>0){
							expressServiceInfoView.initData(list);
							expressSericeInfoHint.setVisibility(View.VISIBLE);
							expressServiceInfoView.setVisibility(View.VISIBLE);
						}else{
							expressSericeInfoHint.setVisibility(View.INVISIBLE);
							expressServiceInfoView.setVisibility(View.GONE);
						}
					}
				});
				// To change the icon, the old marker is destroyed and removed from the list, and a
				// new one holding the same model is appended.
				marker.setVisible(false);
				marker.destroy();
				model.isSelect = true;
				courierMarkList.remove(marker);
				LatLng position = new LatLng(model.lat, model.lng);
				Marker maker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_postman_selected))
						.position(position)
				.anchor(0.5f, 0.5f));
				maker.setObject(model);
				courierMarkList.add(maker);
			}
		}else{
			// Deselecting swaps the marker back to the plain courier icon in the same
			// destroy-and-re-add way; the panel is left as it is.
			model.isSelect = false;
			marker.setVisible(false);
			marker.destroy();
			courierMarkList.remove(marker);
			LatLng position = new LatLng(model.lat, model.lng);
			Marker maker = aMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.location_postman))
					.position(position)
			.anchor(0.5f, 0.5f));
			maker.setObject(model);
			courierMarkList.add(maker);
		}
	}
	
	/**
	 * Station version of setPostmanMarkerSelect: it shows the logo, the name and the address line,
	 * which is hidden when the address is empty.
	 */
	private void setStationMarkerSelect(Marker marker,boolean isSelectd){
		final StationModel model = ((StationModel)marker.getObject());
		if(isSelectd){
			if(!model.isSelect){
				// The station logo uses the same default image as couriers when it cannot be
				// shown.
				headView.setUrl(model.logo_url,AppEnv.DEFAULT_HEAD_POSTMAN);
				clearMarkerSelect();
				if(postmanInfoLayout.getVisibility()!=View.VISIBLE){
					postmanInfoLayout.startAnimation(inAnimation);
					postmanInfoLayout.setVisibility(View.VISIBLE);
				}
				postmanLayout.setVisibility(View.GONE);
				stationLayout.setVisibility(View.VISIBLE);
				stationName.setText(model.name);
				if(!TextUtils.isEmpty(model.address)){
					stationAddress.setVisibility(View.VISIBLE);
					stationAddress.setText(model.address);
				}else{
					stationAddress.setVisibility(View.GONE);
					stationAddress.setText(model.address);
				}
				callView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(),"call_from_map");
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+model.phone));  
						startActivity(intent);  
					}
				});
				MainApplication.mHandler.post(new Runnable() {
					@Override
					public void run() {
						List<ExpressSeviceInfoModel> list = model.service;
						if(list!=null&&list.size()>0){
							expressServiceInfoView.initData(list);
							expressSericeInfoHint.setVisibility(View.VISIBLE);
							expressServiceInfoView.setVisibility(View.VISIBLE);
						}else{
							expressSericeInfoHint.setVisibility(View.INVISIBLE);
							expressServiceInfoView.setVisibility(View.GONE);
						}
					}
				});
				marker.setVisible(false);
				marker.destroy();
				model.isSelect = true;
				stationMarkList.remove(marker);
				LatLng position = new LatLng(model.lat, model.lng);
				Marker maker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location_selected))
						.position(position)
				.anchor(0.5f, 0.5f));
				maker.setObject(model);
				stationMarkList.add(maker);
			}
		}else{
			model.isSelect = false;
			marker.setVisible(false);
			marker.destroy();
			stationMarkList.remove(marker);
			LatLng position = new LatLng(model.lat, model.lng);
			Marker maker = aMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.location_station))
					.position(position)
			.anchor(0.5f, 0.5f));
			maker.setObject(model);
			stationMarkList.add(maker);
		}
	}

	private void clearMarkerSelect() {
		if(courierMarkList!=null){
			// The loop leaves model non-null only when it breaks on a selected courier; any
			// unselected model is reset to null, so a null model after the loop means nothing was
			// selected.
			DebugLog.v("fuck","===========count:"+courierMarkList.size());
			CourierModel model = null;
			Marker maker = null;
			int count = courierMarkList.size();
			for(int index=0;index<count;index++){
				maker = courierMarkList.get(index);
				model = ((CourierModel)maker.getObject());
				if(model!=null){
					if(model.isSelect){
						break;
					}
					model = null;
				}
			}
			if(model!=null){
				// Runs after the scan ends, because setPostmanMarkerSelect changes
				// courierMarkList.
				setPostmanMarkerSelect(maker, false);
			}
		}
		// Same scan for stations. Only the first selected marker found is reset, so selecting must
		// keep at most one selected marker in each list.
		if(stationMarkList!=null){
			StationModel model = null;
			Marker maker = null;
			int count = stationMarkList.size();
			for(int index=0;index<count;index++){
				maker = stationMarkList.get(index);
				model = ((StationModel)maker.getObject());
				if(model!=null){
					if(model.isSelect){
						break;
					}
					model = null;
				}
			}
			if(model!=null){
				setStationMarkerSelect(maker, false);
			}
		}
	}

	/**
	 * 获取地址的位置信息
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		DebugLog.v("location", "=============onGeocodeSearched==============");
	}

	/**
	 * 获取位置的地址信息
	 */
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		DebugLog.v("location", "=============onRegeocodeSearched==============");
		// The label is taken in this order: building, then neighbourhood, then the first nearby
		// POI. With neighbourhood A and building B the title is B; with neither, the first POI's
		// title is used.
		if (result != null && result.getRegeocodeAddress() != null) {
			RegeocodeAddress address = result.getRegeocodeAddress();
			List<PoiItem> list = address.getPois();
			PoiModel model = new PoiModel();
			model.address = address.getFormatAddress();
			model.province = address.getProvince();
			model.city = address.getCity();
			model.area = address.getDistrict();
			if(!TextUtils.isEmpty(address.getNeighborhood())){
				model.title = address.getNeighborhood();
			}
			if(!TextUtils.isEmpty(address.getBuilding())){
				model.title = address.getBuilding();
			}
			if(list==null){
				DebugLog.v("location", "=============onRegeocodeSearched==============list == null");
			}else{
				for(int i=0;i<list.size();i++){
					DebugLog.v("location", "=============onRegeocodeSearched==============i:"+i + " :"+list.get(i).getTitle());
				}
			}
			if(TextUtils.isEmpty(model.title)){
				if(list!=null&&list.size()>0){
					model.title = list.get(0).getTitle();
				}
			}
			
			
			// The coordinates come from the current latlng, not from the geocode result, so the
			// marker stays where the fix or POI put it.
			model.lat = latlng.latitude;
			model.lng = latlng.longitude;
			DebugLog.v("location", "=============onRegeocodeSearched==============:"+AppUtils.gson.toJson(model));
			model.isloading = false;
			updateMark(model);
		}else{
			// When the geocode fails, the existing label only leaves the loading state; a null
			// poiMoel leaves the marker as it was.
			if(poiMoel!=null){
				poiMoel.isloading = false;
				updateMark(poiMoel);
			}
		}
	}

	/**
	 * edittext的change 监听
	 */
	public void onEditChange(EditText view) {

	}

	/**
	 * 更新 mak 的位置
	 * 
	 * @param lat
	 * @param lon
	 */
	private void update(double lat, double lon) {
		if (latlng == null
				|| (lat == 0 && lon == 0))
			return;
		if (aMap != null) {
			latlng = aMap
					.getCameraPosition().target;
			if (nowMarker != null)
				nowMarker.setPosition(latlng);
		}
	}

	public void onCameraChange(CameraPosition cameraPosition) {
	}

	public void onCameraChangeFinish(CameraPosition cameraPosition) {
	}

	@Override
	public View getInfoContents(Marker marker) {
		DebugLog.v("location", "=============getInfoContents==============");
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		DebugLog.v("location", "=============getInfoWindow==============");
		// A new view is inflated and filled by render on each call, so every showInfoWindow
		// redraws from the marker's current object.
		View infoWindow = getActivity().getLayoutInflater().inflate(
				R.layout.custom_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	/**
	 * 自定义View并且绑定数据方法 渲染数据
	 * 
	 * @param marker
	 * @param view
	 */
	public void render(Marker marker, View view) {

		View loading = view.findViewById(R.id.loading);
		View contentView = view.findViewById(R.id.content_layout);
		TextView title = ((TextView) view.findViewById(R.id.title));
		TextView address = ((TextView) view.findViewById(R.id.address));
		// Loading is shown while the marker has no object, latlng is null or the model's isloading
		// is still set; only then are the texts filled.
		if (marker.getObject() == null || latlng == null) {
			loading.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else{
			PoiModel poi = (PoiModel) marker.getObject();
			if(poi.isloading){
				loading.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			}else{
				loading.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				// These fallbacks write into the model itself, so the replaced title stays on
				// poiMoel. A failed fix always shows the failure text, whatever title the model
				// had.
				if(AppEnv.latLng==null){
					poi.title = "定位失败";
				}else if(TextUtils.isEmpty(poi.title)){
					poi.title = "未知地点";
				}
				if(TextUtils.isEmpty(poi.address)){
					address.setVisibility(View.GONE);
				}else if(poi.address.length()>10){
					address.setText(poi.address.substring(0,10)+"...");
				}else{
					address.setText(poi.address);
				}
				title.setText("在 "+poi.title+" 附近");
				DebugLog.v("location", "=============render==============:"+AppUtils.gson.toJson(poi));
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		DebugLog.v("location", "=============onInfoWindowClick==============");
		// Only the location marker, with a known latlng, opens the POI picker; its result arrives
		// in onActivityResult under REQUEST_SELECT_POI.
		if (marker.equals(nowMarker) && latlng != null) {
			PoiLocationActivity.show(getActivity(), MainActivity.REQUEST_SELECT_POI, latlng);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==MainActivity.REQUEST_SELECT_POI&&resultCode==Activity.RESULT_OK){
			// The picker returns the POI as JSON in the "poi" extra; a model with a title and
			// non-zero coordinates moves the marker there without a new reverse geocode.
			String poiString = data.getStringExtra("poi");
			PoiModel poi = AppUtils.gson.fromJson(poiString, PoiModel.class);
			DebugLog.v("location", "=============onActivityResult==============poiString:"+poiString);
			updateMyLocationMark(poi);
		}
	}

	@Override
	public void onChange() {
		// Called by UnreadMessageManager when messages change; it reloads the badge through the
		// database thread.
		doGetNewMessageCount();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// The camera pans to the tapped marker over 400 ms. The location marker holds a PoiModel
		// and matches neither branch, and returning true marks the tap as handled.
		CameraUpdate update = CameraUpdateFactory.changeLatLng(marker.getPosition());
		aMap.animateCamera(update, 400, null);
		if(marker.getObject() instanceof CourierModel){
			setPostmanMarkerSelect(marker, true);
		}else if(marker.getObject() instanceof StationModel){
			setStationMarkerSelect(marker, true);
		}
		return true;
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// Tapping empty map hides the panel with the slide-out animation and clears any courier or
		// station selection.
		postmanInfoLayout.setVisibility(View.GONE);
		postmanInfoLayout.startAnimation(outAnimation);
		clearMarkerSelect();
	}
}
