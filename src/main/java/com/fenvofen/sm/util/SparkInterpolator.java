/*
 * Maps progress t to 2t - t², so 0.5 becomes 0.75 and motion slows near the end.
 */
package com.fenvofen.sm.util;

import android.view.animation.Interpolator;

/**
 * move decelerate
 */
public class SparkInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return  2*input - input*input ;
	}
}
