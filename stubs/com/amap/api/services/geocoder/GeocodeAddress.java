/*
 * Stand-in for the AMap search SDK's GeocodeAddress (one answer of a forward geocode). The app
 * never starts a forward geocode, so the stand-in GeocodeSearch makes none; the type is here for
 * the listeners' signatures and what they read.
 */
package com.amap.api.services.geocoder;

public class GeocodeAddress {

	private String formatAddress;
	private String neighborhood;

	public GeocodeAddress(String formatAddress, String neighborhood) {
		this.formatAddress = formatAddress;
		this.neighborhood = neighborhood;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getNeighborhood() {
		return neighborhood;
	}
}
