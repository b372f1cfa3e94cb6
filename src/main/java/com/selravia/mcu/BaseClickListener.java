/*
 * Base for dialog click handlers, keeping the owning list fragment and a changeable video channel
 * target for subclasses.
 */
package com.selravia.mcu;

import android.content.DialogInterface;

import app.device.VideoChannel;

abstract class BaseClickListener implements DialogInterface.OnClickListener {
	final ResourceListFragment host;
	VideoChannel target;

	public BaseClickListener(ResourceListFragment host, VideoChannel obj) {
		this.host = host;
		target = obj;
	}
}
