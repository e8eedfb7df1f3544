/*
 * Stand-in for the AMap search SDK's RegeocodeResult: the answer to a RegeocodeQuery.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private RegeocodeQuery query;
	private RegeocodeAddress regeocodeAddress;

	public RegeocodeResult(RegeocodeQuery query, RegeocodeAddress regeocodeAddress) {
		this.query = query;
		this.regeocodeAddress = regeocodeAddress;
	}

	public RegeocodeQuery getRegeocodeQuery() {
		return query;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return regeocodeAddress;
	}
}
