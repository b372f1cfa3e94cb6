/*
 * Applies each server-screen preference change to the shared serverConfig and stores it through
 * ServerConfig. The server preference copies address, port, credentials and name from a
 * ServerParam, then either adds a new entry and keeps the returned index or saves over the
 * existing one. Every other key sets one config field and is saved only when an index already
 * exists. The change is always accepted, and the summary is refreshed to show the new value.
 */
package com.selravia.mcu;

import android.preference.ListPreference;
import android.preference.Preference;

import com.selravia.mcu.preference.ServerPreference.ServerParam;
import com.selravia.mcu.settings.ServerConfig;

class ServerParamPreferenceListener implements Preference.OnPreferenceChangeListener {
	final ServerParamSettings settings;

	ServerParamPreferenceListener(ServerParamSettings settings) {
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String stringValue = newValue == null ? null : newValue.toString();
		// The server preference delivers a ServerParam object rather than a string, so it is cast
		// and skipped when null.
		if ("key_server_pref".equals(preference.getKey())) {
			ServerParam param = (ServerParam) newValue;
			if (param != null) {
				settings.serverConfig.address = param.mAddress;
				settings.serverConfig.port = param.mPort;
				settings.serverConfig.user = param.mUserName;
				settings.serverConfig.epid = param.mEPID;
				settings.serverConfig.password = param.mPassword;
				settings.serverConfig.name = param.mName;
				// add the server, or save it if it already exists
				if (settings.serverIndex == -1) {
					// An index of -1 marks an unsaved server; the index from addServer is kept so
					// later edits save in place.
					settings.serverIndex = ServerConfig.addServer(settings,
							settings.serverConfig);
				} else {
					ServerConfig.saveServer(settings, settings.serverIndex,
							settings.serverConfig);
				}
				// set preference summary
				preference.setSummary(String.format("%s:%d\t%s@%s",
						param.mAddress, param.mPort, param.mUserName,
						param.mEPID));
			}
		} else {
			// Unmatched keys change no field but still trigger a save and a summary update.
			if ("list_stream".equals(preference.getKey())) {
				settings.serverConfig.streamType = settings.toStreamType(
						stringValue);
			} else if ("list_alg".equals(preference.getKey())) {
				settings.serverConfig.algorithm = stringValue;
			} else if ("key_fix_address".equals(preference.getKey())) {
				settings.serverConfig.fixAddress = (Boolean) newValue;
			} else if ("key_use_p2p_mode".equals(preference
					.getKey())) {
				settings.serverConfig.p2p = (Boolean) newValue;
			} else if ("bit_rate".equals(preference.getKey())) {
				settings.serverConfig.bitRate = (Integer) newValue;
			} else if ("frame_rate".equals(preference.getKey())) {
				settings.serverConfig.frameRate = (Integer) newValue;
			} else if ("list_resolution".equals(preference.getKey())) {
				settings.serverConfig.resolution = stringValue;
			} else if ("fix_delay".equals(preference
					.getKey())) {
				settings.serverConfig.maxDelay = (Integer) newValue;
			}

			if (settings.serverIndex != -1) {
				ServerConfig.saveServer(settings, settings.serverIndex,
						settings.serverConfig);
			}

			// Set the summary to reflect the new value.
			if (preference instanceof ListPreference) {
				final ListPreference listPreference = (ListPreference) preference;
				// A value missing from the list's values gives index -1, which clears the summary.
				int index = listPreference.findIndexOfValue(stringValue);
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else if (!(newValue instanceof Boolean)) {
				// Boolean values keep their existing summary; any other value is shown as plain
				// text.
				preference.setSummary(stringValue);
			}
		}

		return true;
	}
}
