/* Stand-in for the map renderer's AndroidUtil; draws no map. */
package org.mapsforge.map.android.util;

import android.os.Looper;

public final class AndroidUtil {
	private AndroidUtil() {
	}

	public static boolean currentThreadIsUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
}
