/*
 * Robolectric tests of Login's server list. The rows come from the city list that MyIntentService
 * loads, and each server entry is a ServerConfig kept in the preferences. reopen clears
 * ServerConfig's static cache and runs the service that Login starts, so a test sees what a fresh
 * start would read. contextMenu, fillServerDialog and close drive the add, edit and delete flows
 * through ServerParamSettings and hand its result back to Login.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.model.Item;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The city/server list, the account of an entry, and adding, editing and deleting a server. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void theCityFillsTheServerListAndTheAccountIsSaved() throws Exception {
		Login login = StandIn.openLogin();
		// rows joins the rows' toString values in list order.
		assertEquals("[Stand-in]", rows(login));
		StandIn.enterAccount(login, "admin", "1234");

		login = reopen();
		assertEquals("[Stand-in]", rows(login));
		ServerConfig saved = ServerConfig.getServer(login, item(login, 0).serverIndex);
		assertEquals("admin", saved.user);
		// The password is stored hex-encoded, and decodeHex gives back what was typed.
		assertEquals("1234", DeviceUtils.decodeHex(saved.password));
	}

	@Test
	public void addEditAndDeleteAServer() throws Exception {
		Login login = StandIn.openLogin();
		// Context menu entries are matched by their exact text.
		ServerParamSettings settings = contextMenu(login, 0, "添加服务器");
		fillServerDialog("Second", "127.0.0.2");
		close(login, settings);
		assertEquals("[Stand-in, Second]", rows(login));

		// the edited entry is listed anew at the end
		settings = contextMenu(login, 0, "编辑服务器");
		// The first item of the settings screen opens the server dialog that fillServerDialog
		// fills in.
		settings.getListView().performItemClick(null, 0, 0);
		fillServerDialog("Edited", "127.0.0.3");
		close(login, settings);
		assertEquals("[Second, Edited]", rows(login));
		// a new name alone is a change too
		settings = contextMenu(login, 1, "编辑服务器");
		settings.getListView().performItemClick(null, 0, 0);
		fillServerDialog("Renamed", "127.0.0.3");
		close(login, settings);
		assertEquals("[Second, Renamed]", rows(login));

		// after a restart the city's own server is listed again beside the edited one
		login = reopen();
		// The stored entries follow the city's server, here Renamed before Second.
		assertEquals("[Stand-in, Renamed, Second]", rows(login));
		assertEquals("127.0.0.3", ServerConfig.getServer(login, item(login, 1).serverIndex).address);

		contextMenu(login, 0, "删除服务器");
		assertEquals("[Renamed, Second]", rows(login));
		assertEquals("Renamed", ServerConfig.getServer(login, item(login, 0).serverIndex).name);
		assertEquals(2, ServerConfig.countServers(login));
	}

	@Test
	public void aSavedCityWithAListThatFailsToLoadShowsTheDialog() throws Exception {
		StandIn.openLogin();
		// as at a new start, offline and with the stored list gone: nothing to parse
		new File("/sdcard/MobileMonitor/Misc/server.xml").delete();
		// A connection to port 0 on loopback fails, so fetching the city list fails; with the
		// stored file and the in-memory list also gone, the failure dialog is shown.
		System.setProperty("mcu.server.list.url", "http://127.0.0.1:0/CityList.xml");
		MCUApplication.cityList = null;
		reopen();
		assertEquals("获取城市列表失败！", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Opens Login again as after a restart: the server entries are read from the preferences again. */
	static Login reopen() throws Exception {
		// servers is a private static cache; setting it to null by reflection makes the entries be
		// read from the preferences again.
		Field cache = ServerConfig.class.getDeclaredField("servers");
		cache.setAccessible(true);
		cache.set(null, null);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Login starts MyIntentService when it is created; calling handleIntent runs that work
		// synchronously, because Robolectric does not run started services by itself.
		Robolectric.buildIntentService(MyIntentService.class, service).create().handleIntent();
		ShadowLooper.idleMainLooper();
		return login;
	}

	static Item item(Login login, int row) {
		return (Item) ((ListView) login.findViewById(android.R.id.list)).getAdapter().getItem(row);
	}

	static String rows(Login login) {
		ListView list = (ListView) login.findViewById(android.R.id.list);
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		}
		return sb.append("]").toString();
	}

	/** Long-presses a row, picks an entry of the context menu and returns the settings screen it opens, if any. */
	static ServerParamSettings contextMenu(Login login, int row, String entry) {
		ListView list = (ListView) login.findViewById(android.R.id.list);
		// The idle lets the list lay out its rows, so getChildAt finds the row.
		ShadowLooper.idleMainLooper();
		list.getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Every entry equal to the text is clicked; when nothing matches, no entry is clicked.
			if (menu.getListView().getAdapter().getItem(i).toString().equals(entry)) {
				Shadows.shadowOf(menu).clickOnItem(i);
			}
		}
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult next = Shadows.shadowOf(login).peekNextStartedActivityForResult();
		// peek leaves the intent on the queue because close takes it later; an entry that starts
		// no screen, such as delete, gives null.
		return next == null ? null : Robolectric.buildActivity(ServerParamSettings.class, next.intent).setup().get();
	}

	static void fillServerDialog(String name, String address) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_name)).setText(name);
		((EditText) dialog.findViewById(R.id.et_address)).setText(address);
		((EditText) dialog.findViewById(R.id.et_port)).setText("7000");
		((EditText) dialog.findViewById(R.id.et_epid)).setText("system");
		((EditText) dialog.findViewById(R.id.et_username)).setText("user");
		((EditText) dialog.findViewById(R.id.et_password)).setText("secret");
		// Port, epid and credentials are always the same, so between calls only the name and the
		// address differ.
		dialog.findViewById(R.id.param_edit_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Presses back on the settings screen and hands its result to Login. */
	static void close(Login login, ServerParamSettings settings) {
		settings.onBackPressed();
		// receiveResult needs the intent that Login started, which close takes off the queue here
		// together with the settings screen's result code and intent.
		Shadows.shadowOf(login).receiveResult(Shadows.shadowOf(login).getNextStartedActivityForResult().intent,
				Shadows.shadowOf(settings).getResultCode(), Shadows.shadowOf(settings).getResultIntent());
		ShadowLooper.idleMainLooper();
	}
}
