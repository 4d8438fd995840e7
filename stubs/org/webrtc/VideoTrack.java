// Stand-in for org.webrtc.VideoTrack (old libjingle Java API): carries no frames, so renderers
// added to it draw nothing.
package org.webrtc;

public class VideoTrack {

	VideoTrack() {
	}

	public void addRenderer(VideoRenderer renderer) {
	}
}
