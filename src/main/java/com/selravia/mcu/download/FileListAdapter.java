/*
 * Backs a list of a directory's entries, optionally limited to names that end in a given suffix,
 * with checkboxes shown in select mode. loadFiles snapshots the directory into the items array.
 * notifyDataSetChanged reloads that snapshot before refreshing the view, so deletions and outside
 * changes show up on the next refresh.
 */
package com.selravia.mcu.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import junit.framework.Assert;

public class FileListAdapter extends BaseAdapter {
	private Context context;
	private File directory;
	private FileItem[] items;
	private String filter;
	private boolean selectMode;

	public FileListAdapter(Context context, File directory) {
		this(context, directory, null);
	}

	public FileListAdapter(Context context, File directory, String filter) {
		this.context = context;
		// The directory must exist as a directory, since loadFiles lists it right away.
		Assert.assertTrue(directory.isDirectory());
		this.directory = directory;
		this.filter = filter;
		loadFiles();
	}

	private void loadFiles() {
		int i = 0;
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		File[] matchFiles = this.directory.listFiles();
		for (i = 0; i < matchFiles.length; i++) {
			FileItem fileItem = null;
			// The suffix match is case-sensitive: a filter of ".jpg" keeps "a.jpg" but not
			// "a.JPG", and a null filter keeps every entry.
			if (this.filter != null) {
				if (matchFiles[i].getName().endsWith(this.filter)) {
					fileItem = new FileItem(this);
				}
			} else {
				fileItem = new FileItem(this);
			}
			if (fileItem != null) {
				fileItem.file = matchFiles[i];
				fileItem.selected = false;
				list.add(fileItem);
			}
		}
		this.items = new FileItem[list.size()];
		// Each pass takes the list's first element and removes it, so items keep the listFiles
		// order.
		for (i = 0; i < this.items.length; i++) {
			Iterator<FileItem> iter = list.iterator();
			if (iter.hasNext()) {
				this.items[i] = iter.next();
				iter.remove();
			}
		}
	}

	public void deleteSelected() {
		boolean res = true;
		// getCount reads the items array from before any deletion, because the reload happens only
		// in notifyDataSetChanged after the loop.
		for (int i = 0; i < this.getCount(); i++) {
			FileItem item = (FileItem) getItem(i);
			if (item.selected) {
				int j = 0;
				File f = item.file;
				if (f.isFile()) {
					res = f.delete();
				} else {
					/* delete all the files under the directory first */
					File fl[] = f.listFiles();
					// Only direct entries are removed; File.delete fails on a non-empty
					// subdirectory, which sets res to false and stops.
					for (j = 0; j < fl.length; j++) {
						res = fl[j].delete();
						if (!res) {
							break;
						}
					}
					if (res) {
						res = f.delete();
					}
				}
				// The first failed delete stops the whole pass and leaves later selected entries
				// in place.
				if (!res) break;
			}
		}
		this.notifyDataSetChanged();
		if (!res) {
			Toast.makeText(this.context, R.string._someFileUndeleted, Toast.LENGTH_SHORT).show();
		}
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int idx) {
		return items[idx];
	}

	@Override
	public long getItemId(int idx) {
		return idx;
	}

	@Override
	public View getView(int idx, View oldView, ViewGroup parent) {
		View view = oldView;
		FileViewHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(this.context).inflate(R.layout.filelist_items, null);
			holder = new FileViewHolder(this);
			holder.icon = (ImageView) view.findViewById(R.id.f_icon);
			holder.title = (TextView) view.findViewById(R.id.f_title);
			holder.checkBox = (CheckBox) view.findViewById(R.id.f_sel);
			view.setTag(holder);
		} else {
			holder = (FileViewHolder) view.getTag();
		}

		FileItem fileItem = (FileItem) getItem(idx);
		int iconId = DeviceUtils.fileIconFor(fileItem.file);
		holder.icon.setImageResource(iconId);
		holder.title.setText(fileItem.file.getName());
		holder.checkBox.setVisibility(this.selectMode ? View.VISIBLE : View.GONE);
		holder.checkBox.setTag(fileItem);
		// The tag is set before the listener and setChecked, so the check event writes into this
		// row's item and not into the item a recycled view showed before.
		holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this));
		if (selectMode) {
			holder.checkBox.setChecked(fileItem.selected);
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		loadFiles();
		super.notifyDataSetChanged();
	}
}
