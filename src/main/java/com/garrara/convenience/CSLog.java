/*
 * Forwards error messages to android.util.Log.e under the given tag.
 */
package com.garrara.convenience;

import android.util.Log;

public class CSLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
