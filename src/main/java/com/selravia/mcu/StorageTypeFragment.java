/*
 * Menu of six storage sources whose buttons all route to one click handler. Platform and device
 * choices open a node fragment in the main activity with a numeric type. The two local choices
 * instead start the local file browser on a fixed folder under /sdcard and return without opening
 * a fragment.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selravia.android.fuxin.babyonline.R;

import java.io.File;

public class StorageTypeFragment extends Fragment implements View.OnClickListener {
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.storage_type_select, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.storage_type_platform_snapshot).setOnClickListener(this);
		view.findViewById(R.id.storage_type_platform_record).setOnClickListener(this);
		view.findViewById(R.id.storage_type_device_record).setOnClickListener(this);
		view.findViewById(R.id.storage_type_device_snapshot).setOnClickListener(this);
		view.findViewById(R.id.storage_type_local_record).setOnClickListener(this);
		view.findViewById(R.id.storage_type_local_snapshot).setOnClickListener(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The title is restored each time the fragment becomes visible again, but only while it is
		// attached to an activity.
		if (!hidden && isAdded()) {
			getActivity().setTitle(R.string._storage_management);
		}
	}

	@Override
	public void onClick(View v) {
		// Type stays 0 for a view id not handled below, and that 0 is still passed to
		// openNodeFragment.
		byte type = 0;
		switch (v.getId()) {

		case R.id.storage_type_platform_snapshot:
			type = 3;
			break;
		case R.id.storage_type_platform_record:
			type = 2;
			break;
		case R.id.storage_type_device_record:
			type = 4;
			break;
		case R.id.storage_type_device_snapshot:
			type = 5;
			break;

		case R.id.storage_type_local_record:
		case R.id.storage_type_local_snapshot:
			// The folder goes to the browser as a Serializable File under the "File" extra.
			Intent intent = new Intent(getActivity(), LocalStorageFiles.class);
			intent.putExtra(
					"File",
					new File(
							v.getId() == R.id.storage_type_local_record ? "/sdcard/MobileMonitor/Storage"
									: "/sdcard/MobileMonitor/Snapshot"));
			startActivity(intent);
			return;
		}
		((MainActivity) getActivity()).openNodeFragment(null, type);
	}

}
