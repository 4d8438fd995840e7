// Stand-in for org.webrtc.VideoRenderer (old libjingle Java API): the stand-in engine hands no
// frames to its callbacks.
package org.webrtc;

public class VideoRenderer {

	public interface Callbacks {
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
