/*
 * Stand-in for the AMap search SDK's PoiResult: one page of a keyword search.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {

	private PoiSearch.Query query;
	private List<PoiItem> pois;
	private int pageCount;

	public PoiResult(PoiSearch.Query query, List<PoiItem> pois, int pageCount) {
		this.query = query;
		this.pois = pois;
		this.pageCount = pageCount;
	}

	public PoiSearch.Query getQuery() {
		return query;
	}

	public int getPageCount() {
		return pageCount;
	}

	public List<PoiItem> getPois() {
		return pois;
	}

	/**
	 * android.location.Geocoder suggests no cities, so this is always empty.
	 */
	public List<SuggestionCity> getSearchSuggestionCitys() {
		return new ArrayList<SuggestionCity>();
	}
}
