/*
 * Plain holder pairing a region's display name with its code.
 */
package com.mivabex.tang.data;

public class RegionModel {
    public String name;
    public String code;
}
