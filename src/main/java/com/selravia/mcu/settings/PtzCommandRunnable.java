/*
 * When run on the controller's handler, sends one stored PTZ command to the controller's target
 * through CrClient.
 */
package com.selravia.mcu.settings;

import junit.framework.Assert;

import app.device.CrClient;

class PtzCommandRunnable implements Runnable {
	String command;
	int code;
	final PtzController controller;

	PtzCommandRunnable(PtzController controller) {
		this.controller = controller;
	}

	public void setCommand(String command, int code) {
		this.command = command;
		this.code = code;
	}

	@Override
	public void run() {
		// The run fails with an assertion error unless the target is set and has type PTZ and a
		// command has been given.
		Assert.assertNotNull(this.controller.target);
		Assert.assertEquals("PTZ", this.controller.target.getType());
		Assert.assertNotNull(this.command);
		CrClient.getInstance().ptzControl(this.controller.target, this.command);
	}
}
