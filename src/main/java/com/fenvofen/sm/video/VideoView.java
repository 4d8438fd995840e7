package com.fenvofen.sm.video;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fenvofen.sm.video.MediaControlInterface.MediaPlayerControl;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

/**
 * Video surface that plays one URI through Android's own android.media.MediaPlayer. The callers'
 * listeners have the io.vov.vitamio.MediaPlayer types; they are called with null in place of the
 * player. The attached MediaControlInterface drives playback through MediaPlayerControl and is
 * shown or hidden by a touch on the video.
 */
public class VideoView extends SurfaceView implements MediaPlayerControl {

	private static final String TAG = "VideoView";

	/** The video's own size, scaled down when it does not fit in the view. */
	private static final int VIDEO_LAYOUT_ORIGIN = 0;

	/** Largest size inside the view that keeps the aspect ratio. */
	private static final int VIDEO_LAYOUT_SCALE = 1;

	/** Fills the view, aspect ratio ignored. */
	private static final int VIDEO_LAYOUT_STRETCH = 2;

	/** Covers the view keeping the aspect ratio; the overhang is cut off by the parent. */
	private static final int VIDEO_LAYOUT_ZOOM = 3;

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	private Uri mUri;

	private android.media.MediaPlayer mMediaPlayer = null;

	private SurfaceHolder mSurfaceHolder = null;

	private int mCurrentState = STATE_IDLE;

	/** The state start() or pause() asked for while the player was not ready yet. */
	private int mTargetState = STATE_IDLE;

	private long mSeekWhenPrepared = 0;

	private int mVideoWidth = 0;

	private int mVideoHeight = 0;

	private int mVideoLayout = VIDEO_LAYOUT_SCALE;

	private float mAspectRatio = 0;

	private int mCurrentBufferPercentage = 0;

	private MediaControlInterface mMediaController;

	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	private MediaPlayer.OnErrorListener mOnErrorListener;

	private MediaPlayer.OnInfoListener mOnInfoListener;

	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

	public VideoView(Context context) {
		super(context);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	private void initVideoView() {

		getHolder().addCallback(mSHCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setVideoURI(Uri uri) {

		mUri = uri;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Android's MediaPlayer chooses its own buffering, so the requested size is not used.
	 */
	public void setBufferSize(int bufSize) {
		Log.d(TAG, "setBufferSize: " + bufSize + " left to the system player");
	}

	/**
	 * @param layout 0 origin, 1 scale, 2 stretch, 3 zoom
	 * @param aspectRatio width / height to show the video in, or 0 for the video's own ratio
	 */
	public void setVideoLayout(int layout, float aspectRatio) {

		mVideoLayout = layout;
		mAspectRatio = aspectRatio;
		requestLayout();
	}

	public void setMediaController(MediaControlInterface controller) {

		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		attachMediaController();
	}

	private void attachMediaController() {

		if (mMediaController != null) {
			mMediaController.setMediaPlayer(this);
			View anchorView = getParent() instanceof View ? (View) getParent() : this;
			mMediaController.setAnchorView(anchorView);
			mMediaController.setEnabled(isInPlaybackState());
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	private void openVideo() {

		if (mUri == null || mSurfaceHolder == null) {
			// Opened again once the surface exists.
			return;
		}
		release();
		try {
			mMediaPlayer = new android.media.MediaPlayer();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnInfoListener(mInfoListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mCurrentBufferPercentage = 0;
			mMediaPlayer.setDataSource(getContext(), mUri);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
			if (mMediaController != null) {
				mMediaController.setEnabled(false);
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to open content: " + mUri, e);
			mErrorListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unable to open content: " + mUri, e);
			mErrorListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * reset() first, as it is allowed in every player state, stop() is not.
	 */
	private void release() {

		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
		}
	}

	public void stopPlayback() {

		release();
		mTargetState = STATE_IDLE;
	}

	private boolean isInPlaybackState() {

		return mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
	}

	@Override
	public void start() {

		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {

		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	/**
	 * @return the length in milliseconds, or 0 while it is not known yet
	 */
	@Override
	public long getDuration() {

		if (isInPlaybackState()) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	@Override
	public long getCurrentPosition() {

		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * @return how far playback has got, in milliseconds, as handed on to the box to go on from
	 */
	public long getProgress() {
		return getCurrentPosition();
	}

	@Override
	public void seekTo(long msec) {

		if (isInPlaybackState()) {
			mMediaPlayer.seekTo((int) msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	@Override
	public int getBufferPercentage() {

		if (mMediaPlayer != null) {
			return mCurrentBufferPercentage;
		}
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState()
				&& mMediaController != null) {
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			} else {
				mMediaController.show();
			}
		}
		return false;
	}

	/**
	 * Sizes the view for the current layout mode out of the room the parent offers and the video's
	 * size; before the size is known the view takes the room offered.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

		if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {

			float videoRatio = mAspectRatio > 0.01f ? mAspectRatio
					: (float) mVideoWidth / mVideoHeight;
			float viewRatio = (float) width / height;

			switch (mVideoLayout) {
			case VIDEO_LAYOUT_STRETCH:
				break;
			case VIDEO_LAYOUT_ZOOM:
				if (viewRatio > videoRatio) {
					height = (int) (width / videoRatio);
				} else {
					width = (int) (height * videoRatio);
				}
				break;
			case VIDEO_LAYOUT_ORIGIN:
				if (mVideoWidth <= width && mVideoHeight <= height) {
					width = (int) (mVideoHeight * videoRatio);
					height = mVideoHeight;
					break;
				}
				// A video bigger than the view is scaled down.
			case VIDEO_LAYOUT_SCALE:
			default:
				if (viewRatio > videoRatio) {
					width = (int) (height * videoRatio);
				} else {
					height = (int) (width / videoRatio);
				}
				break;
			}
		}
		setMeasuredDimension(width, height);
	}

	private android.media.MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new android.media.MediaPlayer.OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {

			mVideoWidth = width;
			mVideoHeight = height;
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				requestLayout();
			}
		}
	};

	private android.media.MediaPlayer.OnPreparedListener mPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(android.media.MediaPlayer mp) {

			mCurrentState = STATE_PREPARED;
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				requestLayout();
			}
			if (mMediaController != null) {
				mMediaController.setEnabled(true);
			}
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
			}
			if (mTargetState == STATE_PLAYING) {
				start();
				if (mMediaController != null) {
					mMediaController.show();
				}
			}
		}
	};

	private android.media.MediaPlayer.OnCompletionListener mCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(android.media.MediaPlayer mp) {

			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(null);
			}
		}
	};

	private android.media.MediaPlayer.OnErrorListener mErrorListener = new android.media.MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(android.media.MediaPlayer mp, int what, int extra) {

			Log.d(TAG, "Error: " + what + "," + extra);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(null, what, extra);
			}
			// Handled here either way, so Android does not go on to report a completion.
			return true;
		}
	};

	private android.media.MediaPlayer.OnInfoListener mInfoListener = new android.media.MediaPlayer.OnInfoListener() {

		@Override
		public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {

			if (mOnInfoListener != null) {
				return mOnInfoListener.onInfo(null, what, extra);
			}
			return false;
		}
	};

	private android.media.MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {

			mCurrentBufferPercentage = percent;
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
			}
		}
	};

	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			mSurfaceHolder = holder;
			openVideo();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			// The player cannot draw without its surface; it is opened again from the start
			// when a new surface comes.
			mSurfaceHolder = null;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			release();
		}
	};
}
