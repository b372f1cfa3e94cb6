/*
 * Robolectric tests of the local file browser LocalStorageFiles. Before each test a fresh
 * directory is filled with four 1536-byte files, and afterwards it is removed again. The browser
 * is reached through the two screens that launch it, or directly through its "File" extra. The
 * helpers row, tap and menu drive its list. A tap is checked through the intent the activity
 * starts next. A context menu pick goes through the latest AlertDialog and is followed by an idle
 * of the main looper, so posted deletions and list refreshes run before the assertions.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageFilesTest {
	private File dir;

	@Before
	public void makeFiles() throws IOException {
		// The nanoTime suffix gives every run its own directory, so leftovers from an earlier run
		// cannot make mkdirs return false or add rows to the list.
		dir = new File("/sdcard/MobileMonitor/Storage/lf-" + System.nanoTime());
		assertTrue(dir.mkdirs());
		for (String name : new String[] { "a.jpg", "b.txt", "c.avi", "d.txt" }) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			// 1536 bytes is 1.5 × 1024, which the details dialog must show as "1.50KB".
			out.write(new byte[1536]);
			out.close();
		}
	}

	@After
	public void removeFiles() {
		// listFiles is not recursive, so this cleanup relies on the tests leaving no non-empty
		// subdirectory in dir.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	/** List position of the row showing name (the header is position 0), or -1. */
	private static int row(ListView list, String name) {
		// The list has a header view, so its adapter is a HeaderViewListAdapter and position 0 is
		// the header rather than a FileItem; the loop therefore starts at 1.
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		for (int i = 1; i < a.getCount(); i++)
			if (((FileItem) a.getItem(i)).file.getName().equals(name))
				return i;
		return -1;
	}

	/** Taps the row showing name and returns the intent the list started. */
	private static Intent tap(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.file_list);
		int pos = row(list, name);
		list.performItemClick(null, pos, pos);
		// getNextStartedActivity takes the intent off Robolectric's queue, so each tap's intent
		// can be read only once.
		return shadowOf(a).getNextStartedActivity();
	}

	private static LocalStorageFiles start(Intent intent) {
		return Robolectric.buildActivity(LocalStorageFiles.class, intent).setup().get();
	}

	/** Long-presses the row showing name and picks context menu item (1 open, 2 delete, 3 detail, 4 multi-delete). */
	private static void menu(LocalStorageFiles a, String name, int item) {
		ListView list = (ListView) a.findViewById(R.id.file_list);
		// getChildAt counts only the rows laid out on screen, so the list position is shifted by
		// the first visible position to reach the row's view; the long click opens the context
		// menu as an AlertDialog.
		list.getChildAt(row(list, name) - list.getFirstVisiblePosition()).performLongClick();
		// clickOnItem is zero-based while the documented item numbers start at 1, so for example 3
		// (detail) clicks index 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item - 1);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void browseFromFileManagerAndStorageTabThenOpenAndShowDetails() {
		// First route: the platform-record button of the "more" list starts LocalStorageFiles at
		// the storage root, whose Snapshot row leads to /sdcard/MobileMonitor/Snapshot.
		Activity other = Robolectric.setupActivity(OtherActivityListActivity.class);
		other.findViewById(R.id.storage_type_platform_record).performClick();
		LocalStorageFiles root = start(shadowOf(other).getNextStartedActivity());
		assertEquals(new File("/sdcard/MobileMonitor/Snapshot"), tap(root, "Snapshot").getSerializableExtra("File"));

		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		StorageTypeFragment tab = new StorageTypeFragment();
		// Second route: StorageTypeFragment is hosted in a plain FragmentActivity;
		// executePendingTransactions applies the commit at once, so getView below is not null.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		tab.getView().findViewById(R.id.storage_type_local_record).performClick();
		LocalStorageFiles storage = start(shadowOf(host).getNextStartedActivity());
		LocalStorageFiles files = start(tap(storage, dir.getName()));
		// The adapter count includes the header, so subtracting 1 leaves the four files made in
		// makeFiles.
		assertEquals(4, ((ListView) files.findViewById(R.id.file_list)).getAdapter().getCount() - 1);

		Intent view = tap(files, "a.jpg");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(dir, "a.jpg")), view.getData());
		assertEquals("image/*", view.getType());
		Intent play = tap(files, "c.avi");
		assertEquals(Replayer.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(dir, "c.avi")), play.getData());

		menu(files, "b.txt", 3);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.50KB", ((TextView) details.findViewById(R.id.f_size_value)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.f_reason).getVisibility());
	}

	@Test
	public void deleteOneThenMultiDeleteTwo() {
		// Opening by the "File" extra skips the navigation of the first test.
		Intent intent = new Intent().putExtra("File", dir);
		File gone = new File(dir, "e.txt");
		// e.txt is a directory despite its name, so its delete takes the directory path and its
		// failure shows the directory-failed toast.
		assertTrue(gone.mkdir());
		LocalStorageFiles files = start(intent);
		ListView list = (ListView) files.findViewById(R.id.file_list);

		// a folder removed elsewhere before the delete is confirmed: the delete fails
		menu(files, "e.txt", 2);
		gone.delete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(files.getString(R.string._delete_directory_failed), ShadowToast.getTextOfLatestToast());

		menu(files, "d.txt", 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "d.txt").exists());
		// The deleted file is gone from the adapter as well as from disk.
		assertEquals(-1, row(list, "d.txt"));

		menu(files, "a.jpg", 4);
		// Menu item 4 switches the list into multi-select mode and shows the bottom buttons; the
		// test then ticks both rows' boxes before pressing delete.
		assertEquals(View.VISIBLE, files.findViewById(R.id.buttons_bottom).getVisibility());
		for (String name : new String[] { "a.jpg", "b.txt" })
			((CheckBox) list.getChildAt(row(list, name) - list.getFirstVisiblePosition()).findViewById(R.id.f_sel)).performClick();
		files.findViewById(R.id.bt_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "a.jpg").exists());
		assertFalse(new File(dir, "b.txt").exists());
		assertTrue(new File(dir, "c.avi").exists());
		// Only c.avi remains after d.txt and the two selected files are deleted, and leaving the
		// mode hides the buttons again.
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals(View.GONE, files.findViewById(R.id.buttons_bottom).getVisibility());
	}
}
