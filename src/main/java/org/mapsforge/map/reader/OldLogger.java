/*
 * Static helpers that write to the Android log under the tag humap, prefixing each message with
 * the current thread's name. e builds its own stack trace text, listing method, file and line for
 * each frame.
 */
package org.mapsforge.map.reader;

import android.util.Log;

final class OldLogger {
	static void d(String message) {
		Log.d("humap", Thread.currentThread().getName() + ": " + message);
	}

	static void e(Exception e) {
		StringBuilder sb = new StringBuilder(512).append("Exception in thread \"" + Thread.currentThread().getName()
				+ "\" " + e.toString());
		StackTraceElement[] stackTraceElems = e.getStackTrace();
		for(int i = 0; i < stackTraceElems.length; i++) {
			sb.append("\n\tat ").append(stackTraceElems[i].getMethodName())
				.append("(").append(stackTraceElems[i].getFileName()).append(":")
				.append(stackTraceElems[i].getLineNumber()).append(")");
		}
		Log.e("humap", sb.toString());
	}


	private OldLogger() {
		// do nothing
	}
}
