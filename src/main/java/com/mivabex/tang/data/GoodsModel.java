/*
 * Describes a goods item by name, weight and count, which are set once in the constructor and read
 * through getters; only mark is public and settable, and all four fields are Gson-exposed.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

public class GoodsModel {

    @Expose
    private String name;

    @Expose
    private int weiht;


    @Expose
    private int number;


    @Expose
    public String mark;


    public GoodsModel(String name,int weiht,int number){
        this.name = name;
        this.weiht = weiht;
        this.number = number;
    }



    public String getName() {
        return name;
    }

    public int getWeiht() {
        return weiht;
    }


    public int getNumber() {
        return number;
    }
}
