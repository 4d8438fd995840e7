// Stand-in for org.webrtc.IceCandidate (old libjingle Java API). The stand-in PeerConnection's
// candidate text is "candidate:1 1 tcp 1 <IPv4 address> <port> typ host".
package org.webrtc;

public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}
}
