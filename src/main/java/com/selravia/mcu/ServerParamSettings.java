/*
 * Edits the settings of one server, or of a new server when the intent carries no "server_index"
 * (-1). onCreate first writes either default values or the stored ServerConfig into the default
 * SharedPreferences under each preference key. onPostCreate then loads the preference screen and
 * binds the preferences to ServerParamPreferenceListener; most are passed their stored value right
 * away. For a new server, or when "key_edit_server_info" is set, the server dialog opens at once.
 * Pressing back returns the index to the caller.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.preference.ServerPreference;
import com.selravia.mcu.preference.ServerPreference.ServerParam;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.StreamType;

public class ServerParamSettings extends PreferenceActivity {

	/**
	 * -1 marks a new server. The value is also what onBackPressed returns.
	 */
	int serverIndex;
	ServerConfig serverConfig;

	private Preference.OnPreferenceChangeListener changeListener = new ServerParamPreferenceListener(this);
	
	/**
	 * Maps by position in stream_entrie_values: index 0 is TRANSCODE, 1 REALTIME, 2 MOBILE3G and 3
	 * HD. A value matching none of these yields null.
	 */
	StreamType toStreamType(String streamValue) {
		String[] streamValues = getResources().getStringArray(R.array.stream_entrie_values);
		StreamType type = null;
        if (streamValue.equals(streamValues[0])) {
        	type = StreamType.TRANSCODE;
        } else if (streamValue.equals(streamValues[1])) {
        	type = StreamType.REALTIME;
        } else if (streamValue.equals(streamValues[2])) {
        	type = StreamType.MOBILE3G;
        } else if (streamValue.equals(streamValues[3])) {
        	type = StreamType.HD;
        }
        return type;
	}
	
	/**
	 * The inverse of toStreamType. Switching on a null type throws NullPointerException.
	 */
	private String toEntryValue(StreamType type) {
		String streamValue;
		String[] streamValues = getResources().getStringArray(R.array.stream_entrie_values);
		switch(type) {
		case REALTIME:
			streamValue = streamValues[1];break;
		case TRANSCODE:
			streamValue = streamValues[0];break;
		case MOBILE3G:
			streamValue = streamValues[2];break;
		case HD:
			streamValue = streamValues[3];break;
		default:
			streamValue = null;break;
		}
		return streamValue;
	}
	
	private void bindListener(Preference p) {
		p.setOnPreferenceChangeListener(changeListener);
	}
	
	/**
	 * Like the string and int binders, it calls the listener once right away, here with the
	 * preference's current ServerParam.
	 */
	private void bindServerListener(ServerPreference p) {
		p.setOnPreferenceChangeListener(changeListener);
		changeListener.onPreferenceChange(p, p.getServerParam());
	}	
	
	/**
	 * The XML must be added before findPreference can find these keys. The p2p and fix-address
	 * preferences get the listener but no initial call.
	 */
	private void initPreferences() {
        addPreferencesFromResource(R.xml.server_setting);
        bindStringPreference(findPreference("list_stream"));
        bindStringPreference(findPreference("list_resolution"));
        bindServerListener((ServerPreference)findPreference("key_server_pref"));
        bindStringPreference(findPreference("list_alg"));
        bindIntPreference(findPreference("frame_rate"));
        bindIntPreference(findPreference("bit_rate"));
        bindIntPreference(findPreference("fix_delay"));
        bindListener(findPreference("key_use_p2p_mode"));
        bindListener(findPreference("key_fix_address"));
	}
	
	private void bindStringPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(changeListener);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // A missing key gives "", and bindIntPreference uses 0 instead.
        final String value = sp.getString(preference.getKey(), "");
        changeListener.onPreferenceChange(preference, value);		
	}
	
	private void bindIntPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(changeListener);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // getInt needs an int under that key; onCreate writes all three with putInt.
        final int value = sp.getInt(preference.getKey(), 0);
        changeListener.onPreferenceChange(preference, value);		
	}
	
	/** Called when the activity is about to exit. */
	@Override
	public void onBackPressed(){
		// The index is -1 when this is a new server, and then the result is RESULT_CANCELED with
		// no data.
		if(serverIndex == -1)
			setResult(RESULT_CANCELED);
		else {
			Intent data = new Intent();
			data.putExtra("server_index", serverIndex);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}
  
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		serverIndex = intent.getIntExtra("server_index", -1);
		// A new server gets the first entry of each array, with frame rate 15, bit rate 150 and
		// delay 1000. Passing null to putString removes "key_server_pref".
		if(serverIndex == -1) {
			//adding new server
			serverConfig = new ServerConfig(this);
			final String streamValue = getResources().getStringArray(R.array.stream_entrie_values)[0];
			serverConfig.streamType = toStreamType(streamValue);
			final String resolution = getResources().getStringArray(R.array.resolution_entries)[0];
			serverConfig.resolution = resolution;
			final String alg = getResources().getStringArray(R.array.alg_entries)[0];
			serverConfig.algorithm = alg;
			PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("key_server_pref", null)
				.putBoolean("key_fix_address", false)
				.putString("list_stream", streamValue)
				.putBoolean("key_use_p2p_mode", false)
				.putString("list_resolution", resolution)
				.putString("list_alg", alg)
				.putInt("frame_rate", 15)
				.putInt("bit_rate", 150)
				.putInt("fix_delay", 1000)
				.commit();
		} else {
			//modifying server.
			serverConfig = ServerConfig.getServer(this, serverIndex);
			// The server fields are copied into a ServerParam, and its toString() form is what is
			// stored under "key_server_pref".
			ServerParam param = new ServerParam();
			param.mAddress = serverConfig.address;
			param.mPort = serverConfig.port;
			param.mUserName = serverConfig.user;
			param.mEPID = serverConfig.epid;
			param.mPassword = serverConfig.password;
			param.mName = serverConfig.name;
			final String streamValue = toEntryValue(serverConfig.streamType);
			// commit() writes synchronously, so the values are in place before onPostCreate binds
			// and reads them.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("key_server_pref", param.toString())
			.putBoolean("key_fix_address", serverConfig.fixAddress)
			.putString("list_stream", streamValue)
			.putBoolean("key_use_p2p_mode", serverConfig.p2p)
			.putString("list_resolution", serverConfig.resolution)
			.putString("list_alg", serverConfig.algorithm)
			.putInt("frame_rate", serverConfig.frameRate)
			.putInt("bit_rate", serverConfig.bitRate)
			.putInt("fix_delay", serverConfig.maxDelay)
			.commit();
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initPreferences();
		final Intent intent = getIntent();
		// When editing an existing server, the bundle asks the dialog to focus the user-name
		// field. A new server opens it with a null bundle.
		final boolean back = (serverIndex == -1)
				|| intent.getBooleanExtra("key_edit_server_info", false);
		if(back) {
			Bundle bundle = null;
			ServerPreference server = (ServerPreference)findPreference("key_server_pref");
			if(serverIndex != -1){
				bundle = new Bundle();
				bundle.putInt("key_focus_id", R.id.et_username);
			} 
			server.showDialog(bundle);
		}
	}
}
