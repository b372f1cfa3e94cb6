package com.selravia.mcu;

import android.content.DialogInterface;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileListAdapter;

import java.io.File;

/**
 * Deletes a file, or a directory after its entries, then toasts the outcome for that kind.
 */
class FileDeleteListener implements DialogInterface.OnClickListener {
	final LocalStorageFiles activity;
	private final FileListAdapter adapter;
	private final File file;

	FileDeleteListener(LocalStorageFiles activity, File file,
			FileListAdapter adapt) {
		this.activity = activity;
		this.file = file;
		adapter = adapt;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		boolean success = true;
		boolean isFile = true;
		if (!file.isFile()) {
			isFile = false;
			// a directory is removed only after all of its entries are gone
			File[] files = file.listFiles();
			// An unreadable directory, or one already gone, lists nothing and then fails to delete.
			for (File f : files == null ? new File[0] : files) {
				if (!(success = f.delete())) {
					break;
				}
			}
			if (success) {
				success = file.delete();
			}
		} else {
			success = file.delete();
		}

		Toast.makeText(
				activity,
				(success ? (isFile ? R.string._delete_file_successed
						: R.string._delete_directory_successed)
						: (isFile ? R.string._delete_file_failed
								: R.string._delete_directory_failed)),
				Toast.LENGTH_SHORT).show();

		// The adapter is refreshed only after a successful delete.
		if (success) {
			adapter.notifyDataSetChanged();
		}
	}

}
