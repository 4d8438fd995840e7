/*
 * Keeps a static, process-wide registry of connection-state callbacks. Adding and removing both
 * lock on the list itself. Because the list is public, that lock covers only code that also
 * synchronizes on it.
 */
package com.fenvofen.sm.webrtc.callback;

import java.util.ArrayList;

public class WebRTCStateHandler {
	public static ArrayList<WebRTCStateCallback> mWebRTCStateCallback = new ArrayList<WebRTCStateCallback>();

	public static void setWebRTCStatesCallback(WebRTCStateCallback aCallback) {
		synchronized (mWebRTCStateCallback) {
			// contains uses equals, so a callback equal to one already registered is not added a
			// second time.
			if (!mWebRTCStateCallback.contains(aCallback))
				mWebRTCStateCallback.add(aCallback);
		}
	}

	public static void removeWebRTCStatesCallback(WebRTCStateCallback aCallback) {
		synchronized (mWebRTCStateCallback) {
			mWebRTCStateCallback.remove(aCallback);
		}
	}

	public interface WebRTCStateCallback {

		void handleConnectSuccess(String aRemoteAddress, String aLocalAddress);

		void handleConnectFail(String aRemoteAddress);

	}
}
