/*
 * Courier record for Gson. Only the @Expose fields take part when Gson is set to honour that
 * annotation.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CourierModel {
	@Expose public int id;
	@Expose public int company_id;
	@Expose public String company_name;
	@Expose public String name;
	@Expose public String phone;
	@Expose public String head_img_url;	
	@Expose public double lat;
	@Expose public double lng;
	@Expose public int point;
	@Expose public List<ExpressSeviceInfoModel> company_service;
	
	public boolean isSelect;
}
