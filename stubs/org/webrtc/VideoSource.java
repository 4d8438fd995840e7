// Stand-in for org.webrtc.VideoSource (old libjingle Java API): captures nothing, so stop, restart
// and dispose have nothing to do.
package org.webrtc;

public class VideoSource {

	VideoSource() {
	}

	public void stop() {
	}

	public void restart() {
	}

	public void dispose() {
	}
}
