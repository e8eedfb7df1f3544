/*
 * Stand-in for the AMap search SDK's GeocodeSearch: hands a reverse geocode on to
 * android.location.Geocoder.getFromLocation on a background thread and answers
 * onRegeocodeSearched on the main looper: code 0 with the result, or a null result with
 * GeocoderSupport.CODE_ERROR when the geocoder fails or finds nothing.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.GeocoderSupport;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

	/** The SDK's own coordinate type ("autonavi"). */
	public static final String AMAP = "autonavi";

	/** How many addresses a reverse geocode asks for; each becomes one place. */
	private static final int MAX_RESULTS = 10;

	private Geocoder geocoder;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = GeocoderSupport.geocoder(context);
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		GeocoderSupport.runInBackground(new Runnable() {

			@Override
			public void run() {
				RegeocodeResult result = null;
				int code = GeocoderSupport.CODE_ERROR;
				try {
					LatLonPoint point = query.getPoint();
					List<Address> addresses = geocoder.getFromLocation(point.getLatitude(),
							point.getLongitude(), MAX_RESULTS);
					if (addresses != null && addresses.size() > 0) {
						List<PoiItem> pois = new ArrayList<PoiItem>();
						for (Address address : addresses) {
							pois.add(GeocoderSupport.toPoiItem(address, point));
						}
						result = new RegeocodeResult(new RegeocodeAddress(addresses.get(0), pois));
						code = GeocoderSupport.CODE_SUCCESS;
					}
				} catch (IOException | IllegalArgumentException e) {
					// The geocoder's service failed, or the point is out of range: a failure.
				}
				final RegeocodeResult answer = result;
				final int rCode = code;
				GeocoderSupport.deliver(new Runnable() {

					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(answer, rCode);
						}
					}
				});
			}
		});
	}

	public interface OnGeocodeSearchListener {

		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
