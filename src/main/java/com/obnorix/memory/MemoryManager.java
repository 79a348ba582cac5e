package com.obnorix.memory;

import android.app.ActivityManager;
import android.content.Context;

import com.obnorix.config.DebugOptions;

/**
 * Memory figures for the editor's checks and logs.
 */
public class MemoryManager {
	/** Available memory in MB when the editor started. */
	public static long sStartAvaiMemory = 0;

	/** True when the heap in use is over 80% of the maximum, if that check is enabled. */
	public static boolean gonnaOutOfHeapSize() {
		if (!DebugOptions.ENABLE_CHECK_OUT_OF_80_PERCENT_OF_HEAP_SIZE) {
			return false;
		}
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory() > rt.maxMemory() * 0.8;
	}

	/** Available system memory in MB. */
	public static long getAvaiMemory(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info.availMem / 1024 / 1024;
	}

	/** The share of the heap in use, in percent. */
	public static long getCpuUsage() {
		Runtime rt = Runtime.getRuntime();
		return (rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory();
	}
}
