/*
 * Dialog button handler that writes the current parameters to a given file through the settings
 * screen, then reports success or the error text in a short toast.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

import java.io.File;
import java.io.IOException;

class ExportParamListener implements DialogInterface.OnClickListener {
	final SystemSetting settings;
	private final File file;

	ExportParamListener(SystemSetting settings, File file) {
		this.settings = settings;
		this.file = file;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		try {
			settings.writeParams(file);
			Toast.makeText(
					settings,
					settings.getString(R.string._export_param_successed_detail,
							file.getName()), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			// String concatenation turns a null exception message into the literal text null, so
			// the toast still gets a string to format.
			String message = "" + e.getMessage();
			Toast.makeText(
					settings,
					settings.getString(R.string._export_param_error_detail,
							message), Toast.LENGTH_SHORT).show();
		}
	}
}
