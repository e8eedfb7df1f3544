/*
 * Part of the stand-in for the AMap search SDK (no SDK class): what GeocodeSearch and PoiSearch
 * share. They hand on to the application's one android.location.Geocoder and deliver on the main
 * looper, with code 0 on success (the code the app checks) and CODE_ERROR when the geocoder fails.
 */
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class GeocoderSupport {

	public static final int CODE_SUCCESS = 0;
	public static final int CODE_ERROR = 1;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static Geocoder geocoder;
	private static Context geocoderContext;

	private GeocoderSupport() {
	}

	/**
	 * The application's one Geocoder, which both searches hand on to (a new application, e.g. each
	 * test's, gets a new one).
	 */
	public static synchronized Geocoder geocoder(Context context) {
		Context app = context.getApplicationContext();
		if (geocoder == null || geocoderContext != app) {
			geocoder = new Geocoder(app);
			geocoderContext = app;
		}
		return geocoder;
	}

	/**
	 * Runs work on a new background thread; work posts its answer with deliver.
	 */
	public static void runInBackground(Runnable work) {
		new Thread(work, "amap-search-stand-in").start();
	}

	public static void deliver(Runnable answer) {
		mainHandler.post(answer);
	}

	/** The address lines joined by spaces. */
	public static String formatAddress(Address address) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			String line = address.getAddressLine(i);
			if (!TextUtils.isEmpty(line)) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}

	/** The city: the locality, else the sub-admin area. */
	public static String city(Address address) {
		if (!TextUtils.isEmpty(address.getLocality())) {
			return address.getLocality();
		}
		return address.getSubAdminArea();
	}

	/**
	 * The address as a place, titled by its feature name (else its premises, else its address).
	 * Without coordinates it takes the fallback point; with neither it is null.
	 */
	public static PoiItem toPoiItem(Address address, LatLonPoint fallback) {
		LatLonPoint point = fallback;
		if (address.hasLatitude() && address.hasLongitude()) {
			point = new LatLonPoint(address.getLatitude(), address.getLongitude());
		}
		if (point == null) {
			return null;
		}
		String formatAddress = formatAddress(address);
		String title = address.getFeatureName();
		if (TextUtils.isEmpty(title)) {
			title = address.getPremises();
		}
		if (TextUtils.isEmpty(title)) {
			title = formatAddress;
		}
		return new PoiItem(point, title, formatAddress, address.getAdminArea(),
				city(address), address.getSubLocality());
	}
}
