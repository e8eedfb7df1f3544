/*
 * Stand-in for the AMap search SDK's SuggestionCity (a city suggested when a keyword search finds
 * nothing). android.location.Geocoder makes no suggestions, so the stand-in's lists of it are
 * always empty; the app only checks their size.
 */
package com.amap.api.services.core;

public class SuggestionCity {
}
