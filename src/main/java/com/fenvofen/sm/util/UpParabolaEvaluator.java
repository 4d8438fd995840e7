package com.fenvofen.sm.util;

import android.animation.TypeEvaluator;

/**
 * Evaluates a y position that goes from the start to the end value along an upward arc: the path
 * rises above the straight line by up to half the distance, then comes down onto the end value.
 * Start and end may be any Number (a View's y is a Float, the target an Integer).
 */
public class UpParabolaEvaluator implements TypeEvaluator<Number> {

	@Override
	public Number evaluate(float fraction, Number startValue, Number endValue) {
		float start = startValue.floatValue();
		float end = endValue.floatValue();
		float height = Math.abs(end - start) / 2;
		// screen y grows downward, so the arc is subtracted
		return Float.valueOf(start + (end - start) * fraction - 4 * height * fraction
				* (1 - fraction));
	}
}
