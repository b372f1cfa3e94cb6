/*
 * Robolectric shadow of ActivityManager whose getProcessMemoryInfo returns one empty
 * Debug.MemoryInfo per pid in the same order. Code that indexes the result by pid position
 * therefore always finds a non-null entry, and an empty pids array gives an empty result.
 */
package com.selravia.mcu;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Host part for tests: Robolectric's ActivityManager answers getProcessMemoryInfo with null; a phone gives one MemoryInfo per pid. */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new Debug.MemoryInfo();
		}
		return infos;
	}
}
