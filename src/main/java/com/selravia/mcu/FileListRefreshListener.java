/*
 * Leaves select mode in the local file list and redraws it when the dialog button is pressed,
 * without touching any files.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileListAdapter;

class FileListRefreshListener implements DialogInterface.OnClickListener {
    final LocalStorageFiles files;

    FileListRefreshListener(LocalStorageFiles files) {
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ListView's adapter must be a HeaderViewListAdapter wrapping a FileListAdapter, since
        // both casts depend on it.
        FileListAdapter fileListAdapter = (FileListAdapter) (((HeaderViewListAdapter) (((ListView) files.findViewById(R.id.file_list)).getAdapter())).getWrappedAdapter());
        fileListAdapter.setSelectMode(false);
        fileListAdapter.notifyDataSetChanged();
    }
}
