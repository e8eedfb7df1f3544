/*
 * Stand-in for the AMap location SDK's LocationManagerProxy: hands on to
 * android.location.LocationManager. Fixes come from the best enabled provider (GPS when enabled and
 * switched on, else network), are wrapped into AMapLocation and reach
 * AMapLocationListener.onLocationChanged(AMapLocation) on the main looper. The last known fix of
 * that provider, if any, is delivered first; with no provider enabled, a failed fix (0, 0).
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();
	private boolean gpsEnable = false;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Each call gives a new proxy: every caller pairs getInstance with its own destory, so one
	 * caller's destory leaves the others' requests running.
	 */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/**
	 * The provider name the SDK takes (e.g. "lbs") is not an Android provider; the best enabled
	 * Android provider is used instead. With none enabled a failed fix (latitude and longitude 0)
	 * arrives, as the SDK answers a fix it cannot get.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		removeUpdates(listener);
		String best = bestProvider();
		final Request request = new Request(listener);
		requests.put(listener, request);
		final Location last;
		if (best == null) {
			last = new Location(provider);
		} else {
			locationManager.requestLocationUpdates(best, minTime, minDistance, request,
					Looper.getMainLooper());
			last = locationManager.getLastKnownLocation(best);
		}
		if (last != null) {
			request.pendingLast = new Runnable() {

				@Override
				public void run() {
					request.pendingLast = null;
					request.onLocationChanged(last);
				}
			};
			handler.post(request.pendingLast);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = requests.remove(listener);
		if (request != null) {
			request.stop();
		}
	}

	/**
	 * Stops every request of this proxy.
	 */
	public void destory() {
		for (Request request : requests.values()) {
			request.stop();
		}
		requests.clear();
	}

	private String bestProvider() {
		if (gpsEnable && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		return null;
	}

	/**
	 * The Android listener of one AMapLocationListener.
	 */
	private class Request implements LocationListener {

		private final AMapLocationListener listener;
		private Runnable pendingLast;
		private boolean stopped = false;

		Request(AMapLocationListener listener) {
			this.listener = listener;
		}

		void stop() {
			stopped = true;
			if (pendingLast != null) {
				handler.removeCallbacks(pendingLast);
				pendingLast = null;
			}
			locationManager.removeUpdates(this);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (stopped) {
				return;
			}
			// A live fix makes the last known one stale.
			if (pendingLast != null) {
				handler.removeCallbacks(pendingLast);
				pendingLast = null;
			}
			listener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
