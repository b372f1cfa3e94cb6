/*
 * Robolectric tests of the Login screen against a server run through the StandIn helper, which is
 * reset before each test. A good login opens MainActivity, whose tab bar follows the tab
 * preferences, and a dropped connection sends the user back to Login. A wrong password ends in an
 * error dialog, and cancelling the progress dialog stops the login thread. Server replies arrive
 * on other threads, so the tests poll with sleeps and main looper idles before they assert.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ServerConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.VideoServer;

/** Log in (error dialog, cancel, connection lost), then MainActivity with the enabled tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void loginOpensMainWithTheEnabledTabsAndALostConnectionReturnsToLogin() throws Exception {
		// With tabs 1 and 2 turned off, only preview and storage remain, which is why the bar
		// below has exactly two children.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tab1_enable", false).putBoolean("tab2_enable", false).commit();
		Login login = StandIn.openLogin();
		StandIn.enterAccount(login, VideoServer.USER, VideoServer.PASSWORD);
		StandIn.tapServer(login);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				StandIn.waitForActivity(login)).setup();
		MainActivity main = controller.get();
		// The login request recorded by the server carries the client type and the app version.
		assertEquals("aMCU", StandIn.server.lastLogin.get("ClientType"));
		assertEquals("1.0", StandIn.server.lastLogin.get("AppVersion"));
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.main_bar);
		assertEquals(2, bar.getChildCount());
		assertEquals(R.id.main_item_preview, bar.getChildAt(0).getId());
		assertEquals(R.id.main_storager, bar.getChildAt(1).getId());

		StandIn.server.dropClients();
		Intent back = StandIn.waitForActivity(login);
		assertNotNull(back);
		assertEquals(Login.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(login.getString(R.string._connection_break), ShadowToast.getTextOfLatestToast());
		// The connection manager is cleared when the connection breaks, so the next login starts
		// without the old one.
		assertNull(login.connectionManager);
		// CLEAR_TOP closes MainActivity; then the user logs in again
		controller.pause().stop().destroy();
		// Logging in a second time must start an activity again, showing that nothing left from
		// the first session blocks it.
		StandIn.tapServer(login);
		assertNotNull(StandIn.waitForActivity(login));
	}

	@Test
	public void aWrongPasswordShowsTheErrorDialog() throws Exception {
		Login login = StandIn.openLogin();
		StandIn.enterAccount(login, VideoServer.USER, "wrong");
		StandIn.tapServer(login);
		// Polls at most 200 × 50 ms = 10 s while the progress dialog is still the latest dialog;
		// the error dialog replaces it once the refusal arrives.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string._login_unsuccessfull), Shadows.shadowOf(error).getTitle());
		// The message ends with the server's status code followed by the app's full stop string.
		assertEquals("Login refused by the server (status " + VideoServer.STATUS_BAD_PASSWORD + ")" + login.getString(R.string.full_stop),
				Shadows.shadowOf(error).getMessage());
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void cancelStopsTheLogin() throws Exception {
		Login login = StandIn.openLogin();
		StandIn.enterAccount(login, VideoServer.USER, VideoServer.PASSWORD);
		// a server that takes the login form and never answers
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Pointing the first listed server at the silent socket sends the login there.
			ServerConfig.getServer(login, ServerListTest.item(login, 0).serverIndex).port = silent.getLocalPort();
			StandIn.tapServer(login);
			Socket peer = silent.accept();
			// Reading the form first ensures the login thread has sent it and is waiting for a
			// reply when cancel is pressed.
			peer.getInputStream().read(new byte[1024]);
			Thread.sleep(300);
			// cancelling the progress dialog interrupts the login thread, blocked in its read, and waits for it
			((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
			ShadowLooper.idleMainLooper();
			peer.close();
		}
		assertFalse(login.loginTask.isAlive());
		// The progress dialog is still the latest dialog, so no error dialog follows a cancel, and
		// no activity is started.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
	}
}
