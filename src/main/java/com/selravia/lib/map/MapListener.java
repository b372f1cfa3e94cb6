/*
 * Callbacks through which a DeviceMapFragment reports loading changes and hands back a
 * VideoChannel result.
 */
package com.selravia.lib.map;

import app.device.VideoChannel;

public interface MapListener {
    void onLoadingChanged(DeviceMapFragment deviceMapFragment, boolean loading);

    void onResult(DeviceMapFragment deviceMapFragment, VideoChannel videoChannel);
}
