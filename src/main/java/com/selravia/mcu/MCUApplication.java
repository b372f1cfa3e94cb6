/*
 * Sets up process-wide state at startup and holds static fields shared with the login screen:
 * whether the server list was fetched, the city list and the chosen server. onCreate creates the
 * working directories and seeds the default tab configuration on first launch. It then installs
 * the crash handler and decides how video is decoded. When needed, it probes FFmpeg once by
 * decoding a bundled sample and stores the outcome under key_ffmpeg_decode_status.
 */
package com.selravia.mcu;

import android.app.Application;
import android.codec.GatedAudioTrack;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.TabConfig;
import com.selravia.mcu.settings.TabType;
import com.selravia.model.Item;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.Assert;

import libs.VideoDecoder;
import libs.VideoDecoder.DecodeParam;

public class MCUApplication extends Application {
	public static boolean serverConfigLoaded = false;
	protected static java.util.ArrayList cityList;
	public static Item currentServer;

	/**
	 * True only when an active network exists, is Wi-Fi, and is connected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		if (null == networkInfo) {
			return false;
		} else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI || !networkInfo.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		GatedAudioTrack.gating = false;

		// create working directories if necessary
		DeviceUtils.ensureDir("/sdcard/MobileMonitor/Log");
		DeviceUtils.ensureDir("/sdcard/MobileMonitor/Snapshot");
		DeviceUtils.ensureDir("/sdcard/MobileMonitor/Storage");
		DeviceUtils.ensureDir("/sdcard/MobileMonitor/SnapshotConfig");
		DeviceUtils.ensureDir("/sdcard/MobileMonitor/StorageConfig");
		DeviceUtils.ensureDir("/sdcard/MobileMonitor/Misc");

		// A first launch is detected by having no saved servers, and only then are the default
		// tabs written.
		boolean firstLaunch = ServerConfig.countServers(this) == 0;
		if (firstLaunch) {
			TabConfig[] tabsConfigs = new TabConfig[4];
			int[] tabs_title_res = { R.string._video_preview, R.string._logic_group, R.string._emap, R.string._storage_management };
			int[] tabs_icon_res = { R.drawable.preview, R.drawable.logic_group, R.drawable.emap, R.drawable.storage };
			for (int index = 0; index < tabsConfigs.length; index++) {
				TabType tt = TabType.valueOf(TabType.values()[index].toString());

				if (tt != null) {
					int position = 0;

					// Finds the title resource that matches this tab type. Each of the first four
					// types must match one, or position reaches 4 and the array lookups below
					// throw.
					for (; position < tabs_title_res.length; position++) {
						if (tabs_title_res[position] == TabConfig.getTitleResId(tt)) {
							break;
						}
					}

					TabConfig config = new TabConfig();
					config.title = getString(tabs_title_res[position]);
					config.index = tabs_icon_res[position];
					config.type = TabType.values()[position];
					// Icon and type follow the matched position, while the enabled flag follows
					// the loop index; EMAP and LOGIC_GROUP start disabled.
					config.enabled = TabType.values()[index] != TabType.EMAP && TabType.values()[index] != TabType.LOGIC_GROUP;
					tabsConfigs[index] = config;
				}
			}

			Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			
			TabConfig.saveTabs(tabsConfigs, editor);
			
			editor.commit();
		}

		Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(this));
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//decode image using software
		boolean useSoftDecoder = sharedPreferences.getBoolean("key_use_soft_decoder", false);
		boolean useHardwareDecoder = !useSoftDecoder;

		Editor preferencesEditor = sharedPreferences.edit();
		// Hardware decoding is chosen on SDK 16 and later unless the soft-decoder preference is
		// set, and the status is then stored as 0 without probing.
		if (useHardwareDecoder && Build.VERSION.SDK_INT >= 16) {
			preferencesEditor.putInt("key_ffmpeg_decode_status", 0).commit();
		} else {
			// The probe runs only when isFfmpegDecodable returns null.
			if (DeviceUtils.isFfmpegDecodable(this) == null) {
				// test FFmpeg
				VideoDecoder decoder = new VideoDecoder();
				int result = decoder.init(null);
				
				// Status 0 is written before decoding and 1 only after doDecode returns, so a
				// probe that crashes leaves 0 stored.
				preferencesEditor.putInt("key_ffmpeg_decode_status", 0).commit();

				if (result == 0) {
					DecodeParam param = decoder.new DecodeParam();
					InputStream inputStream = getResources().openRawResource(R.raw.data);
					byte[] lengthBytes = new byte[4];
					try {
						// The raw resource starts with a 4-byte length, followed by that many
						// bytes of data.
						inputStream.read(lengthBytes);
						int i = util.FileUtils.readInt(lengthBytes, 0, false);
						param.buffer = new byte[i];
						// Reads until j reaches the length or read returns -1; j grows only after
						// a successful read. Example: a length of 1000 read as 600 and then 400
						// leaves the loop with j at 1000. An early end leaves j short, and the
						// assertion fails.
						for (int j = 0;; j += result) {
							if (j != i) {
								result = inputStream.read(param.buffer, j, i - j);
								if (result != -1)
									continue;
							}
							Assert.assertEquals(i, j);
							inputStream.close();
							param.offset = 20;
							param.length = i - param.offset;
							param.keyFrm = 1;
							param.imgRGB = new byte[202752];
							decoder.doDecode(param);
							preferencesEditor.putInt("key_ffmpeg_decode_status", 1).commit();
							decoder.release();
							return;
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						return;
					}
				}
			}
		}
	}
}
