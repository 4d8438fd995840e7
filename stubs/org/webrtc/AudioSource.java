// Stand-in for org.webrtc.AudioSource (old libjingle Java API): records nothing.
package org.webrtc;

public class AudioSource {

	AudioSource() {
	}
}
