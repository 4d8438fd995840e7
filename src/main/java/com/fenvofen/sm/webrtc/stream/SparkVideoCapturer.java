/*
 * Wraps one WebRTC camera capturer and builds a local media stream from it. The constructor
 * creates two GUI renderers: a full-view remote one and an inset local one. Only when the device
 * reports a camera does it pick a capturer. getMediaStream builds a video source and track from
 * that capturer, drawn to the local renderer, and adds an audio track. The source can then be
 * stopped, restarted or disposed. The stopped flag gates restart, and quitFlag lets dispose act
 * once per stream.
 */
package com.fenvofen.sm.webrtc.stream;

import android.hardware.Camera;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class SparkVideoCapturer {
	private static final String TAG = "VideoCapturer";	
	PeerConnectionFactory factory = null;
	VideoCapturer capturer = null;
	VideoSource videoSource = null;
	public int cameraNumber = 0;
	private boolean videoSourceStopped = true;
	Boolean quitFlag = false;
	public VideoRenderer.Callbacks remoteRender;
	public VideoRenderer.Callbacks localRender;
	
	public SparkVideoCapturer(PeerConnectionFactory factory){
		this.factory = factory;
		// Renderer positions and sizes are percentages of the GUI view. The remote renderer fills
		// it, and the local one is a 25 by 25 inset at x 70, y 5.
		remoteRender = VideoRendererGui.create(0, 0, 100, 100);
		localRender = VideoRendererGui.create(70, 5, 25, 25);
		cameraNumber = Camera.getNumberOfCameras();
		// With no camera, capturer stays null and getMediaStream returns an audio-only stream.
		if(cameraNumber > 0){
			capturer = getVideoCapturer();
			videoSourceStopped = true;
			quitFlag = false;
		}
	}
	
    // Tries every facing/index/orientation combination until a capturer opens.
    private static VideoCapturer getVideoCapturer() {
        // Front is tried before back, index 0 before 1, then orientations 0 to 270, so the first
        // name tried is camera 0, front facing, orientation 0.
        String[] cameraFacing = { "front", "back" };
        int[] cameraIndex = { 0, 1 };
        int[] cameraOrientation = { 0, 90, 180, 270 };
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " +
                            facing + ", Orientation " + orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                    	Log.e(TAG, "===========================> Using camera: " + name);                    
                    	return capturer;
                    }
                }
            }
        }
        // Reached only when all 16 names fail, and the exception then propagates out of the
        // constructor.
        throw new RuntimeException("Failed to open capturer");
    }
	public MediaStream getMediaStream(){
		Log.e(TAG, "SparkVideoCapturer : getMediaStream");
        // The stream label and track ids are fixed, so every call yields streams with the same
        // ids.
        MediaStream lMS = factory.createLocalMediaStream("ARDAMS");
        // On the first call quitFlag is still false, so this marks it true with no source to free.
        // The reset below is what reopens dispose for the new source.
        disposeVideoSource();
        videoSourceStopped = false;
        quitFlag = false;
        // Each call disposes any previous source and makes a new one, and the flags above are reset
        // so stop, restart and dispose apply to it.
        if (capturer != null) {
            videoSource = factory.createVideoSource(capturer, new MediaConstraints());
            VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            videoTrack.addRenderer(new VideoRenderer(localRender));
            lMS.addTrack(videoTrack);
        }
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        lMS.addTrack(audioTrack);			
        return lMS;
		
	}
    public void stopVideoSource() {
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
        }
    }
    public void restartVideoSource() {
        // Restarts only after stopVideoSource. A running source is left alone, and so is a
        // disposed one, since its field is null.
        if (videoSource != null && videoSourceStopped) {
            videoSource.restart();
            videoSourceStopped = false;
        }
    }
    public void disposeVideoSource() {
    	// The first call after getMediaStream disposes the source. Later calls do nothing until
    	// getMediaStream clears quitFlag again.
    	synchronized (quitFlag) {
    		if(quitFlag == false){
    			quitFlag = true;
    			if (videoSource != null) {
    				videoSource.dispose();
    				videoSource = null;
    			}
    		}
		}
    	
    }
}
