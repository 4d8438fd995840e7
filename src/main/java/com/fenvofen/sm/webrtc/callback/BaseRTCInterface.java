/*
 * Declares the factory and client-type accessors shared by the RTC interfaces, plus one shared
 * list of stream callbacks.
 */
package com.fenvofen.sm.webrtc.callback;

import java.util.ArrayList;

import org.webrtc.PeerConnectionFactory;

public interface BaseRTCInterface {
	/**
	 * Interface fields are implicitly public static final, so every implementer sees this same
	 * single list.
	 */
	public ArrayList<VideoStreamCallback> mStreamCallback = new ArrayList<VideoStreamCallback>();
	
	PeerConnectionFactory getDefaultFactory();
	boolean getIsStbClient();
}
