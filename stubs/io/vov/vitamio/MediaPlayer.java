/*
 * Stand-in for the Vitamio media library's io.vov.vitamio.MediaPlayer (the library is not available
 * to this build). It only carries the listener types and constants the app uses; playback itself is
 * done by android.media.MediaPlayer inside com.fenvofen.sm.video.VideoView, which passes null as
 * the MediaPlayer argument of these callbacks.
 */
package io.vov.vitamio;

public class MediaPlayer {

	/** Same value as android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START. */
	public static final int MEDIA_INFO_BUFFERING_START = 701;

	/** Same value as android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END. */
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}
}
