/*
 * List adapter that builds a flat list of targets from the fragment's current node and renders
 * each as a text row with a device icon. populateItems clears and rebuilds the list and the online
 * and total counts on each call, so the constructor and filterItems both go through it.
 */
package com.selravia.mcu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;

import app.device.ChannelGroup;
import app.device.Domain;
import app.device.Target;
import app.device.SelfTarget;
import app.device.VideoChannel;

import java.util.ArrayList;
import java.util.List;

class ResourceListAdapter extends BaseAdapter {

	final ResourceListFragment host;
	LayoutInflater inflater = null;
	List items;
	int onlineCount, totalCount;

	public ResourceListAdapter(ResourceListFragment host) {
		this.host = host;
		inflater = LayoutInflater.from(host.getActivity());
		items = new ArrayList();
		refreshItems();
	}

	private void refreshItems() {
		populateItems(host.node, null);
	}

	/**
	 * A non-null pattern keeps only children whose name contains it, compared case-insensitively;
	 * for example "cam" matches "Front CAM".
	 */
	private void populateItems(Target node, String pattern) {
		items.clear();
		onlineCount = totalCount = 0;
		List children;

		// In type 1 a domain's children come from host.items, the group list loaded by the task,
		// not from the node itself.
		if (host.type == 1
				&& node instanceof Domain) {
			children = host.items;
		} else {
			children = node.getChildren();
		}

		for (Object o : children) {
			Target n = (Target) o;
			if (pattern != null
					&& !n.getName().toLowerCase()
							.contains(pattern.toLowerCase())) {
				continue;
			}
			// Type 1 shows channels and groups, but only channels add to totalCount and
			// onlineCount.
			if (host.type == 1) {
				if (n instanceof VideoChannel) {
					items.add(n);
					// get counts
					totalCount++;
					if (n.isVisible()) {
						onlineCount++;
					}
				} else if (n instanceof ChannelGroup) {
					items.add(n);
				}
			} else {
				// Other types show sub-domains, channels, and self targets that are enabled
				// encoders; domains are listed but not counted.
				if (n instanceof Domain) {
					items.add(n);
				}

				if (n instanceof VideoChannel) {
					items.add(n);
					totalCount++;
					if (n.isVisible()) {
						onlineCount++;
					}
				} else if (n instanceof SelfTarget
						&& ((SelfTarget) n).isEnabled()
						&& ((SelfTarget) n).isEncoder()) {
					SelfTarget user = (SelfTarget) n;
					// get counts
					totalCount++;
					items.add(user);
					if (n.isVisible()) {
						onlineCount++;
					}
				}
			}
		}
	}

	final void filterItems(String pattern) {
		populateItems(host.node, pattern);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Rows are recycled through convertView; a new row is inflated only when none is
			// offered, and the row is used directly as a TextView.
			v = inflater.inflate(R.layout.resourcelist_item, parent, false);
		}
		TextView tv = (TextView) v;

		Target n = (Target) getItem(position);
		tv.setText(n.getName());
		tv.setCompoundDrawablesWithIntrinsicBounds(
				DeviceUtils.deviceIcon(n), 0, 0, 0);
		return v;

	}

}
