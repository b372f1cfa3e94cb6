/*
 * Handles a pick from a dialog list by casting the chosen entry to SgTarget and opening it under
 * the given parent, with the storage flag true when the fragment type is 2 or 4.
 */
package com.selravia.mcu;

import android.content.DialogInterface;

import app.device.Target;
import app.device.SgTarget;

import java.util.List;

class ResourceItemClickListener implements DialogInterface.OnClickListener {
	final ResourceListFragment host;
	private final List items;
	private final Target parent;

	ResourceItemClickListener(ResourceListFragment host, List list,
			Target parent) {
		this.host = host;
		items = list;
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		SgTarget t = (SgTarget) items.get(which);
		host.openNodeWithStorage(parent, t, host.type == 2
				|| host.type == 4);
	}
}
