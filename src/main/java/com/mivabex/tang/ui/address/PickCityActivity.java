/*
 * Walks the user through a three-level region choice (province, then city, then area) using four
 * CityListView lists placed in frame layouts and a CityNavigationLayout breadcrumb. Picking a
 * province loads its children into the city list, and picking a city loads the area list. A
 * hot-city pick jumps straight to the area level, taking the province from the city's parent. The
 * provinceCity, cityCity and areaCity fields record the path so far. Picking an area joins them
 * into a code and a name, returns both as the activity result and finishes.
 */
package com.mivabex.tang.ui.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivabex.tang.R;
import com.mivabex.tang.data.City;
import com.mivabex.tang.data.CityManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CityNavigationLayout;
import com.mivabex.tang.view.CustomTitleLayout;

import common.utils.DebugLog;

import java.util.ArrayList;

public class PickCityActivity extends BaseActivity {

    /**
     * Result extra with the three names joined by spaces.
     */
    public static final String EXTRA_CITY_NAME = "city_name";

    /**
     * Result extra with the province, city and area codes joined by hyphens, for example P, C and
     * A give "P-C-A".
     */
    public static final String EXTRA_CITY_CODE = "city_code";

    /**
     * Only one of these three level frames is visible at a time, through setFrameVisable.
     */
    private View proviceFrame;
    private View cityFrame;
    private View areaFrame;

    private FrameLayout proviceLayout;
    private FrameLayout cityLayout;
    private FrameLayout areaLayout;
    private FrameLayout hotCityLayout;

    CityListView provinceList;
    CityListView hotCityList;
    CityListView cityList;
    CityListView areaList;

    CityNavigationLayout cityNavigation;

    City provinceCity;
    City cityCity;
    City areaCity;

    /**
     * Request code that callers pass to show; EditSenderAddressActivity matches on it in
     * onActivityResult.
     */
    public static final int REQUEST_PICK_CITY_CODE = 5;

    public static void show(Activity context, int requeCode) {
        Intent intent = new Intent(context, PickCityActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivityForResult(intent, requeCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_city_layout);
        // initView must run first, because initData fills lists that initView creates.
        initView();
        initData();
    }

    /**
     * Hides all three level frames, then shows the given one.
     */
    private void setFrameVisable(View frame) {
        proviceFrame.setVisibility(View.GONE);
        cityFrame.setVisibility(View.GONE);
        areaFrame.setVisibility(View.GONE);
        frame.setVisibility(View.VISIBLE);
    }

    private void initView() {
        title = (CustomTitleLayout) findViewById(R.id.title);
        title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickCityActivity.this.finish();
            }
        });
        proviceLayout = (FrameLayout) this.findViewById(R.id.province_layout);

        hotCityLayout = (FrameLayout) this
                .findViewById(R.id.hot_city_list_layout);
        cityLayout = (FrameLayout) this.findViewById(R.id.city_list_layout);
        areaLayout = (FrameLayout) this.findViewById(R.id.area_list_layout);
        proviceFrame = this.findViewById(R.id.province_list_layout);
        cityNavigation = (CityNavigationLayout) this
                .findViewById(R.id.city_navigation);
        // The city and area frames are the list hosts themselves, while the province frame is a
        // separate container.
        cityFrame = cityLayout;
        areaFrame = areaLayout;
        setFrameVisable(proviceFrame);
        cityNavigation.setCallBack(new CityNavigationLayout.INavigationSelect() {

            @Override
            public void onSelect(int index) {
                // Going back to a level clears the choices below it: index 0 drops city and area,
                // index 1 drops area, and index 2 keeps both.
                switch (index) {
                    case 0:
                        PickCityActivity.this.setFrameVisable(proviceFrame);
                        cityCity = null;
                        areaCity = null;
                        break;
                    case 1:
                        PickCityActivity.this.setFrameVisable(cityFrame);
                        areaCity = null;
                        break;
                    case 2:
                        PickCityActivity.this.setFrameVisable(areaFrame);
                        break;
                }
            }

        });
        provinceList = new CityListView(this, new IpickCityListener() {

            @Override
            public void onPick(City city) {
                DebugLog.v("kkk", "====city:" + city.getCode());
                cityNavigation.setProvince(city.getName());
                cityList.reset(city.getChildren());
                provinceCity = city;
                PickCityActivity.this.setFrameVisable(cityFrame);
            }
        });

        hotCityList = new CityListView(this, new IpickCityListener() {

            @Override
            public void onPick(City city) {
                // A hot city sets both province and city from itself and its parent, and the city
                // list is cut down to just this city.
                cityNavigation.setProvince(city.getParentCity().getName());
                cityNavigation.setCity(city.getName());
                areaList.reset(city.getChildren());
                ArrayList<City> list = new ArrayList<City>();
                list.add(city);
                cityList.reset(list);
                cityCity = city;
                provinceCity = city.getParentCity();
                setFrameVisable(areaFrame);
            }
        });
        cityList = new CityListView(this, new IpickCityListener() {

            @Override
            public void onPick(City city) {
                cityNavigation.setCity(city.getName());
                areaList.reset(city.getChildren());
                cityCity = city;
                PickCityActivity.this.setFrameVisable(areaFrame);
            }
        });
        areaList = new CityListView(this, new IpickCityListener() {

            @Override
            public void onPick(City city) {
                cityNavigation.setArea(city.getName());
                areaCity = city;
                // Relies on provinceCity and cityCity from earlier picks; for province P, city C
                // and area A this gives code "P-C-A" and name "P C A".
                String code = provinceCity.getCode() + "-" + cityCity.getCode()
                        + "-" + areaCity.getCode();
                String name = provinceCity.getName() + " " + cityCity.getName()
                        + " " + areaCity.getName();
                Intent data = new Intent();
                data.putExtra(EXTRA_CITY_CODE, code);
                data.putExtra(EXTRA_CITY_NAME, name);
                PickCityActivity.this.setResult(RESULT_OK, data);
                PickCityActivity.this.finish();
            }
        });
        // Each list's root view fills its host frame.
        proviceLayout.addView(provinceList.getRootView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        hotCityLayout.addView(hotCityList.getRootView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        cityLayout.addView(cityList.getRootView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        areaLayout.addView(areaList.getRootView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    private void initData() {
        // Only the province and hot-city lists start filled; the city and area lists get their
        // content from the picks above them.
        provinceList.reset(CityManager.getInstance().getProvinceList());
        hotCityList.reset(CityManager.getInstance().getHotCityList());
    }
}
