package com.fenvofen.sm.protocol;

import com.fenvofen.sm.webrtc.callback.BaseRTCInterface;
import com.fenvofen.sm.webrtc.callback.VideoStreamCallback;

import java.util.ArrayList;

public class CallbackManager {
	
	protected static ArrayList<ConnectStateCallback> mConnectStateCallback = new ArrayList<ConnectStateCallback>();
	
	public interface ConnectStateCallback {

		public void handleConnectSuccess(String room);
	
		public void handleConnectFail(String room);
		
		public void handleDisconnectSuccess(String room);
		
		public void handleDisconnectFail(String room);
	}

	/**
	 * Clearing before adding keeps at most one connection-state listener. Registering a new one
	 * replaces the previous one, unlike the video stream list.
	 */
	public static void setConnectStatesCallback(ConnectStateCallback cscb) {
		synchronized (mConnectStateCallback) {
			mConnectStateCallback.clear();
			mConnectStateCallback.add(cscb);
		}
	}
	
	public static void removeConnectStatesCallback(ConnectStateCallback cscb) {
		synchronized (mConnectStateCallback)
		{
			mConnectStateCallback.remove(cscb);
		}
	}

	/**
	 * Video stream listeners build up in the shared list, and the contains check stops the same
	 * listener being added twice. Locking on the list itself matches the lock in
	 * removeVideoStreamCallback.
	 */
	public static void setVideoStreamCallback(VideoStreamCallback cescb)
	{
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
