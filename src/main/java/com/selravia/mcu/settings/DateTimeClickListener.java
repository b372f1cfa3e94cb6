/*
 * Handles the Next button of the date and time picker dialog in two passes over one dialog view.
 * On the start pass it copies the picked date and time into startTime and posts a
 * ShowPickerRunnable that rebinds the same view for the end pass. On the end pass it fills
 * endTime, closes the dialog, and then either reports the range to the callback or, when the end
 * is not after the start, shows a prompt that reopens the picker. Both Calendar objects are shared
 * and changed in place, so each step sees the values chosen earlier.
 */
package com.selravia.mcu.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.selravia.android.fuxin.babyonline.R;

import java.util.Calendar;

class DateTimeClickListener implements View.OnClickListener {
	
	private final TimePicker timePicker;
	private final boolean selectingStart;
	private final DatePicker datePicker;
	private final Calendar startTime;
	private final View view;
	private final Calendar endTime;
	private final AlertDialog dialog;
	private final TimeRangeListener callback;
	private final Context context;

	DateTimeClickListener(TimePicker timePicker, 
			boolean selectingStart, DatePicker datePicker,
			Calendar startTime, View view, Calendar endTime,
			AlertDialog dialog, TimeRangeListener callback,
			Context context) {
		
		this.timePicker = timePicker;
		this.selectingStart = selectingStart;
		this.datePicker = datePicker;
		this.startTime = startTime;
		this.view = view;
		this.endTime = endTime;
		this.dialog = dialog;
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		int hour = timePicker.getCurrentHour();
		if (selectingStart) {
			// Focus is cleared before the date and the minute are read, so a value still being
			// typed into a picker field is applied first.
			datePicker.clearFocus();
			timePicker.clearFocus();
			startTime.set(Calendar.YEAR, datePicker.getYear());
			startTime.set(Calendar.MONTH, datePicker.getMonth());
			startTime.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			startTime.set(Calendar.HOUR_OF_DAY, hour);
			startTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			startTime.set(Calendar.SECOND, 0);
			// Posting defers the rebinding until this click has finished; after that, the button's
			// new listener handles the end pass.
			view.post(new ShowPickerRunnable(this, context, dialog, view, startTime, endTime, callback));
		} else {
			datePicker.clearFocus();
			timePicker.clearFocus();
			endTime.set(Calendar.YEAR, datePicker.getYear());
			endTime.set(Calendar.MONTH, datePicker.getMonth());
			endTime.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			endTime.set(Calendar.HOUR_OF_DAY, hour);
			endTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			endTime.set(Calendar.SECOND, 0);
			
			dialog.dismiss();
			// Equal times also fail this test, so a zero-length range leads to the reset prompt
			// rather than the callback.
			if (endTime.after(startTime)) {
				if (callback != null) {
					callback.onTimeRangeSet(startTime, endTime);
				}
			} else {
				new AlertDialog.Builder(context).setMessage(R.string._resettingTime)
				.setPositiveButton(R.string._setting, new ResetTimeClickListener(this, context, startTime, endTime, callback))
				.show();
			}
		}
	}
}
