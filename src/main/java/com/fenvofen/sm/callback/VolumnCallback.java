/*
 * Listener for getVolumnCallback and getMaxVolumnCallback values, set and mute acknowledgements,
 * and exception codes.
 */
package com.fenvofen.sm.callback;

public interface VolumnCallback {
	public void getVolumnCallback(int volumn);

	public void getMaxVolumnCallback(int volumn);

	public void setVolumnCallback();

	public void setMuteCallback();

	public void handleException(int exceptioncode);
}
