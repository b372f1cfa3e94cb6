/*
 * Caches a file row's icon, title and checkbox views so getView can reuse a recycled row without
 * looking them up again.
 */
package com.selravia.mcu.download;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class FileViewHolder {
	final FileListAdapter adapter;
	ImageView icon;
	TextView title;
	CheckBox checkBox;
	
	public FileViewHolder(FileListAdapter adapter) {
		this.adapter = adapter;
	}
}
