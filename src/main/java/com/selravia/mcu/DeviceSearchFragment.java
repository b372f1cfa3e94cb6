/*
 * Trims the device map fragment's search UI. On API level 11 and later it hides the built-in
 * search field and the result group at setup, and each filter pass shows the group again once the
 * filtered list has entries.
 */
package com.selravia.mcu;

import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.lib.map.DeviceMapFragment;

public class DeviceSearchFragment extends DeviceMapFragment {
	
	@Override
	public void filterDevices(CharSequence sequence) {
		super.filterDevices(sequence);
		ListAdapter adapter = this.searchList.getAdapter();
		if (adapter.getCount() != 0 && this.searchGroup.getVisibility() == View.GONE){
			this.searchGroup.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initSearchView() {
		super.initSearchView();
		if (Build.VERSION.SDK_INT >= 11) {
			View contentView = this.getView();
			EditText edSearch = (EditText) contentView.findViewById(R.id.searchDevice);
			edSearch.setVisibility(View.GONE);
			this.searchGroup.setVisibility(View.GONE);
		}
	}

}
