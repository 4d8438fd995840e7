/*
 * Extends the base RTC interface with handlers for streaming to a peer, for a ready stream and for
 * a failed stream.
 */
package com.fenvofen.sm.webrtc.callback;

import org.webrtc.PeerConnection;

public interface RTCStreamStatusInterface extends BaseRTCInterface {
	void streamToPeer(PeerConnection peer);
	void streamReady();
	void streamFail();
}
