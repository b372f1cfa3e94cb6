/*
 * Confirms the dialog for the local file list. The FileListAdapter is unwrapped from the
 * HeaderViewListAdapter that the ListView holds, and then the action is applied to the adapter's
 * current selection.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileListAdapter;

class FileListResetListener implements DialogInterface.OnClickListener {
    final LocalStorageFiles files;

    FileListResetListener(LocalStorageFiles localStorageFiles) {
        files = localStorageFiles;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both casts depend on the list adapter being a header wrapper around a FileListAdapter.
        FileListAdapter fileListAdapter = (FileListAdapter) (((HeaderViewListAdapter) (((ListView) files.findViewById(R.id.file_list)).getAdapter())).getWrappedAdapter());
        fileListAdapter.setSelectMode(false);
        // Leaves select mode and deletes the selected files, unlike the refresh listener, which only redraws.
        fileListAdapter.deleteSelected();
    }
}
