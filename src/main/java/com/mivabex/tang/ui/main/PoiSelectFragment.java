/*
 * Lets the user pick a place on a map, where the camera centre is the chosen point and a marker
 * follows it. Each finished camera move sends an asynchronous reverse-geocode query around that
 * centre, and the callback fills a list of nearby places. At start the map zooms to 15 and centres
 * on the "lat"/"lng" arguments when both are nonzero; otherwise it waits for a location fix to
 * centre the camera and load the list. Tapping a row returns that place as JSON to the host
 * activity. The MapView lifecycle calls are forwarded from the fragment's own.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.PoiModel;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class PoiSelectFragment extends SupportMapFragment implements AMapLocationListener, View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener, OnEditTextChange, AMap.OnCameraChangeListener,
		AdapterView.OnItemClickListener {

	/**
	 * Assigned once in initView; the camera callbacks return early while it is still null.
	 */
	private AMap aMap;
	private UiSettings mUiSettings;
	/**
	 * Non-null only while a location request is running; startLocation treats null as "none
	 * running", and stopLocation and onDestroy reset it.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * The chosen point, kept equal to the camera target by the camera callbacks; updateMyLocation
	 * and getCurrentPoi also read it.
	 */
	private LatLng selectPoiLatlng;
	LatLng ll;
	/**
	 * Last successful fix, or null after a fix with a zero coordinate.
	 */
	private LatLng latlng;

	private ImageView locationNow;
	private GeocodeSearch geocoderSearch;

	/**
	 * Rows built by the last geocode callback; emptied when a new query starts, so getCurrentPoi
	 * falls back to the camera centre meanwhile.
	 */
	List<PoiModel> poiList;
	private ListView mListView;
	private PoiAdapter poiAdapter;
	private TextView emptyView;
	/**
	 * Created on the first successful fix and only moved after that.
	 */
	private Marker nowMarker;
	private Marker selectPoiMarker;
	/**
	 * Set only when both arguments are nonzero; while set, fixes do not move the camera. The
	 * location button clears it.
	 */
	private LatLng defaultLatLng;

	private PoiLocationActivity context;
	private View loadingView;
	private View mRootView;
	private CustomTitleLayout title;
	private MapView mapView;
	
	

	public PoiSelectFragment() {
	}

	public PoiSelectFragment(PoiLocationActivity context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_select_poi_layout, container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(savedInstanceState);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map restore its state through mapView.onCreate(savedInstanceState) in initView.
        mapView.onSaveInstanceState(outState);
    }

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	private void initView(Bundle savedInstanceState) {

		// getArguments() must be non-null here. Zero means absent, so lat 0 with lng 116 gives no
		// default point.
		double lat = getArguments().getDouble("lat", 0);
		double lng = getArguments().getDouble("lng", 0);
		if (lat != 0 && lng != 0) {
			defaultLatLng = new LatLng(lat, lng);
		}
		initTitle();
		mapView = (MapView) mRootView.findViewById(R.id.map);
		// Must run before mapView.getMap() below.
		mapView.onCreate(savedInstanceState);
		emptyView = (TextView) mRootView.findViewById(R.id.empty_view);
		emptyView.setText("拖动地图并确认当前位置");
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setMyLocationButtonEnabled(false);
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);

			// Zoom is set first; in the default branch, newLatLngZoom then centres on the default
			// at the same zoom.
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15f));
			if (defaultLatLng == null) {
				// With no default point, the marker starts at whatever the camera target is before
				// any fix.
				selectPoiLatlng = aMap.getCameraPosition().target;
				// The anchor puts the marked point at the icon's horizontal centre, three quarters
				// of the way down.
				selectPoiMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_icon))
						.anchor(0.5f, 0.75f));
				selectPoiMarker.setPosition(selectPoiLatlng);
			} else {
				selectPoiLatlng = new LatLng(defaultLatLng.latitude, defaultLatLng.longitude);
				selectPoiMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_icon))
						.anchor(0.5f, 0.75f));
				selectPoiMarker.setPosition(selectPoiLatlng);
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectPoiLatlng, 15f));
			}
			// Runs in both branches; with a default point the fix only places the location marker.
			startLocation();
		}
		// Set outside the null check so the listeners are attached on every call.
		aMap.setOnCameraChangeListener(this);
		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(this);

		locationNow = (ImageView) mRootView.findViewById(R.id.location_now);
		locationNow.setOnClickListener(this);

		poiAdapter = new PoiAdapter();
		mListView = (ListView) mRootView.findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		// The list shows the drag prompt whenever the adapter has no rows.
		mListView.setEmptyView(emptyView);
		mListView.setAdapter(poiAdapter);
		// getPoiList shows this view and hides the list; both geocode callbacks swap them back.
		loadingView = mRootView.findViewById(R.id.loading_view);
	}

	private void initTitle() {
		title = (CustomTitleLayout) mRootView.findViewById(R.id.title);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.v("map", "========poi====onDestroy==================");
		// Same teardown as stopLocation, followed by destroying the map view.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
		mapView.onDestroy();
	}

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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_now:
			// With the default cleared, the next fix recentres the camera and reloads the list. If
			// a request is already running, startLocation adds nothing.
			defaultLatLng = null;
			startLocation();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Each fix stops location updates, so each start yields one fix. When a default point
		// exists, only the location marker moves and the camera stays put. A zero latitude or
		// longitude is a failed fix: the camera, the list and the location marker stay.
		LatLng now = aMapLocation.getLatitude() == 0 || aMapLocation.getLongitude() == 0 ? null
				: new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
		latlng = now;
		if (defaultLatLng == null && now != null) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(now, 15f));
			getPoiList(new LatLonPoint(now.latitude, now.longitude));
		}
		stopLocation();
		if (now != null) {
			updateMyLocation();
		}
	}

	/**
	 * Does nothing without a successful fix. The selection marker, when one exists, is removed and
	 * re-added with the same icon and anchor at selectPoiLatlng.
	 */
	private void updateMyLocation() {
		if (latlng != null) {
			if (nowMarker == null) {
				nowMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.location)).anchor(
						0.5f, 0.5f));
			}
			nowMarker.setPosition(latlng);
			if (selectPoiMarker != null) {
				selectPoiMarker.remove();
				selectPoiMarker.destroy();
				selectPoiMarker = null;
				selectPoiMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_icon))
						.anchor(0.5f, 0.75f));
				selectPoiMarker.setPosition(selectPoiLatlng);
			}
		}

	}

	private void stopLocation() {
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * The null check keeps a second request from starting while one is running. Updates come every
	 * 2000 ms or 10 m, but onLocationChanged stops them after the first fix.
	 */
	private void startLocation() {
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.setGpsEnable(true);

			mAMapLocationManager.requestLocationData("lbs", 2000, 10, this);
		}
	}

	/**
	 * Only starts the query; the rows arrive in onRegeocodeSearched, where loading is turned off.
	 */
	private void getPoiList(LatLonPoint latLonPoint) {
		loadingView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		if (poiList != null) {
			poiList.clear();
		}
		DebugLog.v("camera", "=============getPoiList==============latLonPoint:" + latLonPoint.getLatitude() + " :"
				+ latLonPoint.getLongitude());
		// Searches within 100 metres of the point, using AMap coordinates.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int arg1) {
		loadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		List<GeocodeAddress> list = result.getGeocodeAddressList();
		poiList = new ArrayList<PoiModel>();
		if (list != null && list.size() > 0) {
			for (GeocodeAddress poi : list) {
				PoiModel model = new PoiModel();
				model.title = poi.getNeighborhood();
				model.address = poi.getFormatAddress();
				poiList.add(model);
			}
			poiAdapter.setDatas(poiList);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int arg1) {
		loadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		// A null result or a null address clears the rows, so stale places from an earlier point
		// are not shown.
		if (result == null) {
			poiAdapter.setDatas(new ArrayList<PoiModel>());
			return;
		}
		RegeocodeAddress regeCode = result.getRegeocodeAddress();
		if (regeCode == null) {
			poiAdapter.setDatas(new ArrayList<PoiModel>());
			return;
		}
		List<PoiItem> list = regeCode.getPois();

		String cityCode = regeCode.getCityCode();
		((PoiLocationActivity) getActivity()).resetCode(cityCode);

		// Joined without separators: district "A", township "B" and street "C" give "ABC". Every
		// row shares this one address, not the POI's own.
		String address = "";
		if (!TextUtils.isEmpty(regeCode.getDistrict())) {
			address += regeCode.getDistrict();
		}
		if (!TextUtils.isEmpty(regeCode.getTownship())) {
			address += regeCode.getTownship();
		}
		if (regeCode.getStreetNumber() != null && !TextUtils.isEmpty(regeCode.getStreetNumber().getStreet())) {
			address += regeCode.getStreetNumber().getStreet();
		}

		poiList = new ArrayList<PoiModel>();
		if (list != null && list.size() > 0) {
			DebugLog.v("camera", "=============list is not null==============list(0):" + list.get(0).getTitle());
			for (PoiItem poi : list) {
				PoiModel model = new PoiModel();
				model.title = poi.getTitle();
				model.address = address;

				// Province, city and area also come from the reverse-geocode result, so they are
				// the same for every row.
				model.province = regeCode.getProvince();
				model.city = regeCode.getCity();
				model.area = regeCode.getDistrict();

				model.lat = poi.getLatLonPoint().getLatitude();
				model.lng = poi.getLatLonPoint().getLongitude();
				poiList.add(model);
			}
		} else {
			DebugLog.v("camera", "=============list is null===============");
		}

		// The runnable reads the poiList field when it runs, not when it is posted.
		MainApplication.mHandler.post(new Runnable() {

			@Override
			public void run() {
				poiAdapter.setDatas(poiList);
			}
		});
	}

	@Override
	public void onEditChange(EditText view) {
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		// Returns early before initView has set the chosen point.
		if (aMap == null || selectPoiLatlng == null)
			return;

		// Keeps the marker under the camera centre while the map moves.
		selectPoiLatlng = aMap.getCameraPosition().target;
		if (selectPoiMarker != null) {
			selectPoiMarker.setPosition(selectPoiLatlng);
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		if (aMap == null || selectPoiLatlng == null)
			return;

		selectPoiLatlng = aMap.getCameraPosition().target;
		DebugLog.v("camera", "=============onCameraChangeFinish==============selectPoiLatlng:" + selectPoiLatlng.latitude + " :"
				+ selectPoiLatlng.longitude);
		if (selectPoiMarker != null) {
			selectPoiMarker.setPosition(selectPoiLatlng);
		}
		// Every finished move starts a new query, including moves made by code, such as recentring
		// on a fix.
		getPoiList(new LatLonPoint(selectPoiLatlng.latitude, selectPoiLatlng.longitude));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows without a PoiViewHolder tag are ignored, and the activity stays open.
		if (view.getTag() == null || !(view.getTag() instanceof PoiAdapter.PoiViewHolder))
			return;
		PoiAdapter.PoiViewHolder holder = (PoiAdapter.PoiViewHolder) view.getTag();

		PoiModel poi = holder.model;
		// A row whose model is null still finishes the activity, but without setting a result.
		if (poi != null) {
			Intent i = new Intent();
			i.putExtra("poi", AppUtils.gson.toJson(poi));
			getActivity().setResult(Activity.RESULT_OK, i);
		}
		getActivity().finish();
	}

	/**
	 * Returns the first listed place. When the list is null or empty, it returns a model holding
	 * only the chosen point's coordinates, which requires selectPoiLatlng to be set.
	 */
	public PoiModel getCurrentPoi() {
		PoiModel poi = null;
		if (poiList != null && poiList.size() > 0) {
			poi = poiList.get(0);
			DebugLog.v("location", "=============getCurrentPoi==============:" + AppUtils.gson.toJson(poi));
		} else {
			poi = new PoiModel();
			poi.lat = selectPoiLatlng.latitude;
			poi.lng = selectPoiLatlng.longitude;
		}
		return poi;
	}

}
