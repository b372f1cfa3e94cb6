/*
 * Copies user drags of the dialog's seek bar into SeekBarPreference's value label, adding minValue
 * back because progress counts from zero; changes made by code are ignored.
 */
package com.selravia.mcu.preference;

import android.widget.SeekBar;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final SeekBarPreference preference;

	SeekBarChangeListener(SeekBarPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			this.preference.valueText.setText(String.valueOf(this.preference.minValue + progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		
	}

}
