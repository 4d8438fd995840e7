// Stand-in for org.webrtc.PeerConnectionFactory (old libjingle Java API), written from this app's
// calls. It does no media work: sources, tracks and streams are plain objects.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

	public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
			boolean initializeVideo) {
		return true;
	}

	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack();
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack();
	}
}
