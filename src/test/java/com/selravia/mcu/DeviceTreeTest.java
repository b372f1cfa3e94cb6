/*
 * Walks the device tree that MainActivity shows after StandIn.login. The helpers rows and open
 * read and click the ResourceListFragment that is currentFragment. rows waits until the load has
 * finished and returns the rows' text as "[a, b]". So each assert compares the whole visible list
 * after a click, a back press, a refresh or a search.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.selravia.android.fuxin.babyonline.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.VideoServer;

/** The device tree after log in: browse, back, refresh, search, the logic-group tab, single-device mode. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTreeTest {
	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void browseBackRefreshAndSearch() throws Exception {
		MainActivity main = StandIn.login();
		assertEquals("[road]", rows(main));
		open(main, 0);
		assertEquals("[Front gate, Parking lot]", rows(main));
		// After opening a group the title shows its name on one line and a count on the next.
		assertEquals("road\n(2/2)", main.getTitle().toString());
		open(main, 0);
		assertEquals("[Camera 1, Camera 2]", rows(main));
		main.onBackPressed();
		assertEquals("[Front gate, Parking lot]", rows(main));

		Object before = adapter(main).getItem(0);
		Shadows.shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertEquals("[Front gate, Parking lot]", rows(main));
		// The refresh gives the same rows but new item objects, so the list was rebuilt and not
		// merely redrawn.
		assertNotSame(before, adapter(main).getItem(0));

		SearchView search = (SearchView) Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
		// The search ignores case: "PARK" keeps only "Parking lot".
		search.setQuery("PARK", false);
		assertEquals("[Parking lot]", rows(main));
	}

	@Test
	public void logicGroupTab() throws Exception {
		// The logic-group tab has to be enabled before login, which is when the stored tabs are
		// read.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tab1_enable", true).commit();
		MainActivity main = StandIn.login();
		main.onClick(main.logicGroupTab);
		assertEquals("[Stand-in group]", rows(main));
		open(main, 0);
		assertEquals("[Gate, Yard]", rows(main));
		open(main, 0);
		assertEquals("[Camera 1, Gate north]", rows(main));
		assertEquals("Gate\n(1/1)", main.getTitle().toString());
	}

	@Test
	public void singleDeviceModeLoadsTheDevice() throws Exception {
		// VideoServer(true) serves one device, so the root list holds that device directly and not
		// a group.
		VideoServer single = new VideoServer(true);
		single.start();
		try {
			System.setProperty("mcu.server.list.url", single.getCityListUrl());
			MainActivity main = StandIn.login();
			assertEquals("[Front gate]", rows(main));
			open(main, 0);
			assertEquals("[Camera 1, Camera 2]", rows(main));
		} finally {
			single.stop();
		}
	}

	static ListAdapter adapter(MainActivity main) {
		return ((ResourceListFragment) main.currentFragment).getListAdapter();
	}

	/** The rows of the list shown, once its load has ended (at most 10 s). */
	static String rows(MainActivity main) throws InterruptedException {
		ResourceListFragment shown = (ResourceListFragment) main.currentFragment;
		// Waits up to 200 passes of 50 ms, idling the looper each time, until an adapter is set
		// and the list is shown. After that the rows are read as they are, even if the wait ran
		// out.
		for (int i = 0; i < 200 && (shown.getListAdapter() == null || !shown.getListView().isShown()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < adapter(main).getCount(); i++) {
			sb.append(i == 0 ? "" : ", ").append(adapter(main).getItem(i));
		}
		return sb.append("]").toString();
	}

	static void open(MainActivity main, int row) {
		ListView list = ((ResourceListFragment) main.currentFragment).getListView();
		// The row index is passed as both position and id, and the idle lets the list that the
		// click opens start loading.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowLooper.idleMainLooper();
	}
}
