/*
 * Robolectric tests of the settings screens reached from Login's options menu through the "more"
 * list. They cover export and import of Param.cfg, the tab editor and its effect on MainActivity's
 * bar, and share account binding. They also cover the About and help pages and the preference
 * widgets of one server entry. setUp and tearDown clear the static server cache and delete the
 * exported file, so no test sees another test's servers or a leftover Param.cfg. The helpers build
 * each next activity from the intent the previous one started, and click finds a preference by key
 * in a PreferenceActivity's list.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileItem;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.StreamType;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.VideoServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The export target; whether it exists decides if export asks before overwriting and if import
	 * has a file to list.
	 */
	private final File cfg = new File("/sdcard/MobileMonitor/Misc/Param.cfg");
	private Context ctx;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		ServerConfig.removeServer(ctx, -1); // drops the static server cache
		cfg.delete();
	}

	@After
	public void tearDown() {
		ServerConfig.removeServer(ctx, -1); // an app start seeds the tabs only while the cache counts no server
		cfg.delete();
	}

	/** Login's options item action_settings, then the item of the "more" list; builds what that item starts. */
	private static <T extends Activity> T openFromMore(int itemId, Class<T> cls) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// This menu item starts the "more" list, whose buttons share ids with the storage type
		// screen; for example storage_type_platform_snapshot opens SystemSetting here.
		shadowOf(login).clickMenuItem(R.id.action_settings);
		Intent more = shadowOf(login).getNextStartedActivity();
		OtherActivityListActivity list = Robolectric.buildActivity(OtherActivityListActivity.class, more).setup().get();
		list.findViewById(itemId).performClick();
		return started(list, cls).setup().get();
	}

	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		// Fails at once, naming the expected class, when a different screen was started.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it);
	}

	private static void click(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Every row whose key matches is clicked, and a key that is not listed clicks nothing;
			// some callers pass a resource string, which is the key of those preferences.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, 0);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private ServerConfig addServer(String address) {
		ServerConfig server = new ServerConfig(ctx);
		server.address = address;
		server.port = 8866;
		server.user = "admin";
		server.epid = "system";
		server.password = DeviceUtils.encodeBytes("pw"); // as the server dialog stores it
		ServerConfig.addServer(ctx, server);
		return server;
	}

	@Test
	public void exportChangeServerAndImportRestores() throws Exception {
		ServerConfig server = addServer("10.0.0.8");
		SystemSetting settings = openFromMore(R.id.storage_type_platform_snapshot, SystemSetting.class);
		assertEquals("Buttons", settings.findPreference("list_ptz_ctrl_type").getSummary());
		click(settings, "list_rotate_type");
		// Item 2 of the rotation list gives the summary Landscape.
		dialog().getListView().performItemClick(null, 2, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("Landscape", settings.findPreference("list_rotate_type").getSummary());
		click(settings, "key_use_soft_decoder");
		assertTrue(prefs.getBoolean("key_use_soft_decoder", false));

		click(settings, "key_export_param");
		assertEquals(ctx.getString(R.string._export_param_successed_detail, "Param.cfg"), ShadowToast.getTextOfLatestToast());
		// An empty file at the target makes the second export ask before overwriting.
		Files.write(cfg.toPath(), new byte[0]);
		click(settings, "key_export_param"); // the file exists now: confirm the overwrite
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String text = new String(Files.readAllBytes(cfg.toPath()), "UTF-8");
		// The overwritten file holds the app version, the server's address and a tab of type
		// STORAGE.
		assertTrue(text, text.contains("Version=\"1.0\"") && text.contains("Addr=\"10.0.0.8\"") && text.contains("Type=\"STORAGE\""));

		server.address = "10.0.0.9"; // changed as ServerParamSettings saves it
		ServerConfig.saveServer(ctx, 0, server);
		// Tab 0 is changed as well, so the import's effect on the tabs becomes visible.
		prefs.edit().putString("tab0", "EMAP").commit();
		click(settings, "key_import_param");
		ListView files = dialog().getListView();
		for (int i = 0; i < files.getCount(); i++) {
			if (((FileItem) files.getItemAtPosition(i)).file.equals(cfg)) {
				files.performItemClick(null, i, 0);
			}
		}
		assertEquals(ctx.getString(R.string._import_param_successed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ServerConfig.countServers(ctx)); // import adds the servers whose address is missing
		// The imported server is appended after the changed one at index 1, and tab0 gets back its
		// exported value.
		assertEquals("10.0.0.8", ServerConfig.getServer(ctx, 1).address);
		assertEquals("VIDEO_PREVIEW", prefs.getString("tab0", null));
		settings.onBackPressed();
		// A successful import makes the settings screen return RESULT_OK, while the failed import
		// in the next test returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void importWithoutCfgOrWithAGoneOneFails() throws Exception {
		SystemSetting settings = openFromMore(R.id.storage_type_platform_snapshot, SystemSetting.class);
		click(settings, "key_import_param");
		assertEquals(ctx.getString(R.string._no_param_cfg), ShadowToast.getTextOfLatestToast());

		// a file removed after the list showed it imports nothing
		Files.write(cfg.toPath(), new byte[0]);
		click(settings, "key_import_param");
		// The file is deleted after the import list is built, so the list still shows it but
		// reading it fails.
		cfg.delete();
		ListView files = dialog().getListView();
		assertEquals(cfg, ((FileItem) files.getItemAtPosition(0)).file);
		files.performItemClick(null, 0, 0);
		assertEquals(ctx.getString(R.string._import_param_failed), ShadowToast.getTextOfLatestToast());
		settings.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
	}

	private static CheckBox box(ViewGroup rows, int i) {
		return (CheckBox) rows.getChildAt(i).findViewById(R.id.cb_sel);
	}

	private static void touch(View v, int action, View row) {
		// The event is placed at x 2 and at the vertical middle of the given row, so the container
		// maps it to that row; downTime, eventTime and metaState are 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, row.getTop() + row.getHeight() / 2, 0));
	}

	@Test
	public void tabEditTurnsOnAndReordersTabsOfMainActivity() {
		SystemSetting settings = openFromMore(R.id.storage_type_platform_snapshot, SystemSetting.class);
		click(settings, ctx.getString(R.string._modity_tab));
		ActivityController<TabEditActivity> edit = started(settings, TabEditActivity.class).setup();
		ShadowLooper.idleMainLooper();
		ViewGroup rows = (ViewGroup) edit.get().findViewById(R.id.item_container);
		// rows: preview (on), logic group, e-map, storage (on)
		box(rows, 0).performClick();
		// Unchecking the only enabled tab is refused with a toast, so storage stays checked.
		box(rows, 3).performClick();
		assertTrue("the last enabled tab stays on", box(rows, 3).isChecked());
		assertEquals(ctx.getString(R.string._ensure_select_tab), ShadowToast.getTextOfLatestToast());
		// E-map is turned on and then dragged from row 2 to row 0 with a down, a move and an up
		// event.
		box(rows, 2).performClick();
		View emap = rows.getChildAt(2);
		touch(rows, MotionEvent.ACTION_DOWN, emap);
		touch(rows, MotionEvent.ACTION_MOVE, rows.getChildAt(0));
		touch(rows, MotionEvent.ACTION_UP, rows.getChildAt(0));
		assertEquals(emap, rows.getChildAt(0));
		// The editor is taken through pause, stop and destroy before MainActivity is built, and
		// MainActivity then reads the saved tabs.
		edit.pause().stop().destroy();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.main_bar);
		// Only e-map and storage are on, in that order, so the bar has two items and e-map comes
		// first.
		assertEquals(2, bar.getChildCount());
		assertEquals(R.id.main_item_emap, bar.getChildAt(0).getId());
		assertEquals(R.id.main_storager, bar.getChildAt(1).getId());
	}

	@Test
	public void shareAccountsBindAndUnbind() {
		SystemSetting settings = openFromMore(R.id.storage_type_platform_snapshot, SystemSetting.class);
		click(settings, ctx.getString(R.string.set_share_accounts));
		ShareSettingActivity share = started(settings, ShareSettingActivity.class).setup().get();
		String bound = ctx.getString(R.string._bind) + ", " + ctx.getString(R.string._click_unbind);
		String unbound = ctx.getString(R.string._unbind) + ", " + ctx.getString(R.string._click_bind);
		String[] keys = { "key_bind_weixin", "key_bind_qq", "key_bind_weibo", "key_bind_tencent", "key_bind_renren" };
		// Each account starts unbound, and one click binds it.
		for (String key : keys) {
			assertEquals(unbound, share.findPreference(key).getSummary());
			click(share, key);
			assertEquals(bound, share.findPreference(key).getSummary());
		}
		// A newly built screen shows every account bound, so binding persists; one more click
		// unbinds each.
		share = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
		for (String key : keys) {
			assertEquals(bound, share.findPreference(key).getSummary());
			click(share, key);
			assertEquals(unbound, share.findPreference(key).getSummary());
		}
	}

	@Test
	@Config(qualifiers = "zh-rCN") // Help answers only in country CN
	public void aboutShowsVersionAndHelpShowsPage() throws Exception {
		About about = openFromMore(R.id.storage_type_device_snapshot, About.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		SystemHelp help = openFromMore(R.id.storage_type_device_record, SystemHelp.class);
		// The help WebView is the first child of the content view.
		WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/SystemHelp.html", shadowOf(web).getLastLoadedUrl());
		// The page asset must exist and contain at least one byte.
		assertTrue(help.getAssets().open("SystemHelp.html").read() != -1);
	}

	@Test
	public void serverPreferenceWidgetsEditAServer() throws Exception {
		StandIn.reset();
		Login login = StandIn.openLogin();
		// Context item 2 opens ServerParamSettings for row 0; the menu info is supplied by hand
		// because no long press took place.
		login.onContextItemSelected(new RoboMenuItem(2) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		ServerParamSettings edit = started(login, ServerParamSettings.class).setup().get();
		ShadowLooper.idleMainLooper();

		click(edit, "frame_rate");
		SeekBar bar = (SeekBar) dialog().findViewById(R.id.seekbar);
		// With min 1 and max 30 the bar runs from 0 to 29 and the stored value is progress plus 1,
		// so progress 24 saves a frame rate of 25.
		assertEquals(29, bar.getMax()); // app:max 30, app:min 1
		bar.setProgress(24);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(25, prefs.getInt("frame_rate", 0));
		assertEquals(25, ServerConfig.getServer(ctx, 0).frameRate);

		click(edit, "key_server_pref");
		AlertDialog dlg = dialog();
		EditText address = (EditText) dlg.findViewById(R.id.et_address);
		// An empty address sets an error on the field and keeps the dialog open; only a filled
		// address is saved.
		address.setText("");
		dlg.findViewById(R.id.param_edit_ok).performClick();
		assertNotNull(address.getError());
		assertTrue(dlg.isShowing());
		address.setText("10.0.0.9");
		((EditText) dlg.findViewById(R.id.et_username)).setText(VideoServer.USER);
		dlg.findViewById(R.id.param_edit_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("10.0.0.9", ServerConfig.getServer(ctx, 0).address);

		assertTrue(edit.findPreference("frame_rate").isEnabled());
		click(edit, "list_stream");
		dialog().getListView().performItemClick(null, 1, 0); // REALTIME
		ShadowLooper.idleMainLooper();
		assertEquals(StreamType.REALTIME, ServerConfig.getServer(ctx, 0).streamType);
		// With REALTIME chosen, the frame rate preference is disabled while fix_delay stays
		// enabled.
		assertFalse(edit.findPreference("frame_rate").isEnabled());
		assertTrue(edit.findPreference("fix_delay").isEnabled());
	}
}
