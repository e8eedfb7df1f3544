/*
 * Loads a province, city and district tree from the JSON asset city.txt and a hot-city list from
 * hot_city.json into one shared instance, then answers lookups against that tree. loadCitys fills
 * the tree once and resolves each hot-city entry to the matching node already in the tree.
 * getProvinceList loads on demand, while getReginModel reads citys as it stands and returns null
 * until something has loaded it. Loading and both list getters synchronize on the instance.
 */
package com.mivabex.tang.data;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.MainApplication;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CityManager {
    /**
     * Top-level provinces; each child is a city whose own children are districts. Loading replaces
     * this list with the parsed one.
     */
    public List<City> citys = new ArrayList<City>();
    /**
     * Holds references to nodes inside citys, found by code, rather than separate copies.
     */
    public List<City> hotCitys = new ArrayList<City>();
    private static CityManager mInstance;

    private CityManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first callers still share a single instance.
     */
    public static synchronized CityManager getInstance() {
        if (mInstance == null) {
            mInstance = new CityManager();
        }

        return mInstance;
    }


    public synchronized void loadCitys() {
        // Makes loading run once: any later call with a non-empty tree returns immediately.
        if (citys != null && citys.size() > 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        try {
            InputStreamReader inputReader = new InputStreamReader(MainApplication.getContext()
                    .getResources().getAssets()
                    .open("city.txt"));

            BufferedReader bufReader = new BufferedReader(inputReader);

            String line = "";
            // Lines are joined without separators, which JSON parsing does not need.
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }

            // The anonymous TypeToken keeps the List<City> element type, which Gson needs to build
            // City objects.
            citys = AppUtils.gson.fromJson(sb.toString(), new TypeToken<List<City>>() {
            }.getType());

            // A city without districts gets a copy of itself as its only district
            for (City city : citys) {
                // For example, a city "X" with code 5 and no districts gets one district "X" with
                // code 5, so district pickers and the area match in getReginModel have an entry to
                // find.
                for (City childCity : city.getChildren()) {
                    if (childCity.getChildren() == null || childCity.getChildren().size() == 0) {
                        List<City> models = new ArrayList<City>();
                        City model = new City();
                        model.setCode(childCity.getCode());
                        model.setName(childCity.getName());
                        models.add(model);
                        childCity.setChildren(models);

                        DebugLog.v("city",childCity.getName());
                    }
                }
            }

            // The first asset's readers are closed before the same variables are pointed at the
            // second asset.
            bufReader.close();
            inputReader.close();

            inputReader = new InputStreamReader(MainApplication.getContext()
                    .getResources().getAssets()
                    .open("hot_city.json"));

            bufReader = new BufferedReader(inputReader);

            sb = new StringBuilder();

            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }

            List<HotCityModel> temp;

            temp = AppUtils.gson.fromJson(sb
                    .toString(), new TypeToken<List<HotCityModel>>() {
            }.getType());


            // Each entry is resolved in two steps: its ParentCode selects a province, then its
            // Code selects a city among that province's children.
            for (HotCityModel model:temp) {
                City parentCity = null;
                City city = null;

                for(int i=0;i<citys.size();i++) {
                    if(citys.get(i).getCode() == model.ParentCode) {
                        parentCity = citys.get(i);
                        break;
                    }
                }

                for (City childCity : parentCity.getChildren()) {
                    if (childCity.getCode() == model.Code) {
                        city = childCity;
                        break;
                    }
                }

                // Linking the parent lets callers read the province from a hot city alone.
                city.setParentCity(parentCity);
                hotCitys.add(city);
            }


            bufReader.close();
            inputReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public synchronized List<City> getProvinceList() {
        if (citys == null || citys.size() == 0) {
            loadCitys();
        }


        return citys;
    }

    public synchronized List<City> getHotCityList() {
        return hotCitys;
    }

    /**
     * Names keep list order; a null list yields an empty array.
     */
    public String[] cityListToArray(List<City> citys) {
        List<String> ss = new ArrayList<String>();


        if (citys != null) {
            for (City city : citys) {
                ss.add(city.getName());
            }
        }


        return ss.toArray(new String[ss.size()]);
    }

    /**
     * Resolves free-text names to a RegionModel. An empty city falls back to the province text,
     * and an empty area to the city text. Names match when either one contains the other, and at
     * each level the first match wins. For province "Beijing" with codes 11, 1101 and 110101, the
     * result has name "Beijing Beijing Beijing" and code "11-1101-110101".
     */
    public RegionModel getReginModel(String province, String city, String area) {

        RegionModel model = new RegionModel();

        if (TextUtils.isEmpty(province)) {
            model = null;
        }else {
            if (TextUtils.isEmpty(city)) {
                city = province;
            }

            if (TextUtils.isEmpty(area)) {
                area = city;
            }

            if(citys == null || citys.size() == 0) {
                model = null;
            }else {
                int provinceCode=0;
                int cityCode=0;
                String provinceName=null;
                String cityName=null;
                int areaCode=0;
                String areaName =null;

                for(City provinceModel:citys) {
                    if(provinceModel.getName().contains(province) || province.contains(provinceModel.getName())) {
                        provinceCode = provinceModel.getCode();
                        provinceName = provinceModel.getName();

                        if(provinceModel.getChildren() != null) {
                            for(City cityModel:provinceModel.getChildren()) {
                                if(cityModel.getName().contains(city) || city.contains(cityModel.getName())) {
                                    cityCode = cityModel.getCode();
                                    cityName = cityModel.getName();
                                    if (cityModel.getChildren() != null) {
                                        for (City areaModel : cityModel.getChildren()) {
                                            if (areaModel.getName().contains(area) || area.contains(areaModel.getName())) {
                                                areaCode = areaModel.getCode();
                                                areaName = areaModel.getName();
                                                break;
                                            }
                                        }
                                    }
                                    // Stops at the first matching city even when none of its
                                    // districts matched; areaName then stays null.
                                    break;
                                }
                            }
                        }

                        // Later provinces are never tried once one has matched by name.
                        break;
                    }
                }

                // A result is returned only when all three levels matched; otherwise the whole
                // lookup yields null.
                if(TextUtils.isEmpty(provinceName) || TextUtils.isEmpty(cityName) || TextUtils.isEmpty(areaName)) {
                    model = null;
                }else {
                    model.name = provinceName + " " + cityName + " " + areaName;
                    model.code = provinceCode+"-"+cityCode+"-"+areaCode;
                }
            }
        }

        return model;
    }

}
