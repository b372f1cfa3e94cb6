/*
 * Routes search text changes to the fragment MainActivity currently shows. A ResourceListFragment
 * gets filter, and any other fragment is cast to DeviceMapFragment.
 */
package com.selravia.mcu;

import android.support.v4.app.Fragment;
import android.widget.SearchView;

import com.selravia.lib.map.DeviceMapFragment;

class SearchQueryListener implements SearchView.OnQueryTextListener {
	final MainActivity activity;

	SearchQueryListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling, while
		// onQueryTextChange returns true to mark each change handled.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Fragment current = this.activity.currentFragment;
		if (current != null) {
			if (current instanceof ResourceListFragment) {
				((ResourceListFragment) current).filter(newText);
			} else {
				/* Map fragment is displaying */
				((DeviceMapFragment) this.activity.currentFragment).filterDevices(newText);
			}
		}
		return true;
	}

}
