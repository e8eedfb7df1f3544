/*
 * Callback through which a city list reports the City the user tapped.
 */
package com.mivabex.tang.ui.address;

import com.mivabex.tang.data.City;

public interface IpickCityListener {
	void onPick(City city);
}
