/*
 * A dialog preference that picks an integer with a seek bar, in a range read from XML attributes.
 * The bar runs from 0 to max minus min, so each conversion adds or subtracts minValue: with min 10
 * and max 50 the bar spans 0..40, and progress 15 shows and saves 25. The value is stored only
 * when the dialog closes positively, through saveValue, which also lets change listeners reject
 * it.
 */
package com.selravia.mcu.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.styleable.Styleable;

public class SeekBarPreference extends DialogPreference {
	private int maxValue = 100;
	int minValue;
	private SeekBar seekBar;
	TextView valueText;

	private int currentValue;

	/**
	 * Equal values are skipped. If a listener returns false, both the stored value and
	 * currentValue stay unchanged.
	 */
	private void saveValue(Integer value) {
		if (value != currentValue) {
			if (callChangeListener(value)) {
				persistInt(value);
				currentValue = value;
			}
		}
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbar_prefernce_layout);

		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.seekbar_preference);
		int count = a.getIndexCount();
		for (int index = 0; index < count; index++) {
			int attr = a.getIndex(index);

			switch (attr) {
			case Styleable.seekbar_preference_max:
				this.maxValue = a
						.getInt(attr, 100);

				break;

			case Styleable.seekbar_preference_min:
				this.minValue = a
						.getInt(attr, 0);
				break;

			default:
				break;
			}
		}
		a.recycle();
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Relies on onCreateDialogView having set seekBar and valueText. The bar position is the
		// value minus the minimum.
		seekBar.setProgress(this.currentValue - this.minValue);
		valueText.setText(String.valueOf(this.currentValue));
	}

	@Override
	protected View onCreateDialogView() {
		View dialogView = super.onCreateDialogView();
		this.seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar);
		this.seekBar.setMax(this.maxValue - this.minValue);
		this.valueText = (TextView) dialogView.findViewById(R.id.seekbar_value);
		this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			saveValue(this.seekBar.getProgress() + this.minValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			// currentValue is the fallback, so when nothing is stored the comparison fails and
			// nothing is written.
			int persistedInt = getPersistedInt(currentValue);
			if (persistedInt != currentValue) {
				saveValue(persistedInt);
			}
		} else {
			saveValue((Integer) defaultValue);
		}
	}

}
