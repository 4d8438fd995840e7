package com.fenvofen.sm.util;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 * Vibration feedback.
 */
public class TipHelper {

	/**
	 * Vibrates the phone for the given time in milliseconds.
	 */
	public static void Vibrate(final Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
