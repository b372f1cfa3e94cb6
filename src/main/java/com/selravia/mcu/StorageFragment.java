/*
 * Lists the remote files on one storage target for a time range and opens the one tapped. onCreate
 * reads the target, device and times from the arguments that TimeRangeCallback fills.
 * onActivityCreated starts a FetchTask to load the list, and onDestroy cancels that task and drops
 * the references. A tap either plays a recording or shows a snapshot, downloading it first when
 * needed.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.DownloadTask;
import com.selravia.mcu.settings.DeviceUtils;

import app.device.Device;
import app.device.MediaTarget;
import app.device.SgTarget;

import java.util.List;

public class StorageFragment extends ListFragment {
	public List files;
	public boolean queryRecord;
	SgTarget storager;
	Device objRes;
	long beginTime;
	long endTime;
	private FetchTask loadTask;

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The owner and the storage's PUID, type and index are copied onto the file before
		// either path uses it.
		MediaTarget targetFile = (MediaTarget) this.getListAdapter().getItem(position);
		targetFile.owner = this.storager;
		targetFile.storagePuid = this.storager.getOwnerName();
		targetFile.storageType = this.storager.getType();
		targetFile.storageIndex = this.storager.getNumber();
		// The test is case-sensitive: "a.avi" is replayed, while "a.AVI" goes down the snapshot
		// path.
		if (targetFile.name.endsWith(".avi")) {
			targetFile.owner.setTarget(targetFile);
			Intent intent = new Intent();
			intent.setClass(getActivity(), Replayer.class);
			intent.putExtra("File", targetFile);
			startActivity(intent);
		} else {
			boolean needsDownload = false;
			if (DeviceUtils.fileExists("/sdcard/MobileMonitor/Snapshot", targetFile.name)) {
				/* Snapshot is already on the SD card, open it directly. */
				DeviceUtils.openSnapshot(getActivity(), targetFile);
			} else if (!DeviceUtils.isSdCardMounted()) {
				// With no SD card mounted, the tap only shows a toast and nothing is downloaded.
				Toast.makeText(getActivity(), R.string._check_sd_card, Toast.LENGTH_SHORT).show();
			} else {
				needsDownload = true;
			}
			if (needsDownload) {
				targetFile.owner.setTarget(targetFile);
				// The storage target gets this file as its target and is configured before
				// DownloadTask starts; the task opens the snapshot once the transfer succeeds.
				DeviceUtils.prepareConfig(getActivity(), targetFile.owner);
				new DownloadTask(getActivity(), targetFile).startWithDialog(getActivity());
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.loadTask = new FetchTask(this);
		this.loadTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null here; a missing query_record defaults to true, and missing
		// times default to 0.
		Bundle args = this.getArguments();
		this.queryRecord = args.getBoolean("query_record", true);
		this.storager = (SgTarget) args.getSerializable("key_storager");
		this.objRes = (Device) args.getSerializable("key_obj_res");
		this.beginTime = args.getLong("begin_time");
		this.endTime = args.getLong("end_time");
	}

	@Override
	public void onDestroy() {
		if (this.loadTask != null) {
			// Cancelling stops a fetch that is still in flight before the fields it uses are
			// cleared.
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		if (this.files != null) {
			this.files.clear();
			this.files = null;
		}
		this.storager = null;
		this.objRes = null;
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// isAdded guards getActivity, which returns null once the fragment is detached.
		if (!hidden && this.isAdded()) {
			this.getActivity().setTitle(R.string._storage_management);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.setEmptyText(getString(R.string._no_remote_file));
	}
}
