/*
 * Stand-in for the Vitamio media library's io.vov.vitamio.LibsChecker (the library is not available
 * to this build). Only the member the app calls; playback goes through Android's own MediaPlayer in
 * com.fenvofen.sm.video.VideoView.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	/**
	 * The stand-in has no native libraries to check or unpack, so the caller may always go on.
	 */
	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
