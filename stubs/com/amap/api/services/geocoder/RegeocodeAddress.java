/*
 * Stand-in for the AMap search SDK's RegeocodeAddress, built from what android.location.Geocoder
 * finds at a point: the first (best) android.location.Address gives the address fields, and every
 * address found is one of the places (getPois).
 * Mapping: province = admin area, city = locality (else sub-admin area), district = sub-locality,
 * building = premises, street = thoroughfare. Geocoder has no township, neighbourhood or AMap city
 * code: township and neighbourhood are null, and the city code is the city's name, which is what
 * the stand-in PoiSearch takes to keep a keyword search in that city.
 */
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.GeocoderSupport;
import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {

	private String formatAddress;
	private String province;
	private String city;
	private String district;
	private String building;
	private StreetNumber streetNumber;
	private List<PoiItem> pois;

	public RegeocodeAddress(Address address, List<PoiItem> pois) {
		formatAddress = GeocoderSupport.formatAddress(address);
		province = address.getAdminArea();
		city = GeocoderSupport.city(address);
		district = address.getSubLocality();
		building = address.getPremises();
		streetNumber = new StreetNumber(address.getThoroughfare());
		this.pois = pois;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getTownship() {
		return null;
	}

	public String getNeighborhood() {
		return null;
	}

	public String getBuilding() {
		return building;
	}

	public StreetNumber getStreetNumber() {
		return streetNumber;
	}

	public List<PoiItem> getPois() {
		return pois;
	}
}
