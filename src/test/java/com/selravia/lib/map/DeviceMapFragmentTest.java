/*
 * Drives the map tab of MainActivity end to end: each test logs in through StandIn, opens the map
 * tab and reads the DeviceMapFragment that carries the "tag_emap" tag. It then works on the marker
 * icons and labels that the fragment adds under atmapsView. The GPS updates come in on their own
 * thread, so every check that depends on them goes through waitFor. waitFor runs the main looper
 * on each pass until the condition holds. The tests share the fields main and map, which openMap
 * sets and tearDown reads to destroy the activity.
 */
package com.selravia.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.device.GpsDevice;
import app.device.Target;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.selravia.mcu.Login;
import com.selravia.mcu.MainActivity;
import com.selravia.mcu.MyIntentService;
import com.selravia.mcu.StandIn;
import com.selravia.mcu.VARender;
import gps.Sample;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.VideoServer;

/** The e-map tab on the stand-in server: switched on in the stored tabs, then chosen by a click on its tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMapFragmentTest {
	private static final int MAP_TAB = com.selravia.android.fuxin.babyonline.R.id.main_item_emap;
	private static final int LIST_TAB = com.selravia.android.fuxin.babyonline.R.id.main_item_preview;
	private static final int SEARCH = com.selravia.android.fuxin.babyonline.R.id.action_search;
	/**
	 * Set by openMap or by a test that logs in again; tearDown destroys whichever activity is held
	 * here last.
	 */
	private MainActivity main;
	private DeviceMapFragment map;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		// The map tab is enabled in the stored tabs here because the app's defaults leave
		// "tab2_enable" false, so it has to be set before each login reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tab2_enable", true).commit();
	}

	/** Ends the activity, which stops the map's GPS thread. */
	@After
	public void tearDown() {
		if (main != null) {
			// Without this the fragment's GPS thread would keep running into the next test.
			new Instrumentation().callActivityOnDestroy(main);
		}
	}

	private void openMap() throws Exception {
		// The map tab exists only because setUp enabled it; the click shows the fragment that is
		// then looked up by its tag.
		main = StandIn.login();
		main.findViewById(MAP_TAB).performClick();
		map = (DeviceMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_emap");
		// Markers are added as their positions arrive, so the map is only usable once at least one
		// icon is a child of the map view.
		waitFor(() -> icons().size() > 0);
	}

	private List<View> icons() {
		List<View> list = new ArrayList<View>();
		// Marker icons are ImageView children of the map view, while labels are TextView children,
		// so filtering on ImageView counts markers only.
		ViewGroup mv = (ViewGroup) map.getView().findViewById(R.id.atmapsView);
		for (int i = 0; i < mv.getChildCount(); i++) {
			if (mv.getChildAt(i) instanceof ImageView) {
				list.add(mv.getChildAt(i));
			}
		}
		return list;
	}

	/** Clicks the icon of the vehicle whose marker is in view, as a user taps it; returns its marker. */
	private Marker tapVehicle() throws Exception {
		waitFor(() -> icons().size() == 2);
		for (View icon : icons()) {
			// Only the icon whose left edge falls inside the fragment's width is on screen;
			// clicking the off-screen one too would open its window instead.
			if (icon.getLeft() >= 0 && icon.getLeft() < map.getView().getWidth()) {
				icon.performClick();
			}
		}
		// The click posts its work to the main looper, so the info window is shown only after
		// idling.
		ShadowLooper.idleMainLooper();
		assertTrue(map.selectedMarker.isInfoWindowShown());
		return map.selectedMarker;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives at most 200 passes of 50 ms, about 10 s, and idles the main looper on each pass so
		// posted UI work runs; the final assert fails the test if the condition never became true.
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	private TextView info(int id) {
		return (TextView) map.infoWindowView.findViewById(id);
	}

	/** Non-encrypted (single-device) path: the marker with its label; the camera is kept across a restart. */
	@Test
	public void markerWithLabelAndKeptCamera() throws Exception {
		VideoServer one = new VideoServer(true);
		one.start();
		try {
			// VideoServer(true) serves a single device; the system property points the server list
			// at it for this login.
			System.setProperty("mcu.server.list.url", one.getCityListUrl());
			openMap();
			ViewGroup mv = (ViewGroup) map.getView().findViewById(R.id.atmapsView);
			// The label is added after the icon as the last child, so the test waits until the
			// last child is a TextView.
			waitFor(() -> mv.getChildAt(mv.getChildCount() - 1) instanceof TextView);
			assertEquals("Front gate", ((TextView) mv.getChildAt(mv.getChildCount() - 1)).getText().toString());

			LatLng camera = map.aMap.getCameraPosition().target;
			new Instrumentation().callActivityOnPause(main);
			SharedPreferences prefs = main.getPreferences(Activity.MODE_PRIVATE);
			// The camera is stored as floats under LAT and LNG in the activity's own preferences
			// when it pauses, so the comparison allows 1e-5 for float rounding.
			assertEquals(camera.latitude, prefs.getFloat("LAT", 0), 1e-5);
			assertEquals(camera.longitude, prefs.getFloat("LNG", 0), 1e-5);
			new Instrumentation().callActivityOnDestroy(main);

			// Logged in again, the app opens on the map tab it was left on, at the kept camera, and the vehicle shows.
			StandIn.reset();
			System.setProperty("mcu.server.list.url", one.getCityListUrl());
			// The second login runs each step by hand: the Login activity starts MyIntentService,
			// its intent is handled directly, then the server is tapped and MainActivity is built
			// from the intent that Login starts.
			Login login = Robolectric.buildActivity(Login.class).setup().get();
			Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildIntentService(MyIntentService.class, service).create().handleIntent();
			ShadowLooper.idleMainLooper();
			StandIn.tapServer(login);
			main = Robolectric.buildActivity(MainActivity.class, StandIn.waitForActivity(login)).setup().get();
			map = (DeviceMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_emap");
			// The fragment is not hidden, which shows the app opened on the map tab without a
			// click.
			assertFalse(map.isHidden());
			assertEquals(camera.latitude, map.aMap.getCameraPosition().target.latitude, 1e-5);
			// Only one icon is expected because this server has a single device.
			waitFor(() -> icons().size() == 1);
		} finally {
			one.stop();
		}
	}

	/** GPS records move the marker to the offset position of the latest sample. */
	@Test
	public void vehicleMovesToOffsetSample() throws Exception {
		openMap();
		Marker marker = tapVehicle();
		GpsDevice gps = (GpsDevice) ((DeviceNode) marker.getObject()).device;
		LatLng first = marker.getPosition();
		// The marker moves only after a GPS record arrives, so waiting for a change ensures a
		// sample exists to compare against.
		waitFor(() -> !marker.getPosition().equals(first));
		Sample s;
		// The sample list is locked on the GpsDevice because the GPS thread appends to it while
		// the test reads it.
		synchronized (gps) {
			s = gps.getSamples().get(gps.getSamples().size() - 1);
		}
		LngLatPoint p = new LngLatPoint(s.lng, s.lat);
		MapUtils.applyOffset(p);
		// The offset must move the longitude by more than 1e-3, so a marker left at the raw
		// position would fail the next asserts with their 5e-4 tolerance.
		assertTrue(Math.abs(p.lng - s.lng) > 1e-3);
		assertEquals(p.lat, marker.getPosition().latitude, 5e-4);
		assertEquals(p.lng, marker.getPosition().longitude, 5e-4);

		// GPS data without records is no sample
		assertEquals(0, new GpsStreamReceiver(map).onData(gps, ByteBuffer.allocate(24)));
	}

	/** The info window locks the camera on the vehicle, shows its track and opens live view of a channel. */
	@Test
	public void infoWindowLocksTracksAndOpensVideo() throws Exception {
		openMap();
		Marker marker = tapVehicle();
		DeviceNode node = (DeviceNode) marker.getObject();
		info(R.id.vehicle_lock).performClick();
		assertEquals(main.getString(R.string._stopLock), info(R.id.vehicle_lock).getText().toString());
		LatLng before = marker.getPosition();
		// Once locked, the camera must follow the marker to its next position and not merely stay
		// at the first one.
		waitFor(() -> !marker.getPosition().equals(before) && map.aMap.getCameraPosition().target.equals(marker.getPosition()));

		info(R.id.vehicle_show_locus).performClick();
		// The track button toggles node.track between a new value and null, and switches its own
		// text at the same time.
		assertNotNull(node.track);
		assertEquals(main.getString(R.string._stopTrack), info(R.id.vehicle_show_locus).getText().toString());
		info(R.id.vehicle_show_locus).performClick();
		assertNull(node.track);

		ViewGroup buttons = (ViewGroup) map.infoWindowView.findViewById(R.id.video_buttons);
		assertEquals("Camera 1", ((TextView) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(0).performClick();
		Intent live = Shadows.shadowOf(main).getNextStartedActivity();
		// Live view is opened with the key of the GpsDevice's parent target as "parent_id" and the
		// key of the channel Target kept in the button's tag as "IV".
		Target self = ((GpsDevice) node.device).getParent();
		assertEquals(VARender.class.getName(), live.getComponent().getClassName());
		assertEquals(self.getKey(), live.getStringExtra("parent_id"));
		assertEquals(((Target) buttons.getChildAt(0).getTag()).getKey(), live.getStringExtra("IV"));
	}

	/** The info window shows the reverse-geocoded address of the vehicle's place, also after it moved. */
	@Test
	public void infoWindowShowsAddress() throws Exception {
		openMap();
		Marker marker = tapVehicle();
		LatLng first = marker.getPosition();
		// Both conditions must hold together, so the address has to follow the vehicle to its new
		// place and not only match the first one.
		waitFor(() -> !marker.getPosition().equals(first) && addressIsAt(marker.getPosition()));
	}

	/** The one info window shows only the address of the vehicle it shows, none before its first lookup returned. */
	@Test
	public void infoWindowShowsOnlyItsOwnAddress() throws Exception {
		openMap();
		Marker vehicle = tapVehicle();
		// Picks whichever of the two icons is not the tapped vehicle's.
		View other = icons().get(icons().get(0) == vehicle.getView() ? 1 : 0);
		waitFor(() -> info(R.id.vehicle_position).getText().length() > 0);
		other.performClick();
		// Switching to the other vehicle clears the address at once, before that vehicle's own
		// lookup has returned.
		assertEquals("", info(R.id.vehicle_position).getText().toString());
		ShadowLooper.idleMainLooper();
		// the first vehicle's lookup of its new place returns while the other one's window shows
		LatLng before = vehicle.getPosition();
		waitFor(() -> !vehicle.getPosition().equals(before));
		// Clicking the vehicle starts a lookup for its current place, and the other icon is
		// clicked before the looper idles, so the result arrives while the other vehicle's window
		// is shown.
		vehicle.getView().performClick();
		LatLng asked = vehicle.getPosition();
		other.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(addressIsAt(asked));
	}

	private boolean addressIsAt(LatLng p) {
		// The address text is matched as "lat°N, lng°E": for example "30.5°N, 120.25°E" splits
		// into "30.5" and "120.25" (split drops the trailing empty part), and any other text gives
		// a different length and false.
		String[] addr = info(R.id.vehicle_position).getText().toString().split("°N, |°E");
		return addr.length == 2 && Math.abs(p.latitude - Double.parseDouble(addr[0])) < 1e-4
				&& Math.abs(p.longitude - Double.parseDouble(addr[1])) < 1e-4;
	}

	/** A name typed into the action bar's search finds the vehicle; picking it centres the map on it. */
	@Test
	public void searchByName() throws Exception {
		openMap();
		waitFor(() -> icons().size() == 2);
		// "PARK" must match "Parking lot" regardless of case, and "gate" must match "Front gate",
		// so each query expects exactly one row.
		for (String name : new String[] { "PARK", "gate" }) {
			main.findViewById(SEARCH).performClick();
			ShadowLooper.idleMainLooper();
			SearchView search = (SearchView) main.findViewById(SEARCH);
			search.requestFocus();
			// Robolectric's activity reports focus only when the host sets it.
			Shadows.shadowOf(main).setCurrentFocus(search.findFocus());
			search.setQuery(name, false);
			assertEquals(View.VISIBLE, map.searchGroup.getVisibility());
			ListView list = map.searchList;
			assertEquals(View.VISIBLE, list.getVisibility());
			// Each row is a Map whose "node" key holds the DeviceNode of the vehicle it found.
			assertEquals(1, list.getAdapter().getCount());
			DeviceNode node = (DeviceNode) ((Map) list.getItemAtPosition(0)).get("node");
			assertTrue(node.marker.getTitle().toLowerCase().contains(name.toLowerCase()));
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			// The position is read before idling, so the camera is compared with the place the
			// vehicle had when it was picked.
			LatLng picked = node.marker.getPosition();
			ShadowLooper.idleMainLooper();
			assertEquals(picked, map.aMap.getCameraPosition().target);
			// Picking a result also hides the search group again, which lets the next pass of the
			// loop open search fresh.
			assertEquals(View.GONE, map.searchGroup.getVisibility());
		}
	}

	/** After a refresh of the device list the map is reset, and starts again when its tab is shown. */
	@Test
	public void mapStartsAgainAfterRefresh() throws Exception {
		openMap();
		main.findViewById(LIST_TAB).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(main).clickMenuItem(com.selravia.android.fuxin.babyonline.R.id.action_refresh);
		// The refresh removes the markers at once, while the list tab is still showing.
		assertEquals(0, icons().size());
		waitFor(() -> {
			// The tab click is repeated on every pass until the fragment is shown, and only after
			// that do the two markers have to return.
			main.findViewById(MAP_TAB).performClick();
			ShadowLooper.idleMainLooper();
			return !map.isHidden();
		});
		waitFor(() -> icons().size() == 2);
	}
}
