/*
 * Runs the supplied Runnable, the fragment's RequestQueue, on a named thread at maximum priority.
 */
package com.selravia.lib.map;

class GpsThread extends Thread {

    final DeviceMapFragment owner;

    GpsThread(DeviceMapFragment map, Runnable runnable, String name) {
        super(runnable, name);
        owner = map;
    }

    @Override
    public void run() {
        setPriority(Thread.MAX_PRIORITY);
        super.run();
    }
}
