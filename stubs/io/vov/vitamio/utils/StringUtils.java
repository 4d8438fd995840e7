/*
 * Stand-in for the Vitamio media library's io.vov.vitamio.utils.StringUtils (the library is not
 * available to this build). Only the member the app calls.
 */
package io.vov.vitamio.utils;

import java.util.Locale;

public class StringUtils {

	/**
	 * Formats milliseconds as "mm:ss", or "hh:mm:ss" from one hour on, e.g. 65000 gives "01:05" and
	 * 3725000 gives "01:02:05".
	 */
	public static String generateTime(long time) {
		long totalSeconds = time / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
