package com.fenvofen.sm.extra;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.CallbackManager;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.fenvofen.sm.webrtc.callback.VideoStreamCallback;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Shows the box's stream, opened when the box adds one (Controller.handleStreamReady). The first
 * video track is drawn over the whole view; the screen closes when the stream goes away, and
 * leaving it asks the box to end the stream.
 */
public class FacetimeActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,
		VideoStreamCallback {
	private VideoRenderer.Callbacks remoteRender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.extra_face_time);
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.stbInformationActionBar);
		actionBar.setViewResource(getString(R.string.extra_face_time), 0);
		VideoRendererGui.setView((GLSurfaceView) findViewById(R.id.face_time_content));
		remoteRender = VideoRendererGui.create(0, 0, 100, 100);
		CallbackManager.setVideoStreamCallback(this);
		// The stream was added before this screen existed, so take it from the handler.
		if (Controller.rtc != null && Controller.rtc.getRemoteStream() != null) {
			onAddStream(Controller.rtc.getRemoteStream(), Controller.rtc.getRoom());
		}
	}

	@Override
	protected void onDestroy() {
		CallbackManager.removeVideoStreamCallback(this);
		if (Controller.rtc != null) {
			Controller.rtc.closeStream();
		}
		super.onDestroy();
	}

	@Override
	public void onAddStream(MediaStream aStremInfo, String aStreamAddress) {
		if (aStremInfo.videoTracks.size() > 0) {
			aStremInfo.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
		}
	}

	@Override
	public void onRemoveStream(MediaStream aStremInfo, String aStreamAddress) {
		finish();
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {

	}
}
