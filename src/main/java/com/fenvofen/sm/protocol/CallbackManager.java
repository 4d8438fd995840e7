/*
 * Keeps two static listener lists, one for connection-state changes and one for video stream
 * events, and adds or removes entries in them. An add skips a listener the list already holds, and
 * every add or remove locks the list it changes. The video stream list is a static field of
 * BaseRTCInterface; this class only edits it.
 */
package com.fenvofen.sm.protocol;

import com.fenvofen.sm.webrtc.callback.BaseRTCInterface;
import com.fenvofen.sm.webrtc.callback.VideoStreamCallback;

import java.util.ArrayList;

public class CallbackManager {
	
	/**
	 * Static, so every listener registered here stays in the list until
	 * removeConnectStatesCallback is called with that same object.
	 */
	protected static ArrayList<ConnectStateCallback> mConnectStateCallback = new ArrayList<ConnectStateCallback>();
	
	public interface ConnectStateCallback {

		public void handleConnectSuccess(String room);
	
		public void handleConnectFail(String room);
		
		public void handleDisconnectSuccess(String room);
		
		public void handleDisconnectFail(String room);
	}

	/**
	 * Connection-state listeners build up like the video stream list: the service's and the
	 * connect screen's both hear each change.
	 */
	public static void setConnectStatesCallback(ConnectStateCallback cscb) {
		synchronized (mConnectStateCallback) {
			if (!mConnectStateCallback.contains(cscb))
				mConnectStateCallback.add(cscb);
		}
	}
	
	public static void removeConnectStatesCallback(ConnectStateCallback cscb) {
		synchronized (mConnectStateCallback)
		{
			mConnectStateCallback.remove(cscb);
		}
	}

	public static void setVideoStreamCallback(VideoStreamCallback cescb)
	{
		// The lock is the BaseRTCInterface list object itself, so any other code that reads or
		// changes that list has to lock the same object for these guards to hold.
		synchronized (BaseRTCInterface.mStreamCallback) {
			if (!BaseRTCInterface.mStreamCallback.contains(cescb))
			{
				BaseRTCInterface.mStreamCallback.add(cescb);
			}
		}
	}

	public static void removeVideoStreamCallback(VideoStreamCallback cescb)
	{
		synchronized (BaseRTCInterface.mStreamCallback) {
			BaseRTCInterface.mStreamCallback.remove(cescb);
		}
	}
}
