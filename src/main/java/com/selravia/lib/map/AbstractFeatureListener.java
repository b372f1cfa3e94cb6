/*
 * Device Callback base in which onStatus ignores every status and onReady raises a JUnit assertion
 * failure instead of returning.
 */
package com.selravia.lib.map;

import app.device.Callback;
import app.device.Device;

import junit.framework.Assert;

public abstract class AbstractFeatureListener implements Callback {
    @Override
    public boolean onReady(Device device) {
        Assert.assertTrue(false);
        return false;
    }

    @Override
    public void onStatus(Device device, int status) {
    }
}
