/*
 * Runs keyword searches for points of interest through AMap's PoiSearch and lists the hits. A tap
 * on a hit returns it to the host activity. search either clears the list or starts an
 * asynchronous query for the first page of ten results, keeping that query in a field.
 * onPoiSearched accepts a result only when its query is the very same object as the stored one, so
 * replies to older searches, or replies arriving after a clear, are dropped. Each accepted hit
 * becomes a PoiModel and goes to PoiAdapter. The geocode, item-detail and click callbacks have
 * empty bodies.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.mivabex.tang.R;
import com.mivabex.tang.data.PoiModel;
import com.mivabex.tang.ui.BaseFragment;

import common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchFragment extends BaseFragment implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener,
        PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener {
    private View mRootView;

    private Context context;
    private GeocodeSearch geocoderSearch;
    private PoiAdapter poiAdapter;
    private ListView mListView;
    private String cityCode;
    /**
     * The most recent query sent, compared by identity in onPoiSearched. It is null after a clear.
     */
    private PoiSearch.Query query;

    public PoiSearchFragment() {
    }

    public PoiSearchFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_poi_search_layout, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initView(savedInstanceState);
    }

    /**
     * search uses mListView and poiAdapter, so it may only be called after the fragment's view has
     * been created.
     */
    private void initView(Bundle savedInstanceState) {
        geocoderSearch = new GeocodeSearch(getActivity());
        geocoderSearch.setOnGeocodeSearchListener(this);
        poiAdapter = new PoiAdapter();
        mListView = (ListView) mRootView.findViewById(R.id.list_view);
        mListView.setAdapter(poiAdapter);
        mListView.setOnItemClickListener(this);
    }

    public void search(String search, String cityCode) {
        // The list is made visible on every call, clears included.
        mListView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(search)) {
            List<PoiModel> list = new ArrayList<>();
            poiAdapter.setDatas(list);
            // Setting the query to null makes any reply still on its way fail the identity check.
            query = null;
        } else {
            // The category is left empty. A null or empty city code is sent as "".
            query = new PoiSearch.Query(search, "", TextUtils.isEmpty(cityCode) ? "" : cityCode);
            // Page size 10 and page 0 mean one request returns at most ten hits.
            query.setPageSize(10);
            query.setPageNum(0);
            // Each call builds a new PoiSearch, so several requests can be running at once. Only
            // the reply for the newest one matches query.
            PoiSearch poiSearch = new PoiSearch(getActivity(), query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rcode) {
        // Only result code 0 with a non-empty POI list of the latest search replaces the list.
        // Otherwise, including when only suggested cities come back, the previous results stay on
        // screen.
        if (rcode == 0) {
            if (poiResult != null && poiResult.getQuery() == query) {// 搜索poi的结果
                poiResult.getPageCount();
                List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                List<SuggestionCity> suggestionCities = poiResult
                        .getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会有一些搜索建议，通过suggestionCities方法得到
                if (poiItems != null && poiItems.size() > 0) {
                    List<PoiModel> poiList = new ArrayList<>();
                    // Each hit is copied field by field. The snippet becomes the address, the AMap
                    // district name becomes area, and the coordinates come from its LatLonPoint.
                    for (PoiItem object : poiItems) {
                        PoiModel model = new PoiModel();
                        model.title = object.getTitle();
                        model.address = object.getSnippet();
                        model.province = object.getProvinceName();
                        model.city = object.getCityName();
                        model.area = object.getAdName();
                        model.lat = object.getLatLonPoint().getLatitude();
                        model.lng = object.getLatLonPoint().getLongitude();
                        poiList.add(model);
                    }
                    // Replaces the whole list. Results are not added to what was there before.
                    poiAdapter.setDatas(poiList);
                } else if (suggestionCities != null
                        && suggestionCities.size() > 0) {
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows carry their PoiViewHolder as the view tag, and taps on rows without one are
        // ignored. A result in the same "poi" JSON form is set only when the holder has a model,
        // but the activity finishes either way.
        if (view.getTag() != null && view.getTag() instanceof PoiAdapter.PoiViewHolder) {
            PoiAdapter.PoiViewHolder holder = (PoiAdapter.PoiViewHolder) view.getTag();
            PoiModel model = holder.model;
            if(model!=null) {
                Intent i = new Intent();
                i.putExtra("poi", AppUtils.gson.toJson(model));
                getActivity().setResult(Activity.RESULT_OK, i);
            }
            getActivity().finish();
        }
    }
}
