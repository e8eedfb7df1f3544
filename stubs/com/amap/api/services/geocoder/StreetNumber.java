/*
 * Stand-in for the AMap search SDK's street-number part of a RegeocodeAddress: the street
 * (android.location.Address's thoroughfare).
 */
package com.amap.api.services.geocoder;

public class StreetNumber {

	private String street;

	public StreetNumber(String street) {
		this.street = street;
	}

	public String getStreet() {
		return street;
	}
}
