// Stand-in for OpenIAB (not served): the library's log switch.
package org.onepf.oms.util;

import android.util.Log;

public class Logger {

	private static boolean loggable;

	public static void setLoggable(boolean isLoggable) {
		loggable = isLoggable;
	}

	public static void d(String message) {
		if (loggable) {
			Log.d("OpenIAB", message);
		}
	}
}
