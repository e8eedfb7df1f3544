/*
 * Stand-in for the AMap search SDK's GeocodeResult (the answer of a forward geocode, which the app
 * never starts; see GeocodeAddress).
 */
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {

	private List<GeocodeAddress> geocodeAddressList;

	public GeocodeResult(List<GeocodeAddress> geocodeAddressList) {
		this.geocodeAddressList = geocodeAddressList;
	}

	public List<GeocodeAddress> getGeocodeAddressList() {
		return geocodeAddressList;
	}
}
