/*
 * Parses each streamed GPS packet under the device lock and turns the sample that parseRecords
 * returns into an offset map coordinate. It hands that coordinate to a VehicleUpdater that runs on
 * the UI thread. The first sample overall may also auto-centre the camera through the fragment's
 * shared cameraMoved flag.
 */
package com.selravia.lib.map;

import app.device.Device;
import app.device.GpsDevice;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;

import gps.Sample;

import java.nio.ByteBuffer;

class GpsStreamReceiver extends AbstractFeatureListener {

    final DeviceMapFragment mapFragment;

    GpsStreamReceiver(DeviceMapFragment map) {
        mapFragment = map;
    }

    @Override
    public int onData(Device device, ByteBuffer data) {
        GpsDevice vd = (GpsDevice) device;
        Sample record;
        synchronized (vd) {
            // The same lock guards drawTrack and bindInfoView while they read the samples.
            record = MapUtils.parseRecords(vd, data);
        }

        // Once onDestroy has nulled aMap, samples are still parsed but not shown. A packet
        // without records gives no sample.
        if (record != null && mapFragment.aMap != null) {
            LngLatPoint coord = new LngLatPoint(
                    record.lng, record.lat);
            MapUtils.applyOffset(coord);
            LatLng latlng = new LatLng(coord.lat, coord.lng);

            if (!mapFragment.cameraMoved) {
                mapFragment.cameraMoved = true;
                mapFragment.aMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                latlng, mapFragment.zoomLevel)
                );

            }
            VehicleUpdater updater =
                    new VehicleUpdater(this, vd, latlng, record);
            // Marker and label changes are posted to the UI thread rather than made here; onData
            // returns 0 in every case.
            mapFragment.getActivity().runOnUiThread(updater);
        }
        return 0;
    }
}
