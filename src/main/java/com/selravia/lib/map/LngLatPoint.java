/*
 * Serializable longitude/latitude pair held as floats; the constructor takes longitude first, then
 * latitude.
 */
package com.selravia.lib.map;

import java.io.Serializable;

public class LngLatPoint implements Serializable {
    public float lat;
    public float lng;

    public LngLatPoint(float Lng, float Lat) {
        this.lng = Lng;
        this.lat = Lat;
    }
}
