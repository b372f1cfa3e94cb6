package com.selravia.mcu;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Keeps a summary in step with its value: list entries show their label, unmatched values clear
 * it, and Boolean values leave it alone.
 */
class SummaryPreferenceListener implements Preference.OnPreferenceChangeListener {
	final SystemSetting settings;

	SummaryPreferenceListener(SystemSetting settings) {
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String stringValue = newValue == null ? null : newValue.toString();

		if (preference instanceof ListPreference) {
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference) preference;
			int index = listPreference.findIndexOfValue(stringValue);

			// Set the summary to reflect the new value.
			preference
					.setSummary(index >= 0 ? listPreference.getEntries()[index]
							: null);

		} else if (!(newValue instanceof Boolean)) {
			preference.setSummary(stringValue);
		}
		// Always accepts the change.
		return true;
	}

}
