/*
 * Applies one parsed GPS sample on the UI thread. It finds the device's node, creates its marker
 * and label when the first sample arrives, and moves and rotates them on later samples. It also
 * keeps the open info window, follow mode, track and address lookup in step. It does nothing once
 * the fragment's map is gone.
 */
package com.selravia.lib.map;

import android.widget.TextView;

import app.device.GpsDevice;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;

import gps.Sample;

class VehicleUpdater implements Runnable {

    final GpsStreamReceiver receiver;
    private final GpsDevice device;

    private final Sample sample;
    private final LatLng position;

    VehicleUpdater(GpsStreamReceiver receiver, GpsDevice vd, LatLng latlng,
                   Sample record) {
        this.receiver = receiver;
        this.device = vd;
        this.position = latlng;
        this.sample = record;
    }

    @Override
    public void run() {
        DeviceMapFragment map = receiver.mapFragment;
        if (map.aMap != null) {
            DeviceNode node = map.findDevice(device);
            Marker marker = node.marker;
            // The marker and label take the parent's name, not the device's.
            if (marker == null) {
                node.marker = marker = map.addMarker(device.getParent().getName(),
                        position, sample.direction, R.drawable.vehicle);
                node.marker.setObject(node);
                node.label = map.createLabel(device.getParent().getName(),
                        position);
            } else {
                marker.setPosition(position);
                marker.setRotateAngle(-sample.direction);
                // Rebinding refreshes speed, time and coordinates in an open window before the new
                // address query goes out.
                if (marker.isInfoWindowShown()) {
                    map.bindInfoView(marker, map.infoWindowView);
                }
                TextView label = node.label;
                if (label != null) {
                    map.updateLabelPosition(position, label);
                }
                // A locked node keeps the camera centred on its latest position.
                if (node.locked) {
                    map.aMap.animateCamera(CameraUpdateFactory.
                            changeLatLng(position));
                }
                // The track is rebuilt from all samples so that it includes the new one.
                if (node.track != null) {
                    node.track.remove();
                    node.track = map.drawTrack(device);
                }

                // Each update with an open window starts a new lookup, and replacing geocodeQuery
                // makes onRegeocodeSearched ignore older replies.
                if (marker.isInfoWindowShown()) {
                    LatLonPoint llp = new LatLonPoint(position.latitude,
                            position.longitude);
                    ReverseGeocodeQuery query =
                            new ReverseGeocodeQuery(node, llp, 30,
                                    GeocodeSearch.AMAP);
                    map.geocoder.getFromLocationAsyn(query);
                    node.geocodeQuery = query;
                }
            }
        }
    }
}
