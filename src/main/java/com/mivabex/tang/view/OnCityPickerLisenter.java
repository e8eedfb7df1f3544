package com.mivabex.tang.view;

import com.mivabex.tang.data.City;

/**
 * Receives the province, city and district chosen, in one callback.
 */
public interface OnCityPickerLisenter {

	/**
	 * 
	 * @param p
	 *            选择的省份model
	 * @param c
	 *            选择的城市model
	 * @param d
	 *            选择的地区model
	 */
	public void onCityPicker(City p, City c, City d);
}
