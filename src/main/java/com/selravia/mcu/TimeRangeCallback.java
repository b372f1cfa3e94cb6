/*
 * Receives the chosen time range and opens a StorageFragment for it, passing the storage target,
 * device, range and query flag as fragment arguments.
 */
package com.selravia.mcu;

import android.os.Bundle;

import java.util.Calendar;

import app.device.Target;
import app.device.SgTarget;
import com.selravia.mcu.settings.TimeRangeListener;

class TimeRangeCallback implements TimeRangeListener {
	final MainActivity activity;
	private final SgTarget storager;
	private final Target objRes;
	private final boolean queryRecord;

	TimeRangeCallback(MainActivity activity, SgTarget storager, Target objRes, boolean queryRecord) {
		this.activity = activity;
		this.storager = storager;
		this.objRes = objRes;
		this.queryRecord = queryRecord;
	}

	@Override
	public void onTimeRangeSet(Calendar begin, Calendar end) {
		// Both ends become epoch milliseconds, matching the longs that StorageFragment.onCreate
		// reads under the same keys.
		long bt = begin.getTimeInMillis();
		long et = end.getTimeInMillis();
		Bundle args = new Bundle();
		args.putSerializable("key_storager", this.storager);
		args.putSerializable("key_obj_res", this.objRes);
		args.putLong("begin_time", bt);
		args.putLong("end_time", et);
		args.putBoolean("query_record", queryRecord);
		this.activity.replaceFragment(args, StorageFragment.class.getName());
	}
}
