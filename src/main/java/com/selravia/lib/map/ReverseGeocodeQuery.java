/*
 * Reverse-geocode request that also carries the DeviceNode it belongs to, plus a package-visible
 * slot for its RegeocodeResult, so that an answer can be matched to its node.
 */
package com.selravia.lib.map;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class ReverseGeocodeQuery extends RegeocodeQuery {
    RegeocodeResult regeocodeResult;
    private DeviceNode owner;

    public ReverseGeocodeQuery(DeviceNode owner, LatLonPoint point, float radius, String extensions) {
        super(point, radius, extensions);
        this.owner = owner;
    }

    public DeviceNode getOwner() {
        return this.owner;
    }
}
