/*
 * Restarts the range picker from the start pass when the user accepts the prompt shown for an end
 * time that is not after the start time. It reuses the same two Calendar objects and callback, so
 * the new picks overwrite the earlier values.
 */
package com.selravia.mcu.settings;

import android.content.Context;
import android.content.DialogInterface;

import java.util.Calendar;

class ResetTimeClickListener implements DialogInterface.OnClickListener {
	final DateTimeClickListener listener;
	private final Context context;
	private final Calendar startTime;
	private final Calendar endTime;
	private final TimeRangeListener callback;

	ResetTimeClickListener(DateTimeClickListener listener,
			Context context,
			Calendar startTime,
			Calendar endTime,
			TimeRangeListener callback) {
		this.listener = listener;
		this.context = context;
		this.startTime = startTime;
		this.endTime = endTime;
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DeviceUtils.showDateTimePicker(context, startTime, endTime, callback);
	}
}
