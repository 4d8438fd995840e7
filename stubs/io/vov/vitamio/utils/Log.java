/*
 * Stand-in for the Vitamio media library's io.vov.vitamio.utils.Log (the library is not available
 * to this build). Only the member the app calls; it writes to android.util.Log.
 */
package io.vov.vitamio.utils;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
