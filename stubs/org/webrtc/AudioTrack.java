// Stand-in for org.webrtc.AudioTrack (old libjingle Java API): carries no sound.
package org.webrtc;

public class AudioTrack {

	AudioTrack() {
	}
}
