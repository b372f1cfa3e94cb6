/*
 * Holds everything the map keeps for one device, shared by the fragment, its click listener and
 * VehicleUpdater.
 */
package com.selravia.lib.map;

import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

public class DeviceNode {

    Object device;
    Marker marker;
    boolean locked;
    Polyline track;
    TextView label;
    ReverseGeocodeQuery geocodeQuery;
}
