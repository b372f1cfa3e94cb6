/*
 * Posted by DateTimeClickListener after the start time is stored. It rebinds the still-open dialog
 * view for the end pass, relabelling it and giving its Next button a listener that fills endTime,
 * with the same Calendars and callback.
 */
package com.selravia.mcu.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.Calendar;

class ShowPickerRunnable implements Runnable {
	final DateTimeClickListener listener;
	private final AlertDialog dialog;
	private final View view;
	private final Calendar startTime;
	private final Calendar endTime;
	private final Context context;
	private final TimeRangeListener callback;

	ShowPickerRunnable(DateTimeClickListener listener,
			Context context,
			AlertDialog dialog, 
			View view, 
			Calendar startTime, 
			Calendar endTime, 
			TimeRangeListener callback) {
		this.listener = listener;
		this.context = context;
		this.dialog = dialog;
		this.view = view;
		this.startTime = startTime;
		this.endTime = endTime;
		this.callback = callback;
	}

	@Override
	public void run() {
		DeviceUtils.bindDateTimePicker(context, dialog, view, false, startTime, endTime, callback);
	}
}
