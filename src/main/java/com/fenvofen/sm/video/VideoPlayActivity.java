/*
 * Plays one video or a list of videos in a VideoView, with a portrait layout that uses a small
 * controller and a landscape full-screen layout that uses a second controller. onCreate runs
 * setUpViews, which calls getData to work out mPath, mTitle, nowMap and the list position from the
 * launching intent, and then starts playback with playVideoInSmallScreen. Completion, the prev and
 * next buttons and the clipboard dialog each update mIndex, nowMap, mPath and mTitle first, then
 * call playVideoInSmallScreen, which reads those fields. airShow passes the list, the index and
 * the playback position to VideoControlActivity when a remote controller exists; it is reached
 * from the buttons, the error dialog and the sensor listener.
 */
package com.fenvofen.sm.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.FileUtil;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.util.SensorUtil.SparkSensorListener;
import com.fenvofen.sm.video.MediaControlInterface.OnHiddenListener;
import com.fenvofen.sm.video.MediaControlInterface.OnInitListener;
import com.fenvofen.sm.video.MediaControlInterface.OnShownListener;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.fenvofen.sm.view.SparkMobileActionBar.OnActionBarClickListener;
import com.fenvofen.sm.view.VerticalSeekBar;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoPlayActivity extends Activity implements
		OnActionBarClickListener {
	private static final String TAG = "videoplay";

	private View videoPlayParentLayout = null;

	private View videoBottomParentLayout = null;

	private View videoShowBtn = null;

	private SparkMobileActionBar videoActionBar;

	/**
	 * Map of the list entry now playing, or null when the path came from another source;
	 * setVideoBaseInfo reads it to fill the info panel.
	 */
	HashMap<String, Object> nowMap = null;

	private String mPath = "";// 当前路径

	private String mTitle = "";// 当前标题

	private VideoView mVideoView;

	private MediaControlInterface mSmallMediaController;

	private View mSmallScreenChangeBtn;

	private MediaControlInterface mFullMediaController;

	private ProgressBar videoPlayerProgressBar;

	private View mFullScreenChangeBtn;

	private View mAirshow;

	private View mPlayNext;

	private View mPlayPrev;

	private TextView videoInfoSize = null;

	private TextView videoInfoType = null;

	private TextView videoInfoLanguage = null;

	private TextView videoInfoReleaseDate = null;

	private TextView videoInfoCountry = null;

	private TextView videoInfoDirectors = null;

	private TextView videoInfoActors = null;

	/**
	 * True while the portrait layout with the small controller is shown; only
	 * changeScreenForVideoPlay flips it.
	 */
	private boolean isInSmallScreen = true;

	/**
	 * Display size captured once in setUpViews, before any orientation change;
	 * changeScreenForVideoPlay swaps the two values to size the landscape view.
	 */
	private int windowWidth = 0;

	private int windowHeight = 0;

	/**
	 * Position of nowMap in currentVideoList, or -1 when there is no list; airShow turns -1 into 0
	 * before passing it on.
	 */
	private int mIndex = -1;

	/**
	 * Entries keyed by videoPath, videoName and the info keys, taken from the intent or built by
	 * airShow; while it is null, prev, next and auto-advance do nothing.
	 */
	private List<HashMap<String, Object>> currentVideoList = null;

	private View videoPlayInfoParentLayout = null;

	/**
	 * Portrait heights recorded in onWindowFocusChanged; changeScreenForVideoPlay uses them to
	 * restore the layout when leaving full screen.
	 */
	private int videoPlayParentHeight = 0;

	private int videoBottomParentHeight = 0;

	private int videoPlayInfoParentHeight = 0;

	private TextView videoCopyUrl = null;

	private Context mContext;

	private ClipboardManager cmb = null;

	private Dialog menuDialog;

	private SensorUtil mSensorUtil = null;

	private float density;

	/**
	 * Offers to close the activity or to send the video to the remote device instead, and returns
	 * true to report the error as handled.
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			Log.d(TAG, "OnErrorListener: " + what + extra);

			CustomAlertDialog.Builder customBuilder = new CustomAlertDialog(
					mContext).getInstance();
			customBuilder
					.setTitle(R.string.video_cannot_play)
					.setIcon(R.drawable.common_dialog_icon_info)
					.setMessage(R.string.video_cannot_play_msg)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							})
					.setPositiveButton(R.string.airshow,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									airShow();
								}
							});
			Dialog dialog = customBuilder.create();
			dialog.show();
			return true;
		}
	};

	/**
	 * Wires the full-screen controller's buttons once its view exists; all of them share
	 * mClickEventListener.
	 */
	private OnInitListener mOnInitListener = new OnInitListener() {

		@Override
		public void onInit(View v) {

			mFullScreenChangeBtn = v
					.findViewById(R.id.mediaControllerChangeBtn);
			mFullScreenChangeBtn.setOnClickListener(mClickEventListener);
			mAirshow = v.findViewById(R.id.mediacontrollerAirshow);
			mAirshow.setOnClickListener(mClickEventListener);
			mPlayNext = v.findViewById(R.id.mediacontrollerPlayNext);
			mPlayNext.setOnClickListener(mClickEventListener);
			mPlayPrev = v.findViewById(R.id.mediacontrollerPlayPrev);
			mPlayPrev.setOnClickListener(mClickEventListener);
		}
	};

	private OnInitListener mOnSmallScreenInitListener = new OnInitListener() {

		@Override
		public void onInit(View v) {

			mSmallScreenChangeBtn = v
					.findViewById(R.id.smallMediaControllerChangeBtn);
			mSmallScreenChangeBtn.setOnClickListener(mClickEventListener);
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};

	/**
	 * The volume bar follows the visibility of whichever controller reports being shown or hidden,
	 * since both controllers register this listener and mOnHiddenListener.
	 */
	private OnShownListener mOnShownListener = new OnShownListener() {

		@Override
		public void onShown() {

			mVideoVolumeLayout.setVisibility(View.VISIBLE);
		}
	};

	private OnHiddenListener mOnHiddenListener = new OnHiddenListener() {

		@Override
		public void onHidden() {

			mVideoVolumeLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Moves to the next list entry, or closes the activity after the last one; with no list
	 * nothing happens and the finished video stays loaded.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

			if (currentVideoList != null) {
				int nextIndex = mIndex + 1;
				if (nextIndex < currentVideoList.size()) {
					mIndex = nextIndex;
					nowMap = currentVideoList.get(nextIndex);
					mPath = (String) nowMap.get("videoPath");
					mTitle = (String) nowMap.get("videoName");
					playVideoInSmallScreen();
				} else {
					finish();
				}
			}
		}
	};

	private OnClickListener mClickEventListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.videoPlayerBackBtn:
				finish();
				break;
			case R.id.mediacontrollerPlayPrev:

				if (currentVideoList != null) {

					// Previous stops at the first entry: at index 0 the same entry is restarted
					// rather than wrapping.
					int nextIndex = mIndex;
					if (nextIndex > 0) {
						nextIndex -= 1;
					}
					mIndex = nextIndex;
					nowMap = currentVideoList.get(nextIndex);
					mPath = (String) nowMap.get("videoPath");
					mTitle = (String) nowMap.get("videoName");
					playVideoInSmallScreen();
				}
				break;
			case R.id.mediacontrollerPlayNext:

				if (currentVideoList != null) {
					int nextIndex = mIndex;
					// Next wraps around, so with 5 entries index 4 goes back to 0.
					if (nextIndex < currentVideoList.size() - 1) {
						nextIndex += 1;
					} else {
						nextIndex = 0;
					}
					mIndex = nextIndex;
					nowMap = currentVideoList.get(nextIndex);
					mPath = (String) nowMap.get("videoPath");
					mTitle = (String) nowMap.get("videoName");
					playVideoInSmallScreen();
				}
				break;
			case R.id.mediacontrollerAirshow:
				airShow();
				break;
			case R.id.mediaControllerChangeBtn:
				Log.d(TAG, "mediacontrollerChangeScreen");
				changeScreenForVideoPlay();
				break;
			case R.id.smallMediaControllerChangeBtn:
				Log.d(TAG, "mediacontrollerChangeScreen");
				changeScreenForVideoPlay();
				break;
			}
		}
	};

	private VerticalSeekBar mVideoVolumeSeekBar;

	private View mVideoVolumeLayout;

	/**
	 * Maximum STREAM_MUSIC level, set in getData; the seek bar's 0 to 100 progress is scaled
	 * against it in both directions.
	 */
	private int mMobileMaxVolume;

	private AudioManager mAudioManager;
	
	/**
	 * Remote-control link; when it is null, airShow only shows a toast.
	 */
	private SparkController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play_main);
		setUpViews();

		/* 播放视频时暂停音频 */
		Intent intent = new Intent();
		Bundle bun = new Bundle();
		intent.putExtras(bun);
		intent.setAction("fenvofen.intent.action.MUSIC_PAUSE");
		sendBroadcast(intent);
	}

	@SuppressWarnings("deprecation")
	private void setUpViews() {
		
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		videoActionBar = (SparkMobileActionBar) findViewById(R.id.videoActionBar);
		videoPlayInfoParentLayout = findViewById(R.id.videoPlayInfoParentLayout);
		videoShowBtn = findViewById(R.id.videoShowBtn);
		mVideoVolumeLayout = findViewById(R.id.videoVolumeLayout);
		mVideoVolumeSeekBar = (VerticalSeekBar) mVideoVolumeLayout.findViewById(R.id.videoVolumeSeekBar);
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// The metrics are read in the current (portrait) orientation and kept for the later swap
		// into landscape.
		density = dm.density;
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();

		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVideoView.setOnErrorListener(mOnErrorListener);
		mVideoView.setOnCompletionListener(mOnCompletionListener);
		mVideoView.setOnBufferingUpdateListener(mBufferingUpdateListener);

		mSmallMediaController = new SmallScreenMediaControl(this);
		mSmallMediaController.setOnShownListener(mOnShownListener);
		mSmallMediaController.setOnHiddenListener(mOnHiddenListener);
		mSmallMediaController.setOnInitListener(mOnSmallScreenInitListener);
		mFullMediaController = new FullScreenMediaControl(this);
		mFullMediaController.setOnShownListener(mOnShownListener);
		mFullMediaController.setOnHiddenListener(mOnHiddenListener);
		mFullMediaController.setOnInitListener(mOnInitListener);
		// The small controller is attached first because the activity always starts in the
		// portrait layout.
		mVideoView.setMediaController(mSmallMediaController);

		videoBottomParentLayout = findViewById(R.id.videoBottomParentLayout);

		videoPlayParentLayout = findViewById(R.id.videoPlayParentLayout);

		// finish() does not return here, so setup stops explicitly.
		if (!LibsChecker.checkVitamioLibs(this)) {
			finish();
			return;
		}

		videoInfoSize = (TextView) findViewById(R.id.videoInfoSize);
		videoInfoType = (TextView) findViewById(R.id.videoInfoType);
		videoInfoLanguage = (TextView) findViewById(R.id.videoInfoLanguage);

		videoInfoReleaseDate = (TextView) findViewById(R.id.videoInfoReleaseDate);
		videoInfoCountry = (TextView) findViewById(R.id.videoInfoCountry);
		videoInfoDirectors = (TextView) findViewById(R.id.videoInfoDirectors);
		videoInfoActors = (TextView) findViewById(R.id.videoInfoActors);

		videoShowBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				airShow();
			}

		});
		videoPlayerProgressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBar);
		videoPlayerProgressBar.setVisibility(View.VISIBLE);

		// Starts the one-second poll that hides the loading spinner once playback has begun.
		handler.postDelayed(runnable, 1000);
		
		// getData must run before the volume code below, because it sets mAudioManager and
		// mMobileMaxVolume.
		getData();
		videoActionBar.setViewResource(mTitle, 0);
		playVideoInSmallScreen();
		double currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Turns the current level into a percentage, e.g. level 7 of 15 gives 7 / 15 * 100 =
		// 46.67, stored as 46.
		mVideoVolumeSeekBar.setProgress((int) Math.abs(currentVolume
				/ mMobileMaxVolume * 100.0));
		mVideoVolumeSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

		// Non-empty clipboard text prepares a dialog showing that text; the dialog is only shown
		// later, from onMenuOpened.
		cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		CharSequence text = cmb.getText();
		if (text != null && !text.equals("")) {
			CustomAlertDialog.Builder editBuilder = new CustomAlertDialog(this)
					.getInstance();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(
					R.layout.videoplayer_txt_dialog, null);

			videoCopyUrl = (TextView) layout.findViewById(R.id.videoCopyUrl);
			videoCopyUrl.setText(text);
			editBuilder.setContentView(layout);
			editBuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();
							String strNew = "" + videoCopyUrl.getText();
							if (!videoCopyUrl.getText().toString().equals("")) {
								// On confirm, the edited text becomes the path and its last
								// segment becomes the title; nowMap is cleared so the info fields
								// blank, and the list is dropped so prev, next and auto-advance
								// stop.
								mPath = strNew;
								mTitle = mPath.substring(mPath
										.lastIndexOf("/") + 1);

								nowMap = null;
								playVideoInSmallScreen();
								currentVideoList = null;
								mIndex = -1;
							}
						}
					});
			menuDialog = editBuilder.create();
			menuDialog.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// The menu key closes the dialog; returning false leaves the key event
					// unconsumed.
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						dialog.dismiss();
					}
					return false;
				}
			});
		}
		// Sensor events reach mSparkSensorListener only once onResume registers the service.
		mSensorUtil = new SensorUtil(this, mSparkSensorListener);
	}

	/**
	 * Picks what to play, in this priority order: the list entry at the intent's "index" (default
	 * 0), then the intent's data URI, then for SEND or SENDTO the EXTRA_STREAM URI, a subject
	 * containing "http", or the first http word of the text. A content URI that did not come from
	 * a list is then resolved to a file path through the MediaStore DATA column.
	 */
	private void getData() {

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMobileMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		Intent intent = getIntent();
		currentVideoList = (List<HashMap<String, Object>>) intent
				.getSerializableExtra("videoList");
		if (currentVideoList != null) {
			mIndex = intent.getIntExtra("index", 0);
			nowMap = currentVideoList.get(mIndex);
			mPath = (String) nowMap.get("videoPath");
			mTitle = (String) nowMap.get("videoName");
		}

		if (TextUtils.isEmpty(mPath)) {

			if (intent.getData() != null) {
				mPath = intent.getData().toString();
			}
		}

		if (TextUtils.isEmpty(mPath)
				&& (intent.getAction().equals(Intent.ACTION_SEND) || intent
						.getAction().equals(Intent.ACTION_SENDTO))) {

			String text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
			String subject = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
			String stream = null;
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey(Intent.EXTRA_STREAM)) {
				stream = ((Uri) bundle.getParcelable(Intent.EXTRA_STREAM)).toString();
			}

			Log.d(TAG, "text: " + text + "subject: " + subject + "stream: "
					+ stream);

			if (!TextUtils.isEmpty(stream)) {
				mPath = stream;
			} else {
				if (subject != null && subject.contains("http")) {
					mPath = subject;
				} else if (text != null && text.contains("http")) {
					int from = text.indexOf("http");
					text = text.substring(from);
					int to = text.indexOf(" ");

					mPath = to < 0 ? text : text.substring(0, to);
				}
			}
			mTitle = mPath.substring(mPath.lastIndexOf("/") + 1);
		}

		if (mPath != null && currentVideoList == null) {

			// If the query throws, the activity closes; if the cursor is empty, mPath stays the
			// content URI and the title is unchanged.
			if (mPath.startsWith("content")) {
				try {
					Uri playUri = Uri.parse(mPath);
					if (playUri != null) {
						Cursor cursor = getContentResolver().query(playUri,
								null, null, null, null);
						try {
							if (cursor != null && cursor.moveToFirst()) {
								int column_index = cursor
										.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
								mPath = cursor.getString(column_index);
								mTitle = mPath.substring(mPath.lastIndexOf("/") + 1);
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				} catch (Exception e) {
					finish();
				}
			}
		}

		Log.d(TAG, "mPath: " + mPath);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Heights are recorded only in small-screen mode, so the full-screen sizes never overwrite
		// the values used to restore portrait.
		if (hasFocus && isInSmallScreen) {

			videoBottomParentHeight = videoBottomParentLayout.getHeight();
			videoPlayParentHeight = videoPlayParentLayout.getHeight();
			videoPlayInfoParentHeight = videoPlayInfoParentLayout.getHeight();
		}
	}

	/**
	 * Without a controller it only shows a toast. Otherwise it opens VideoControlActivity with the
	 * current position as videoSeek, the list position as videoNumber and the list as
	 * videoPlayList.
	 */
	public void airShow() {
		
		if(mController == null) {
			Toast.makeText(mContext, mContext.getString(R.string.video_toast_connect), Toast.LENGTH_SHORT).show();
		} else {
			
			if (currentVideoList == null) {
				currentVideoList = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> videoMap = new HashMap<String, Object>();
				videoMap.put("videoPath", mPath.replace("file://", ""));
				videoMap.put("videoName", mTitle);
				videoMap.put("videoSelected", false);
				videoMap.put("videoTime",
						StringUtils.generateTime(mVideoView.getDuration()));
				videoMap.put("videoType", "");
				videoMap.put("videoSize", "");
				currentVideoList.add(videoMap);
			}

			Intent intent = new Intent();
			if (mIndex == -1) {
				mIndex = 0;
			}
			intent.putExtra("videoSeek", mVideoView.getProgress());
			intent.putExtra("videoNumber", mIndex);
			intent.putExtra("videoPlayList",
					(Serializable) currentVideoList);
			intent.setClass(mContext, VideoControlActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Restarts playback of mPath in whichever screen mode is current; it does not switch layouts.
	 * It returns at once for a null or empty path. The view stays hidden while the old stream
	 * stops and the new URI starts, and is shown again at the end.
	 */
	private void playVideoInSmallScreen() {

		if (mPath == null || mPath.equals(""))
			return;

		mVideoView.setVisibility(View.GONE);
		mVideoView.stopPlayback();

		mVideoView.setVideoURI(Uri.parse(mPath));
		mVideoView.start();
		mVideoView.requestFocus();

		if (mTitle != null) {
			videoActionBar.setViewResource(mTitle, 0);

			if (mTitle != null) {

				// The full controller gets the title even in small mode, so it is already labelled
				// when full screen is entered.
				mFullMediaController.setFileName(mTitle);
			}
		}
		// nowMap is only set for list entries, so a path from other sources blanks the info fields.
		setVideoBaseInfo(nowMap);
		mVideoView.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles between the portrait small layout and the landscape full layout. Entering full
	 * screen hides the action bar and info panel and swaps the saved portrait size, so 720 by 1280
	 * becomes 1280 wide and 720 high. Leaving full screen restores the recorded heights and sets
	 * the action bar to a tenth of windowHeight, e.g. 128 for 1280.
	 */
	private void changeScreenForVideoPlay() {

		LinearLayout.LayoutParams videoPlayLayoutParems = (LinearLayout.LayoutParams) videoPlayParentLayout
				.getLayoutParams();

		LinearLayout.LayoutParams videoBottomParenLayoutParems = (LinearLayout.LayoutParams) videoBottomParentLayout
				.getLayoutParams();

		if (isInSmallScreen) {

			videoActionBar.setVisibility(View.GONE);
			videoPlayInfoParentLayout.setVisibility(View.GONE);
			videoPlayLayoutParems.height = windowWidth;
			videoPlayLayoutParems.width = windowHeight;
			videoPlayLayoutParems.gravity = Gravity.CENTER;
			videoBottomParenLayoutParems.height = LayoutParams.FILL_PARENT;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			videoActionBar.setVisibility(View.VISIBLE);

			videoPlayInfoParentLayout.setVisibility(View.VISIBLE);
			videoPlayLayoutParems.height = videoPlayParentHeight;
			videoPlayLayoutParems.width = LayoutParams.FILL_PARENT;

			videoBottomParenLayoutParems.height = videoBottomParentHeight;

			LinearLayout.LayoutParams videoActionBarParems = (LinearLayout.LayoutParams) videoActionBar
					.getLayoutParams();
			videoActionBarParems.height = (int) (windowHeight / 10.0f);
			videoActionBar
					.setLayoutParams(videoActionBarParems);

			LinearLayout.LayoutParams videoPlayInfoParentLayoutParams = (LinearLayout.LayoutParams) videoPlayInfoParentLayout
					.getLayoutParams();
			videoPlayInfoParentLayoutParams.height = videoPlayInfoParentHeight;
			videoPlayInfoParentLayout
					.setLayoutParams(videoPlayInfoParentLayoutParams);
		}

		videoPlayParentLayout.setLayoutParams(videoPlayLayoutParems);
		videoBottomParentLayout.setLayoutParams(videoBottomParenLayoutParems);

		// The flag flips only after the layout change, so the controller choice below uses the new
		// mode.
		if (isInSmallScreen) {
			isInSmallScreen = false;
		} else {
			isInSmallScreen = true;
		}

		if (isInSmallScreen) {

			mVideoView.setMediaController(mSmallMediaController);
		} else {

			mVideoView.setMediaController(mFullMediaController);
			if (mTitle != null) {

				mFullMediaController.setFileName(mTitle);
			}
		}
		// The video view is reset to fill its CenterLayout parent in both modes, so it is measured
		// again for the new size.
		mVideoView.setLayoutParams(new CenterLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
		mVideoView.requestLayout();
	}

	@Override
	public void onActionBarBackViewClick() {

		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	/**
	 * Fills the info panel from a list entry. The type line joins videoReslution and videoType
	 * with a space, the directors view shows videoAlbum, and the country is always blank. A null
	 * map clears every field.
	 */
	private void setVideoBaseInfo(HashMap<String, Object> nowMap) {

		if (nowMap != null) {

			String mLanguage = "", mSize = "",

			mType = "", mArtist = "", mCountry = "", mReleaseDate = "";

			mLanguage = (String) nowMap.get("videoLanguage");
			// videoSize is parsed as a long; anything else leaves the size blank.
			mSize = String.valueOf(nowMap.get("videoSize"));

			mType = (String) nowMap.get("videoReslution") + " "
					+ (String) nowMap.get("videoType");
			mArtist = (String) nowMap.get("videoArtist");

			mCountry = "";

			mReleaseDate = (String) nowMap.get("videoReleaseDate");

			String mAblum = (String) nowMap.get("videoAlbum");

			try {
				videoInfoSize.setText(FileUtil.formetFileSize(Long.parseLong(mSize)));
			} catch (NumberFormatException e) {
				videoInfoSize.setText("");
			}

			videoInfoType.setText(mType);

			videoInfoLanguage.setText(mLanguage);

			videoInfoReleaseDate.setText(mReleaseDate);

			videoInfoCountry.setText(mCountry);

			videoInfoDirectors.setText(mAblum);

			videoInfoActors.setText(mArtist);

		} else {
			videoInfoSize.setText("");
			videoInfoType.setText("");
			videoInfoLanguage.setText("");
			videoInfoReleaseDate.setText("");
			videoInfoCountry.setText("");
			videoInfoDirectors.setText("");
			videoInfoActors.setText("");
		}
	}

	Handler handler = new Handler();
	/**
	 * Checks once a second whether the video is playing; once it is, the spinner is hidden and the
	 * runnable stops posting itself.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {

			if(mVideoView.isPlaying()) {

				Log.e(TAG, "stop loading....");
				videoPlayerProgressBar.setAlpha(0.0f);
				videoPlayerProgressBar.setVisibility(View.GONE);
				
				handler.removeCallbacks(runnable);
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * onAirShow sends the video to the remote screen and returns true; onMobileShow does nothing
	 * and returns false.
	 */
	private SparkSensorListener mSparkSensorListener = new SparkSensorListener() {

		@Override
		public boolean onMobileShow() {

			return false;
		}

		@Override
		public boolean onAirShow() {

			airShow();
			return true;
		}
	};

	private OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Maps progress back to a level, e.g. 46 with a maximum of 15 gives rint(6.9) = 7. It
			// keeps the active controller shown for three seconds, and with it the volume bar.
			double percentage = progress / 100.0;
			int volumeToShow = (int) Math.rint(mMobileMaxVolume * percentage);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToShow,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			if (isInSmallScreen) {

				mSmallMediaController.show(3000);
			} else {

				mFullMediaController.show(3000);
			}
		}
	};
	
	/**
	 * A single placeholder item lets the options menu exist, so the menu key reaches onMenuOpened.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the clipboard dialog if one was prepared, and returns false so the options menu itself
	 * never opens.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menuDialog != null) {
			menuDialog.show();
		}

		return false;
	}

	@Override
	protected void onPause() {

		// The sensor is registered only while the activity is in the foreground: onResume
		// registers it and onPause unregisters it.
		mSensorUtil.unregisterSensorService();
		super.onPause();
	}

	@Override
	protected void onResume() {

		mSensorUtil.registerSensorService();
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Stops playback and cancels any pending spinner poll, so the runnable does not run after
		// the activity is destroyed.
		mVideoView.stopPlayback();
		handler.removeCallbacks(runnable);

		super.onDestroy();
	}

}
