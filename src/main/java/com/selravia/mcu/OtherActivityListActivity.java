/*
 * Shows a menu screen built on the storage-type layout: four rows are relabelled as file manager,
 * system setting, help and about, and the two local rows are hidden. Each click starts the
 * matching activity. Settings is started for a result, and that result code is passed on as this
 * activity's own result.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;

import java.util.Locale;

public class OtherActivityListActivity extends Activity implements
		View.OnClickListener {

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8211 is the request code that onClick uses for the settings screen. Only its result code
		// is passed on, without the data intent.
		if (requestCode == 8211) {
			setResult(resultCode);
		}
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		// The row ids come from the storage-type layout, so each case maps a storage id to the
		// screen named in its inline comment.
		switch (v.getId()) {
		case R.id.storage_type_platform_record:// file manager
			it.setClass(this, LocalStorageFiles.class);
			startActivity(it);
			break;
		case R.id.storage_type_device_record:// help
			it.setClass(this, SystemHelp.class);
			startActivity(it);
			break;
		case R.id.storage_type_platform_snapshot:// setting
			it.setClass(this, SystemSetting.class);
			startActivityForResult(it, 8211);
			break;
		case R.id.storage_type_device_snapshot:// about
			it.setClass(this, About.class);
			startActivity(it);
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_type_select);
		// Platform record
		TextView platformFileManager = (TextView) this
				.findViewById(R.id.storage_type_platform_record);
		platformFileManager.setText(R.string._file_manage);
		platformFileManager.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.file_manager, 0, 0, 0);
		platformFileManager.setOnClickListener(this);
		// Platform snapshot
		TextView systemSetting = (TextView) this
				.findViewById(R.id.storage_type_platform_snapshot);
		systemSetting.setText(R.string._system_setting);
		systemSetting.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.systemsetting, 0, 0, 0);
		systemSetting.setOnClickListener(this);
		// Device record, help
		TextView help = (TextView) this
				.findViewById(R.id.storage_type_device_record);
		help.setText(R.string._system_help);
		help.setCompoundDrawablesWithIntrinsicBounds(R.drawable.systemhelp, 0,
				0, 0);
		Locale l = getResources().getConfiguration().locale;
		// The help row gets a click listener only when the locale's country is cn, in any letter
		// case. Elsewhere the row is shown but tapping it does nothing.
		if (l.getCountry().equalsIgnoreCase("cn")) {
			help.setOnClickListener(this);
		}
		// About
		TextView about = (TextView) this
				.findViewById(R.id.storage_type_device_snapshot);
		about.setText(R.string._about);
		about.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user, 0, 0, 0);
		about.setOnClickListener(this);
		// hide layout
		View v1 = findViewById(R.id.storage_type_local_record);
		v1.setVisibility(View.GONE);
		View v2 = findViewById(R.id.storage_type_local_snapshot);
		v2.setVisibility(View.GONE);
	}
}
