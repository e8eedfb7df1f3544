/*
 * One node of the region tree, linked both ways. Gson fills code, name and children. The loading
 * code sets parentCity afterwards.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A node of the province / city / district tree that CityManager reads from city.txt (keys code,
 * name, children). parentCity is set in code only and is never (de)serialized.
 */
public class City {
    @Expose
    private int code;

    @Expose
    private String name;

    /**
     * Left null by Gson when a node has no children key.
     */
    @Expose
    private List<City> children;

    /**
     * This points back up the tree, so it must stay out of Gson. Serializing it would loop from
     * child to parent and back.
     */
    private City parentCity;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<City> getChildren() {
        return children;
    }

    public void setChildren(List<City> children) {
        this.children = children;
    }

    public City getParentCity() {
        return parentCity;
    }

    public void setParentCity(City parentCity) {
        this.parentCity = parentCity;
    }
}
