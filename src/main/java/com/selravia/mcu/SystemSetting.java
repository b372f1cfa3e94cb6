/*
 * System settings screen that exports settings to a fixed XML file, imports them from .cfg files,
 * and opens the tab editor and the share account screen. Export gathers the app version, the
 * operation tabs and every stored server into one XmlDocument, then writes it to Param.cfg in the
 * Misc folder. If that file already exists, it asks first. Two list preferences get a value before
 * they are bound to SummaryPreferenceListener. Back returns RESULT_OK only when changed has been
 * set.
 */
package com.selravia.mcu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileListAdapter;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.TabConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import util.XmlDocument;

public class SystemSetting extends PreferenceActivity implements Preference.OnPreferenceClickListener{

	public static boolean exporting = false;
	/**
	 * Reset in onCreate; no method of this class sets it true.
	 */
	protected boolean changed;
	private Preference.OnPreferenceChangeListener changeListener;
	
	private void exportParams() {

		// The format yields the name "Param.cfg" in the Misc folder.
		File cfg = new File("/sdcard/MobileMonitor/Misc", String.format("Param%s", ".cfg"));
		// A new file is created and written at once. An existing one brings up a dialog, and its
		// OK button hands the same file to ExportParamListener.
		if(!cfg.exists()) {
			try {
				cfg.createNewFile();
				writeParams(cfg);
				Toast.makeText(SystemSetting.this, getString(R.string._export_param_successed_detail, cfg.getName()), Toast.LENGTH_SHORT).show();					
			} catch (IOException e) {
				e.printStackTrace();
				// The string concatenation turns a null message into "null" instead of passing
				// null.
				Toast.makeText(SystemSetting.this, getString(R.string._export_param_error_detail, "" + e.getMessage()), Toast.LENGTH_SHORT).show();
			}						
		} else new AlertDialog.Builder(this)
			.setMessage(R.string._cfg_exist_already)
			.setIcon(R.drawable.logo_about)
			.setTitle(R.string._export_param)
			.setPositiveButton(R.string._ok, new ExportParamListener(this, cfg))
			.setNegativeButton(R.string._cancel, null)  
			.show();
	}

	private final static CharSequence EMPTY = "";
	
	private void bindPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(changeListener);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // A missing value is passed to the listener as "".
        final String value = sp.getString(preference.getKey(), EMPTY.toString());		
        changeListener.onPreferenceChange(preference, value);
	}
	
	/**
	 * 写配置文件
	 */
	void writeParams(File cfg) throws IOException {
		// Produces a Params root with a Version attribute and an OperationTab node whose Count is
		// the number of tabs. Its children are named Tab_0, Tab_1 and so on, each with Type and
		// Enable. A Server node follows, with Count and one child written by each ServerConfig.
		final int serverCount = ServerConfig.countServers(this);
		XmlDocument xml = new XmlDocument();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		org.w3c.dom.Node root = xml.createRoot("Params", new String[]{"Version", android.codec.DeviceUtils.getAppVersionName(this)});
		final TabConfig[] tabs = TabEditActivity.loadTabs(this, sp);
		org.w3c.dom.Node tabsNode = xml.addElement(root, "OperationTab", "Count", String.valueOf(tabs.length));
		for(int i = 0; i < tabs.length; ++i){
			xml.addElement(tabsNode, "Tab_" + i, "Type", tabs[i].type.toString(), "Enable", String.valueOf(tabs[i].enabled));
		}
		org.w3c.dom.Node serverNode = xml.addElement(root, "Server", "Count", String.valueOf(serverCount));
		int i = 0;
		while(i < serverCount){
			ServerConfig.getServer(this, i).writeXml(xml, serverNode);
			++i;
		}
		// The writer is closed in finally even if write fails. The IOException reaches the caller,
		// and exportParams catches it.
		FileWriter fw = new FileWriter(cfg);
		try {
			fw.write(xml.toString());
		} finally {
			fw.close();
		}
	}
	
	private void importParams() {
		final File cfgDir = new File("/sdcard/MobileMonitor/Misc");
		// The adapter lists files ending in ".cfg" and is created only when the folder exists.
		final FileListAdapter adapter = cfgDir.exists() ? new FileListAdapter(this, cfgDir, ".cfg") : null;
		if(adapter != null && adapter.getCount() > 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			// The dialog lists the .cfg files in Misc. If there is none, only a
			// centered toast appears.
			builder.setAdapter(adapter, new ImportParamsListener(this, adapter)).setTitle(R.string._select_param_cfg)
			.show();
		} else {
			Toast toast = Toast.makeText(this, R.string._no_param_cfg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}	

	/** Called when the activity is about to exit. */
	@Override
	public void onBackPressed(){
		if(changed)
			setResult(RESULT_OK);
		super.onBackPressed();
	}
	  
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		changed = false;
		changeListener = new SummaryPreferenceListener(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.systemsetting);
        findPreference("key_import_param").setOnPreferenceClickListener(this);
        findPreference("key_export_param").setOnPreferenceClickListener(this);
        findPreference(getString(R.string._modity_tab)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.set_share_accounts)).setOnPreferenceClickListener(this);
        Preference preference = findPreference("list_ptz_ctrl_type") ;
        // A list with no stored value is set to its first entry before binding, so the listener
        // gets a real value.
        ListPreference p = (ListPreference) preference;
        if(p.getValue() == null)
        	p.setValueIndex(0);
        bindPreference(preference);
        preference = findPreference("list_rotate_type") ;
        p = (ListPreference) preference;
        if(p.getValue() == null)
        	p.setValueIndex(0);
        bindPreference(preference);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String unbindString = String.format("%s, %s", getString(R.string._unbind), getString(R.string._click_bind));
		final String bindString = String.format("%s, %s", getString(R.string._bind), getString(R.string._click_unbind));
		// The tab-editor and share-account keys are read from string resources, not written as
		// literals. The method always returns false.
		if (preference.getKey().equals("key_import_param")) {
			importParams();
		} else if (preference.getKey().equals("key_export_param")) {
			exportParams();
		} else if (preference.getKey().equals(getString(R.string._modity_tab))) {
			startActivity(new Intent(this, TabEditActivity.class));
		} else if (preference.getKey().equals(getString(R.string.set_share_accounts))) {
			startActivity(new Intent(this, ShareSettingActivity.class));
		}
		return false;
	}
}
