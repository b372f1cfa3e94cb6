/*
 * Activity that browses a local directory, taken from the "File" intent extra or a fixed default
 * path. The path sits as a header view at list position 0 above a FileListAdapter, so list
 * positions run one ahead of adapter indexes. Tapping a folder starts another instance of this
 * activity, tapping the header finishes the current one, and files open in Replayer when they are
 * .avi or through DeviceUtils.openFileIntent otherwise. A long-press menu offers open, delete,
 * details and a multi-delete select mode, whose visible bottom bar also changes how Back behaves.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.CrClient;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileItem;
import com.selravia.mcu.download.FileListAdapter;
import com.selravia.mcu.settings.DeviceUtils;

import java.io.File;

public class LocalStorageFiles extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String[] COLUMNS = new String[]{"IMG", "NAME", "SIZE", "FILE"};
    final CrClient client = CrClient.getInstance();

    @Override
    public void onBackPressed() {
        // In select mode, Back acts like Cancel instead of closing.
        if (findViewById(R.id.buttons_bottom).getVisibility() == View.VISIBLE) {
            onClick(findViewById(R.id.bt_cancel));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list);
        ListView list = (ListView) findViewById(R.id.file_list);
        list.setOnItemClickListener(this);
        findViewById(R.id.bt_del).setOnClickListener(this);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        Intent intent = getIntent();
        // When the extra is missing, the default directory below is used.
        File dir = (File) intent.getSerializableExtra("File");
        if (dir == null) {
            dir = new File("/sdcard/MobileMonitor/");
        }
        // When the directory is absent, neither a header nor an adapter is set; only a toast
        // naming the absolute path is shown.
        if (DeviceUtils.exists(dir)) {
            TextView t = new TextView(this);
            t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dir_normal, 0, 0, 0);
            t.setCompoundDrawablePadding(4);
            t.setText(dir.getPath());
            t.setTextSize(20.0f);
            // Converts 10dp to pixels by rounding to nearest: density 1.5 gives 15.5, which
            // truncates to 15, and density 2.0 gives 20.
            int dp = (int) ((getResources().getDisplayMetrics().density * 10.0f) + 0.5f);
            t.setPadding(0, dp, 0, dp);
            list.addHeaderView(t);
            list.setAdapter(new FileListAdapter(this, dir));
        } else {
            Toast.makeText(this, String.format(getString(R.string._directory_not_exist), dir.getAbsolutePath()), Toast.LENGTH_SHORT).show();
        }
        registerForContextMenu(list);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.file_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Items are added only for file rows, never for the header at position 0. Their ids, 1
            // to 4, are matched in onContextItemSelected.
            if (info.position > 0) {
                menu.add(0, 1, 0, R.string._item_open);
                menu.add(0, 2, 0, R.string._item_delete);
                menu.add(0, 3, 0, R.string._item_detail);
                menu.add(0, 4, 0, R.string._item_mul_delete);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // Menus not raised from a list row are left to the base class.
        if (!(info instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) info;
        // The long-pressed row's parent is the ListView. Because a header was added, its adapter
        // is a HeaderViewListAdapter wrapping the FileListAdapter.
        ListView list = (ListView) acmi.targetView.getParent();
        FileListAdapter adapter = (FileListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The adapter index is the list position minus one, so the row at position 3 is item 2.
        File f = ((FileItem) adapter.getItem(acmi.position - 1)).file;
        switch (item.getItemId()) {
            case 1:
                // Passes the list position rather than the index, because onItemClick subtracts
                // the header offset itself.
                onItemClick(list, acmi.targetView, acmi.position, acmi.position);
                break;
            case 2:
                // On OK the file and adapter are handed to FileDeleteListener; Cancel only closes
                // the dialog.
                new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string._ensureDelete).setIcon(DeviceUtils.fileIconFor(f)).setPositiveButton(R.string._ok, new FileDeleteListener(this, f, adapter)).setNegativeButton(R.string._cancel, null).show();
                break;
            case 3:
                View fileDetailView = getLayoutInflater().inflate(R.layout.file_detail, null);
                bindFileDetails(fileDetailView, f);
                AlertDialog dlg = new AlertDialog.Builder(this).setIcon(DeviceUtils.fileIconFor(f)).setTitle(f.getName()).setView(fileDetailView).show();
                // Touch events on the detail view go to a listener that holds this dialog.
                fileDetailView.setOnTouchListener(new DismissDialogTouchListener(this, dlg));
                break;
            case 4:
                // Showing the bottom bar is also what onBackPressed checks when it makes Back act
                // as Cancel.
                findViewById(R.id.buttons_bottom).setVisibility(View.VISIBLE);
                adapter.setSelectMode(true);
                adapter.notifyDataSetChanged();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * For a directory, the size label is replaced and the size shown is the directorySize total
     * instead of File.length.
     */
    private void bindFileDetails(View detailView, File f) {
        long size = f.length();
        if (f.isDirectory()) {
            ((TextView) detailView.findViewById(R.id.f_size)).setText(R.string._size);
            size = DeviceUtils.directorySize(f);
        }
        ((TextView) detailView.findViewById(R.id.f_size_value)).setText(DeviceUtils.formatSize(size));
        // The reason and end-time rows of the shared detail layout are hidden, since a local file
        // has only a size and a modification time here.
        detailView.findViewById(R.id.f_reason).setVisibility(View.GONE);
        detailView.findViewById(R.id.f_reason_value).setVisibility(View.GONE);
        ((TextView) detailView.findViewById(R.id.f_beginTime)).setText(R.string._last_modify_time);
        TextView tv = (TextView) detailView.findViewById(R.id.f_beginTime_value);
        long time = f.lastModified();
        // The timestamp is shown as year-month-day hour:minute, where %tR gives 24-hour HH:MM.
        String month = String.format("%tm", time);
        String day = String.format("%td", time);
        String year = String.format("%tY", time);
        String hourMinute = String.format("%tR", time);
        tv.setText(year + "-" + month + "-" + day + " " + hourMinute);
        detailView.findViewById(R.id.f_endTime).setVisibility(View.GONE);
        detailView.findViewById(R.id.f_endTime_value).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Position 0 is the header view showing the current directory
        int index = position - 1;
        if (position == 0) {
            finish();
            return;
        }
        File f = ((FileItem) ((BaseAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter()).getItem(index)).file;
        if (f.isDirectory()) {
            Intent intent = new Intent();
            intent.putExtra("File", f);
            // Each subfolder opens in a new activity on the back stack, so Back returns to the
            // parent listing.
            intent.setClass(this, LocalStorageFiles.class);
            startActivity(intent);
        } else if (DeviceUtils.getExtension(f).equals("avi")) {
            Intent intent2 = new Intent();
            intent2.setData(Uri.fromFile(f));
            intent2.setClass(this, Replayer.class);
            startActivity(intent2);
        } else {
            startActivity(DeviceUtils.openFileIntent(f));
        }
    }

    @Override
    public void onClick(View v) {
        // Either button hides the bar first.
        findViewById(R.id.buttons_bottom).setVisibility(View.GONE);
        if (v.getId() == R.id.bt_del) {
            // OK goes to FileListResetListener and Cancel to FileListRefreshListener, and each is
            // given this activity.
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string._ensureDelete).setIcon(R.drawable.logo_about).setPositiveButton(R.string._ok, new FileListResetListener(this)).setNegativeButton(R.string._cancel, new FileListRefreshListener(this)).show();
        } else if (v.getId() == R.id.bt_cancel) {
            FileListAdapter adapter = (FileListAdapter) ((HeaderViewListAdapter) ((ListView) findViewById(R.id.file_list)).getAdapter()).getWrappedAdapter();
            // Leaves select mode and redraws the rows in normal mode.
            adapter.setSelectMode(false);
            adapter.notifyDataSetChanged();
        }
    }
}
