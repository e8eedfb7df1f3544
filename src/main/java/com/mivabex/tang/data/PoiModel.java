/*
 * Carries a picked location: its title, address parts, street, coordinates and a loading flag.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class PoiModel {
	@Expose
	public String title;
	@Expose
	public String address;
	
	@Expose
	public String province;
	@Expose
	public String city;
	@Expose
	public String area;
	@Expose
	public boolean isDefault = false;
	@Expose
	public boolean isloading = false;
	
	/**
	 * 经纬度
	 */
	@Expose
	public double lat;
	@Expose
	public double lng;
	
	@Expose
	public String street;
	/**
	 * Overwrites this object's fields with those of poi, except isDefault, which keeps its current
	 * value; poi must not be null.
	 */
	public void copy(PoiModel poi){
		title = poi.title;
		address = poi.address;
		province = poi.province;
		city = poi.city;
		area = poi.area;
		
		lat = poi.lat;
		lng = poi.lng;
		
		street = poi.street;
		isloading = poi.isloading;
	}
}
