package com.fenvofen.sm.video;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fenvofen.sm.R;

import io.vov.vitamio.utils.StringUtils;

/**
 * Controller of the portrait player (layout small_video_media_controller): play/pause, a seek bar,
 * the played and total time, and the full screen button, which the activity wires in onInit. It
 * lies over the bottom of the anchor view in a PopupWindow and hides itself after the timeout.
 */
public class SmallScreenMediaControl implements MediaControlInterface {

	private static final int DEFAULT_TIMEOUT = 3000;

	/** The seek bar runs from 0 to this, whatever the length of the video. */
	private static final int SEEK_MAX = 1000;

	protected Context mContext;

	private MediaPlayerControl mPlayer;

	private View mAnchor;

	private View mRoot;

	private PopupWindow mWindow;

	protected View mPlayBtn;

	protected ImageView mPlayImage;

	protected SeekBar mProgress;

	private TextView mCurrentTime;

	private TextView mEndTime;

	private boolean mShowing = false;

	private boolean mDragging = false;

	private OnShownListener mShownListener;

	private OnHiddenListener mHiddenListener;

	private OnInitListener mInitListener;

	private Handler mHandler = new Handler();

	public SmallScreenMediaControl(Context context) {
		mContext = context;
	}

	/**
	 * Builds the controller's view anew and hands it to the OnInitListener.
	 */
	@Override
	public void setAnchorView(View view) {

		hide();
		mAnchor = view;
		mRoot = inflateViews();

		mPlayBtn.setOnClickListener(mPauseListener);
		mProgress.setMax(SEEK_MAX);
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		mCurrentTime = (TextView) mRoot.findViewById(R.id.mediacontrollerTimeCurrent);
		mEndTime = (TextView) mRoot.findViewById(R.id.mediacontrollerTimeTotal);

		mWindow = new PopupWindow(mRoot);
		updatePausePlay();

		if (mInitListener != null) {
			mInitListener.onInit(mRoot);
		}
	}

	/**
	 * Inflates the layout and finds the play button, its image and the seek bar.
	 */
	protected View inflateViews() {
		View root = LayoutInflater.from(mContext).inflate(R.layout.small_video_media_controller, null);
		mPlayBtn = root.findViewById(R.id.smallMediaControllerPlayBtn);
		mPlayImage = (ImageView) root.findViewById(R.id.smallMediaControllerPlayImage);
		mProgress = (SeekBar) root.findViewById(R.id.smallMediaControllerSeekbar);
		return root;
	}

	@Override
	public void setOnHiddenListener(OnHiddenListener l) {
		mHiddenListener = l;
	}

	@Override
	public void setOnShownListener(OnShownListener l) {
		mShownListener = l;
	}

	@Override
	public void setOnInitListener(OnInitListener l) {
		mInitListener = l;
	}

	/**
	 * The small controller shows no title.
	 */
	@Override
	public void setFileName(String fileName) {
	}

	@Override
	public void setEnabled(boolean enabled) {

		if (mPlayBtn != null) {
			mPlayBtn.setEnabled(enabled);
		}
		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player) {

		mPlayer = player;
		updatePausePlay();
	}

	@Override
	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	@Override
	public void show(int timeout) {

		if (!mShowing && mAnchor != null && mAnchor.getWindowToken() != null) {

			// As wide as the anchor, its bottom on the anchor's bottom.
			int[] location = new int[2];
			mAnchor.getLocationOnScreen(location);
			mRoot.measure(MeasureSpec.makeMeasureSpec(mAnchor.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = mRoot.getMeasuredHeight();
			mWindow.setWidth(mAnchor.getWidth());
			mWindow.setHeight(height);
			mWindow.showAtLocation(mAnchor, Gravity.LEFT | Gravity.TOP, location[0],
					location[1] + mAnchor.getHeight() - height);
			mShowing = true;
			if (mShownListener != null) {
				mShownListener.onShown();
			}
		}

		if (mShowing) {
			updatePausePlay();
			mHandler.removeCallbacks(mShowProgress);
			mHandler.post(mShowProgress);
			mHandler.removeCallbacks(mFadeOut);
			if (timeout != 0) {
				mHandler.postDelayed(mFadeOut, timeout);
			}
		}
	}

	@Override
	public void hide() {

		if (mShowing) {
			mHandler.removeCallbacks(mShowProgress);
			mHandler.removeCallbacks(mFadeOut);
			mWindow.dismiss();
			mShowing = false;
			if (mHiddenListener != null) {
				mHiddenListener.onHidden();
			}
		}
	}

	@Override
	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * @return the player's position in milliseconds
	 */
	@Override
	public long getPorgress() {

		if (mPlayer == null) {
			return 0;
		}
		return mPlayer.getCurrentPosition();
	}

	@Override
	public void doPauseResume() {

		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		updatePausePlay();
	}

	private void updatePausePlay() {

		if (mPlayImage == null) {
			return;
		}
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayImage.setImageResource(R.drawable.airshow_button_pause);
		} else {
			mPlayImage.setImageResource(R.drawable.airshow_button_play);
		}
	}

	private void setProgress() {

		if (mPlayer == null || mDragging) {
			return;
		}
		long position = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		if (duration > 0) {
			mProgress.setProgress((int) (SEEK_MAX * position / duration));
		}
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_MAX / 100);
		mEndTime.setText(StringUtils.generateTime(duration));
		mCurrentTime.setText(StringUtils.generateTime(position));
	}

	/** Refreshes the bar and the times once a second while shown. */
	private Runnable mShowProgress = new Runnable() {

		@Override
		public void run() {

			setProgress();
			if (mShowing && !mDragging) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private Runnable mFadeOut = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};

	private OnClickListener mPauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			doPauseResume();
			show(DEFAULT_TIMEOUT);
		}
	};

	/**
	 * While dragging, the controller stays and only the time follows the thumb; the seek is done
	 * when the thumb is let go.
	 */
	private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar bar) {

			show(0);
			mDragging = true;
			mHandler.removeCallbacks(mShowProgress);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

			if (!fromUser || mPlayer == null) {
				return;
			}
			long newPosition = mPlayer.getDuration() * progress / SEEK_MAX;
			mCurrentTime.setText(StringUtils.generateTime(newPosition));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {

			if (mPlayer != null) {
				mPlayer.seekTo(mPlayer.getDuration() * bar.getProgress() / SEEK_MAX);
			}
			mDragging = false;
			show(DEFAULT_TIMEOUT);
		}
	};
}
