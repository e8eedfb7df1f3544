/*
 * Stand-in for the AMap search SDK's PoiSearch: hands a keyword search on to
 * android.location.Geocoder.getFromLocationName in its GeocodeListener form (the blocking form
 * waits 15 s for a geocode service that Robolectric doesn't have) and answers onPoiSearched on the
 * main looper: code 0 with the query's page of places (empty when nothing is found), or a null
 * result with GeocoderSupport.CODE_ERROR when the geocoder fails. The query's city (the stand-in
 * RegeocodeAddress's city code is the city's name) goes in front of the keyword to keep the search
 * in that city; the category is not used.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.amap.api.services.core.GeocoderSupport;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private Geocoder geocoder;
	private Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		geocoder = GeocoderSupport.geocoder(context);
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final Query query = this.query;
		String name = TextUtils.isEmpty(query.getCity()) ? query.getQueryString()
				: query.getCity() + " " + query.getQueryString();
		final int pageSize = query.getPageSize();
		final int pageNum = query.getPageNum();
		try {
			// Asks for every place up to the end of the wanted page, then keeps the page.
			geocoder.getFromLocationName(name, pageSize * (pageNum + 1), new Geocoder.GeocodeListener() {

				@Override
				public void onGeocode(List<Address> addresses) {
					List<PoiItem> found = new ArrayList<PoiItem>();
					for (Address address : addresses) {
						// A place without coordinates can't be shown on the map.
						PoiItem item = GeocoderSupport.toPoiItem(address, null);
						if (item != null) {
							found.add(item);
						}
					}
					int from = Math.min(found.size(), pageSize * pageNum);
					int to = Math.min(found.size(), pageSize * (pageNum + 1));
					int pageCount = (found.size() + pageSize - 1) / pageSize;
					answer(new PoiResult(query, new ArrayList<PoiItem>(found.subList(from, to)), pageCount),
							GeocoderSupport.CODE_SUCCESS);
				}

				@Override
				public void onError(String errorMessage) {
					answer(null, GeocoderSupport.CODE_ERROR);
				}
			});
		} catch (IllegalArgumentException e) {
			// The keyword is empty: a failure.
			answer(null, GeocoderSupport.CODE_ERROR);
		}
	}

	private void answer(final PoiResult result, final int rCode) {
		GeocoderSupport.deliver(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(result, rCode);
				}
			}
		});
	}

	public static class Query {

		private String queryString;
		private String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String queryString, String category, String city) {
			this.queryString = queryString;
			this.city = city;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCity() {
			return city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		/** Pages count from 0. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageNum() {
			return pageNum;
		}
	}

	public interface OnPoiSearchListener {

		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
