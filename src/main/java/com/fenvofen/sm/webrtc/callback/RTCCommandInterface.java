/*
 * Adds handlers for WebRTC active or inactive status and stream readiness to the base RTC
 * interface.
 */
package com.fenvofen.sm.webrtc.callback;

public interface RTCCommandInterface extends BaseRTCInterface {
	void handleWebRTCStatus(boolean active);
	void handleStreamReady();
}
