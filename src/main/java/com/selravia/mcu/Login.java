/*
 * Shows the list of saved servers for the current city and logs in to the one the user taps.
 * Server entries come from ServerConfig and from the items of currentCity, and refreshServerList
 * merges the two. onCreateOptionsMenu starts the server list fetch, and CityLoadReceiver handles
 * its broadcast. Tapping an entry either asks for credentials or starts LoginThread behind a
 * progress dialog. The add, edit and settings screens return through onActivityResult with the
 * request codes set here, and each result refreshes the list.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.device.CrClient;
import app.device.Domain;
import app.device.IntFilter;
import app.device.Target;
import app.device.SelfTarget;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.model.Group;
import com.selravia.model.Item;

import com.selravia.android.fuxin.babyonline.R;

import java.util.ArrayList;

public class Login extends Activity implements
		OnItemClickListener, OnItemLongClickListener, IntFilter {
	private ListView serverListView;
	public CrClient connectionManager = null;
	/**
	 * Group whose items back the list adapter. The context menu, onActivityResult and
	 * refreshServerList all read or change its items, so it must be set before any of them run.
	 */
	Group currentCity;
	/**
	 * Registered in onCreateOptionsMenu, then unregistered and cleared in onDestroy; it stays null
	 * until the menu is created.
	 */
	BroadcastReceiver statusReceiver;
	ProgressBar progressBar;
	/**
	 * Holds the login worker started in startLogin.
	 */
	LoginThread loginTask;

	private static final int[] PRESSED_STATE = { android.R.attr.state_pressed };
	private static final int[] EMPTY_STATE = new int[] {};
	int selectedPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.param_list);

		serverListView = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(serverListView);

		// The APN checkbox state is restored from this activity's private preferences; onPause
		// writes it back only when the activity is finishing.
		CheckBox useApn = (CheckBox) findViewById(R.id.use_apn);
		boolean show = getPreferences(MODE_PRIVATE).getBoolean("key_use_apn", false);
		useApn.setChecked(show);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isFinishing()) {
			CheckBox useApn = (CheckBox) findViewById(R.id.use_apn);
			getPreferences(MODE_PRIVATE).edit().putBoolean("key_use_apn", useApn.isChecked()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// On exit, opens the system APN list when needsApnSettings says so.
		if (needsApnSettings()) {
			// open apn list
			Intent intent = new Intent("android.settings.APN_SETTINGS");
			startActivity(intent);
		}

		if (statusReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * True only when the APN checkbox is checked and Wi-Fi is not connected; with the box
	 * unchecked, Wi-Fi is never queried.
	 */
	final boolean needsApnSettings() {
		CheckBox useApn = (CheckBox) findViewById(R.id.use_apn);
		if (useApn.isChecked()) {
			return !MCUApplication.isWifiConnected(this);
		} else {
			return false;
		}
	}

	// returns the status of the last step, 0 on success
	final int loadResources() {
		// Starts at -1, so when the client is not extended and the domain is already loaded, no
		// step runs and -1 is returned.
		int status = -1;
		Domain domain = Domain.getInstance();
		// Extended mode loads the whole domain and checks group status only when the load returned
		// 0. Otherwise a self target is sent and attached to the domain only if sending returned
		// 0.
		if (CrClient.getInstance().isExtended()) {
			status = domain.loadNow();
			domain.setName("宝贝在线");
			if (status == 0) {
				status = DeviceUtils.groupStatus(domain);
			}
		} else if (!domain.isLoaded()) {
			Target node = Domain.getInstance();
			SelfTarget self = (SelfTarget) SelfTarget.create();
			status = self.sendSelfNow();
			if (status == 0) {
				node.addChild(self);
			}
		}
		return status;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, "添加服务器");
		menu.add(0, 2, 1, "编辑服务器");
		menu.add(0, 3, 2, "删除服务器");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 1, 2 and 3 are the three entries added in onCreateContextMenu. info.position indexes
		// currentCity.items, which is the list the adapter shows.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case 1:
			// add a new server
			Intent intent = new Intent(this, ServerParamSettings.class);
			// This request code is matched in onActivityResult, which refreshes the list with the
			// returned server index.
			startActivityForResult(intent, 0x2012);
			break;

		case 2: {
			Intent intent2 = new Intent(this, ServerParamSettings.class);
			intent2.putExtra("server_index", ((Item) currentCity.items.get(info.position)).serverIndex);
			startActivityForResult(intent2, 0x2011);
		}
			break;

		case 3:
			// delete server
			ServerConfig.removeServer(this, ((Item) currentCity.items.remove(info.position)).serverIndex);
			refreshServerList(info.position - 1);
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivityForResult(new Intent(this, OtherActivityListActivity.class), 0x2013);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		MenuItem item = menu.findItem(android.R.id.progress);
		progressBar = (ProgressBar) item.getActionView();

		statusReceiver = new CityLoadReceiver(this);
		IntentFilter filter = new IntentFilter("com.selravia.android.fuxin.babyonline.action.ACTION_GET_SERVER_PARAM");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

		// load server param
		if (!MCUApplication.serverConfigLoaded) {
			// Fetched at most once per process because serverConfigLoaded guards it; the
			// mcu.server.list.url system property overrides the list location.
			MyIntentService.startServerParamFetch(this, System.getProperty("mcu.server.list.url", "http://203.0.113.10/baby_online/server_config.xml"));
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(
				R.drawable.logo_about);

		switch (id) {
		case 1: // network unavailable
			builder.setMessage(R.string._unvailable_network)
					.setPositiveButton(R.string._ok, new OpenSettingsListener(this))
					.setNegativeButton(R.string._cancel, null);
			break;

		default:
			break;
		}

		return builder.create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0x2012) {
			if (resultCode == RESULT_OK) {
				refreshServerList(data.getIntExtra("server_index", 0));
			}
		} else if (requestCode == 0x2011) {
			if (resultCode == RESULT_OK) {
				// A missing result intent falls back to index 0.
				int index = data != null ? data.getIntExtra("server_index", 0) : 0;
				// the edited entry is listed anew from the saved servers
				for (int i = currentCity.items.size() - 1; i >= 0; i--) {
					if (((Item) currentCity.items.get(i)).serverIndex == index) {
						currentCity.items.remove(i);
					}
				}
				refreshServerList(index);
			}
		} else if (requestCode == 0x2013) {
			if (resultCode == RESULT_OK) {
				refreshServerList(0);
			}
		}
	}

	/**
	 * Merges saved servers with the city items in two passes, then rebinds the adapter. A saved
	 * server matches an item by equal address, port and name; a matched item gets its serverIndex
	 * updated, and a saved server with no match is appended as a new item. Items still at -1 are
	 * then saved with empty user and password, each taking the server count before its add as its
	 * index. Example: with two saved servers, one of them matching an item, and two unsaved items,
	 * the unmatched server is appended and the two items get indexes 2 and 3.
	 */
	public void refreshServerList(int position) {
		for (int i = 0; i < ServerConfig.countServers(this); i++) {
			ServerConfig server = ServerConfig.getServer(this, i);
			boolean notExist = true;

			for (Item item : (ArrayList<Item>) currentCity.items) {
				if (server.address.equals(item.address) && server.port == item.port && server.name.equals(item.name)) {
					item.serverIndex = i;
					notExist = false;
					break;
				}
			}

			if (notExist) {
				Item item = new Item(currentCity);
				item.address = server.address;
				item.port = server.port;
				item.name = server.name;
				item.serverIndex = i;
				currentCity.items.add(item);
			}
		}

		for (Item item : (ArrayList<Item>) currentCity.items) {
			if (item.serverIndex == -1) {
				ServerConfig server = new ServerConfig(this);
				server.address = item.address;
				server.port = item.port;
				server.epid = item.epid;
				server.fixAddress = item.fixAddress;
				server.name = item.name;
				server.user = "";
				server.password = "";
				item.serverIndex = ServerConfig.countServers(this);
				ServerConfig.addServer(this, server);
			}
		}

		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.param_list_item, R.id.server_name, currentCity.items);
		serverListView.setAdapter(adapter);
		// Only the click listener is set here; long presses open the context menu registered in
		// onCreate.
		serverListView.setOnItemClickListener(this);

	}

	public void onSwitchCity(View view) {
		// Does nothing until the city list has loaded. CitySelectListener handles picking a city,
		// and LoginDismissListener handles cancelling.
		if (MCUApplication.cityList != null) {
			CitySelectListener listener = new CitySelectListener(this);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, MCUApplication.cityList);

			new AlertDialog.Builder(this).setAdapter(adapter, listener).setTitle("请选择城市")
					.setOnCancelListener(new LoginDismissListener(this, view)).show();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Item item = (Item) parent.getItemAtPosition(position);
		// User info Exists?
		ServerConfig server = ServerConfig.getServer(this, item.serverIndex);
		// With no saved user name, credentials must be entered first, and the dialog's confirm
		// listener carries on from there.
		if (TextUtils.isEmpty(server.user)) {
			showUserPwdDialog(server, item.serverIndex, false);
		} else {
			// set server
			MCUApplication.currentServer = item;

			// login
			startLogin(server);
		}
	}

	private void startLogin(ServerConfig server) {
		// Without a connection, dialog id 1 from onCreateDialog offers to open the network
		// settings instead of logging in.
		boolean networkAvailable = android.codec.DeviceUtils.isNetworkConnected(this);
		if (!networkAvailable) {
			showDialog(1);
		} else {
			// login
			CrClient connectionManager = CrClient.getInstance();

			// show progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);

			// The cancel listener and the login thread share the dialog through this weak
			// reference, so neither of them keeps it alive on its own.
			java.lang.ref.WeakReference<ProgressDialog> wrap = new java.lang.ref.WeakReference(progressDialog);

			progressDialog.setOnCancelListener(new LoginCancelListener(this, wrap));
			progressDialog.setMessage(getString(R.string._logining));
			progressDialog.show();

			// connect to server
			loginTask = new LoginThread(this, connectionManager, server, wrap);
			loginTask.start();
		}
	}

	private void showUserPwdDialog(ServerConfig server, int position, boolean editFocused) {
		LayoutInflater lf = getLayoutInflater();
		View view = lf.inflate(R.layout.user_pwd_dlg, null);

		AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setPositiveButton("确定", new LoginConfirmListener(this, view, server, position)).setNegativeButton("取消",
				null).setTitle("请输入用户名与密码").show();

		EditText username = (EditText) view.findViewById(R.id.et_username);
		EditText password = (EditText) view.findViewById(R.id.et_password);

		// Fields are prefilled only from saved values. The password is stored hex encoded and is
		// decoded for display.
		if (!TextUtils.isEmpty(server.user)) {
			username.setText(server.user);
		}

		if (!TextUtils.isEmpty(server.password)) {
			password.setText(DeviceUtils.decodeHex(server.password));
		}

		if (editFocused) {
			password.requestFocus();
		} else {
			username.requestFocus();
		}

		// Set after show so that the keyboard opens together with the dialog on the focused field.
		dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		Item item = (Item) parent.getItemAtPosition(position);
		ServerConfig server = ServerConfig.getServer(this, item.serverIndex);
		showUserPwdDialog(server, position, false);
		return true;
	}

	public String getPhoneDeviceId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean isValid(int status) {
		// Any status reported here posts DisconnectRunnable to the UI thread and is rejected by
		// returning false.
		runOnUiThread(new DisconnectRunnable(this));
		return false;
	}
}
