// Stand-in for org.webrtc.VideoRendererGui (old libjingle Java API): draws nothing on the view it
// is given; create returns callbacks that take no frames.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {

	public static void setView(GLSurfaceView surface) {
	}

	public static VideoRenderer.Callbacks create(int x, int y, int width, int height) {
		return new VideoRenderer.Callbacks() {
		};
	}
}
