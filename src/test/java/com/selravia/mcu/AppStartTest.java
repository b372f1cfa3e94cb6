/*
 * Checks what the application sets up on start, before anyone logs in. It creates the
 * MobileMonitor folders, seeds the default tab and decoder preferences and installs
 * UncaughtHandler as the default handler, and the first screen is Login with its server list.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selravia.android.fuxin.babyonline.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startPreparesFoldersTabsAndOpensLogin() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MCUApplication);
		for (String dir : new String[] { "Log", "Snapshot", "Storage", "SnapshotConfig", "StorageConfig", "Misc" }) {
			assertTrue(dir, new File("/sdcard/MobileMonitor/" + dir).isDirectory());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("VIDEO_PREVIEW", prefs.getString("tab0", null));
		assertTrue(prefs.getBoolean("tab0_enable", false));
		// The map tab starts disabled, which is why map tests have to enable "tab2_enable"
		// themselves.
		assertFalse(prefs.getBoolean("tab2_enable", true));
		// A status of 0 is expected here because no probe runs on this host, which names no ARMv7
		// CPU.
		assertEquals(0, prefs.getInt("key_ffmpeg_decode_status", -1));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtHandler);

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertNotNull((ListView) login.findViewById(android.R.id.list));
		// The APN option starts unchecked.
		assertFalse(((CheckBox) login.findViewById(R.id.use_apn)).isChecked());
	}
}
