/*
 * Captures whatever default handler exists when it is constructed, so construct it before
 * installing it as the default. The context argument is not kept.
 */
package com.selravia.mcu;

import android.content.Context;
import android.util.Log;

import util.FileUtils;

/**
 * Appends the stack trace of an uncaught exception to /sdcard/MobileMonitor/Log/crash.log, then
 * hands the exception on to the handler that was installed before.
 */
class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	UncaughtHandler(Context context) {
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The thread's name goes on the first line, followed by the full stack trace.
		FileUtils.appendLog(thread.getName() + "\n" + Log.getStackTraceString(ex), "/sdcard/MobileMonitor/Log/crash.log", true);
		// Without an earlier handler, the exception ends here once it has been logged.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
