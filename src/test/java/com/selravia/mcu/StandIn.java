package com.selravia.mcu;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selravia.android.fuxin.babyonline.R;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.device.CrClient;
import app.device.Domain;
import com.selravia.mcu.settings.ServerConfig;
import standin.VideoServer;

/** Test helper: the stand-in video server on loopback and the user's way from Login into MainActivity. */
public final class StandIn {
	public static VideoServer server;

	/** Starts the server once per JVM, points the server-list URL at it and clears the app's static session state. */
	public static VideoServer reset() throws Exception {
		if (server == null) {
			server = new VideoServer();
			server.start();
		}
		// Set on every call, not only at first start, so each test sees the URL of the one shared
		// server.
		System.setProperty("mcu.server.list.url", server.getCityListUrl());
		Field client = CrClient.class.getDeclaredField("instance");
		client.setAccessible(true);
		// A client left from an earlier test is closed before the field is cleared, so it is shut
		// down rather than only dropped.
		if (client.get(null) != null) {
			CrClient.getInstance().close();
		}
		client.set(null, null);
		// Reflection reaches these non-public static fields directly; nulling them returns them to
		// their state before any login.
		for (Field f : new Field[] { Domain.class.getDeclaredField("instance"), ServerConfig.class.getDeclaredField("servers") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		MCUApplication.cityList = null;
		MCUApplication.currentServer = null;
		MCUApplication.serverConfigLoaded = false;
		return server;
	}

	/** Opens Login, lets the city list download run as the host would, and picks the first city. */
	public static Login openLogin() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Robolectric records started services without running them, so the recorded intent is
		// handed to MyIntentService and handled synchronously here.
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(MyIntentService.class, service).create().handleIntent();
		// Idling first lets the download's result reach the main thread and show the city dialog
		// that the click below targets.
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		return login;
	}

	/** Taps the first server, types user and password into the dialog and confirms. */
	public static void enterAccount(Login login, String user, String password) {
		tapServer(login);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_username)).setText(user);
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void tapServer(Login login) {
		ListView list = (ListView) login.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Logs in with the stand-in's account and returns the MainActivity the login thread starts, or null. */
	public static MainActivity login() throws Exception {
		Login login = openLogin();
		enterAccount(login, VideoServer.USER, VideoServer.PASSWORD);
		// Tapped again after the account is confirmed; the tap inside enterAccount is the one that
		// brought up the account dialog.
		tapServer(login);
		Intent next = waitForActivity(login);
		return next == null ? null : Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Runs the main looper until the activity starts another one (at most 20 s). */
	public static Intent waitForActivity(android.app.Activity activity) throws InterruptedException {
		// 400 rounds with a 50 ms sleep give the 20 s limit; idling comes before each check so
		// messages posted by the login thread are handled first.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}
}
