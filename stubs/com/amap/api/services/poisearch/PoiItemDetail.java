/*
 * Stand-in for the AMap search SDK's PoiItemDetail (a place's details). The app never asks for
 * details, so the stand-in PoiSearch makes none; the type is here for the listener's signature.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
