/*
 * Handles clicks in the info window for the node of the fragment's selectedMarker, so
 * onMarkerClick must set it first. The lock button flips the node's follow flag and the track
 * button draws or removes its polyline. Id-0 video buttons pass their tagged VideoChannel to the
 * fragment's listener, if one is set.
 */
package com.selravia.lib.map;

import android.view.View;
import android.widget.TextView;

import app.device.GpsDevice;
import app.device.VideoChannel;

class InfoClickListener implements View.OnClickListener {

    final DeviceMapFragment owner;

    InfoClickListener(DeviceMapFragment map) {
        owner = map;
    }

    @Override
    public void onClick(View v) {
        DeviceMapFragment map = owner;
        DeviceNode node = (DeviceNode)
                map.selectedMarker.getObject();
        if (v.getId() == R.id.vehicle_lock) {
            TextView txt = (TextView) v;
            node.locked = !node.locked;
            txt.setText(node.locked ? R.string._stopLock :
                    R.string._startLock);
        } else if (v.getId() == R.id.vehicle_show_locus) {
            TextView txt = (TextView) v;
            if (node.track == null) {
                GpsDevice dev = (GpsDevice) node.device;
                // drawTrack returns null with fewer than two distinct points, so the text falls
                // back to start.
                node.track = map.drawTrack(dev);
            } else {
                node.track.remove();
                node.track = null;
            }
            txt.setText(node.track != null ? R.string._stopTrack :
                    R.string._startTrack);
        } else if (v.getId() == 0) {
            VideoChannel ch = (VideoChannel) v.getTag();
            MapListener listener = map.listener;
            if (listener != null) {
                listener.onResult(map, ch);
            }
        }
    }
}
