/*
 * Crash report pairing device details with crash text, both exposed to Gson.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class CrashModel {
	@Expose public DeviceInfoModel device_info;
	@Expose public String crash;
}
