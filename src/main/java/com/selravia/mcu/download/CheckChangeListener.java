/*
 * Copies a file checkbox's state into the FileItem that getView stored as the box's tag, which
 * deleteSelected later reads.
 */
package com.selravia.mcu.download;

import android.widget.CompoundButton;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final FileListAdapter adapter;
	
	CheckChangeListener(FileListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		FileItem item = (FileItem) checkBox.getTag();
		item.selected = isChecked;
	}
}
