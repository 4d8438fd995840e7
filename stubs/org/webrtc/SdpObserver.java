// Stand-in for org.webrtc.SdpObserver (old libjingle Java API): only the hook this app uses. The
// stand-in PeerConnection calls it before createOffer/createAnswer return.
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);
}
