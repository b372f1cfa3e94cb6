/*
 * When the search view loses focus, calls MainActivity.handleBackInFragment; gaining focus does
 * nothing.
 */
package com.selravia.mcu;

import android.view.View;

class SearchFocusListener implements View.OnFocusChangeListener {
	final MainActivity activity;

	SearchFocusListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			this.activity.handleBackInFragment();
		}
	}

}
