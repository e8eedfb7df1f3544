/*
 * Stand-in for the AMap location SDK's fix: like the SDK's, it is an android.location.Location.
 * LocationManagerProxy wraps each fix from android.location.LocationManager into one.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
