/*
 * Stand-in for the AMap search SDK's PoiItem: one place, here one android.location.Address that
 * android.location.Geocoder found (see GeocoderSupport).
 */
package com.amap.api.services.core;

public class PoiItem {

	private LatLonPoint latLonPoint;
	private String title;
	private String snippet;
	private String provinceName;
	private String cityName;
	private String adName;

	public PoiItem(LatLonPoint latLonPoint, String title, String snippet,
			String provinceName, String cityName, String adName) {
		this.latLonPoint = latLonPoint;
		this.title = title;
		this.snippet = snippet;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.adName = adName;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getTitle() {
		return title;
	}

	/** The place's address. */
	public String getSnippet() {
		return snippet;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	/** The district. */
	public String getAdName() {
		return adName;
	}
}
