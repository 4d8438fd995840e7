// Stand-in for org.webrtc.VideoCapturer (old libjingle Java API): opens no camera; every device
// name gives a capturer that captures nothing.
package org.webrtc;

public class VideoCapturer {

	VideoCapturer() {
	}

	public static VideoCapturer create(String deviceName) {
		return new VideoCapturer();
	}
}
