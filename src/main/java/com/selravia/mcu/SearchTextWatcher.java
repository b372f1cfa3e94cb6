/*
 * Only afterTextChanged acts. When an adapter is present, it filters the host by the whole current
 * text and then shows the adapter's count, which is read after filter returns.
 */
package com.selravia.mcu;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Search box of the pre-11 layout: filters the host's list while typing and shows the number of
 * matches in searchResultView.
 */
class SearchTextWatcher implements TextWatcher {
	final ResourceListFragment host;

	SearchTextWatcher(ResourceListFragment host) {
		this.host = host;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// With no adapter yet, the change is ignored and the count text keeps its old value.
		if (host.getListAdapter() == null) {
			return;
		}
		host.filter(s.toString());
		// For example, typing a text that matches 3 rows sets searchResultView to "3".
		host.searchResultView.setText(String.valueOf(host.getListAdapter().getCount()));
	}
}
