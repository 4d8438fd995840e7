/*
 * Listener receiving an echo type string or an exception code.
 */
package com.fenvofen.sm.callback;

public interface EchoCallback {
	
	public void echoCallback(String type);
	
	public void handleException(int exceptioncode);
}
