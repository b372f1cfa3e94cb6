package com.selravia.mcu;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to /sdcard/MobileMonitor/Log, then hands the
 * exception on to the handler that was installed before.
 */
class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	UncaughtHandler(Context context) {
		this.context = context;
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		try {
			PrintStream out = new PrintStream(new FileOutputStream("/sdcard/MobileMonitor/Log/crash_" + time + ".txt"));
			out.println(thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
