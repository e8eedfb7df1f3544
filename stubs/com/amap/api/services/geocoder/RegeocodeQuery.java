/*
 * Stand-in for the AMap search SDK's RegeocodeQuery: a reverse-geocode request for a point. The
 * radius and coordinate type are not kept: android.location.Geocoder, which the stand-in hands on
 * to, takes neither.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
