/*
 * Plays a live TV stream from the set-top box behind SparkController and overlays a channel grid,
 * a volume bar and a sliding channel-info panel on it. onCreate registers five callbacks on the
 * controller, and setupViews asks the box to switch to the intent's channel and requests the first
 * page of channels. Status replies reach mPlayVideoHander through getTvStatusCallback; that
 * handler starts playback, shows prompts or errors, marks the selected grid row and asks for
 * channel info. The static channelList, EpgMainActivity.param and the adapter are shared by the
 * list callbacks, the scroll pager and the item click handler. mDismissHandler hides the overlays
 * after a delay and relabels dialog buttons during a countdown, and onDestroy undoes the
 * registrations and restores param's paging values.
 */
package com.fenvofen.sm.tv;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback.GetTvSignalStatusCallback;
import com.fenvofen.sm.callback.MultiMediaStatusCallback.GetTvStatusCallback;
import com.fenvofen.sm.callback.OtherCallback.GetChannelInfoCallback;
import com.fenvofen.sm.callback.OtherCallback.GetEpgListByKeyWordCallback;
import com.fenvofen.sm.callback.OtherCallback.GetNowOrNextEpgCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.video.VideoView;
import com.fenvofen.sm.view.CustomAlertDialog;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so the video view, its parent layout and the info panel share one
 * handler that first feeds the gesture detector and then times the press and reschedules the
 * auto-hide.
 */
public class TvPlayerActivity extends Activity implements OnTouchListener {

	private static final String TAG = "VideoPlayer";
	private SparkController mController;
	private VideoView mVideoView;
	private GestureDetector mGestureDetector;
	private GridView mGridView;
	private ViewGroup mVideoVolumeLayout;
	private LinearLayout mVideoInfoLayout;
	private LinearLayout mVideoChannelListLayout;
	private RelativeLayout mVideoParentLayout;
	private ImageView mVideoPauseImage;
	private ImageButton mVdeoPlayerBackBtn;
	private TextView mVideoQText;
	private TextView mVideoIText;
	private ProgressBar mVideoQProgressBar;
	private ProgressBar mVideoIProgressBar;
	private ImageButton mVideoPlayerInfoBtn;
	private ImageButton mVideoPlayerPauseBtn;
	private SeekBar mVideoVomuteSeekBar ;
	private ProgressBar mVideoLoadingProgressBar;
	private ProgressBar mVideoListLoadingMoreProgressBar;
	private int windowWidth;
	/**
	 * MESSAGE_PLAY carries a status JSON string from the box into mPlayVideoHander. MESSAGE_SECOND
	 * is sent to mDismissHandler once per countdown tick; any other what value, such as the 0 used
	 * by the delayed sends, makes mDismissHandler hide the overlays.
	 */
	private static final int MESSAGE_PLAY = 1000;
	private static final int MESSAGE_SECOND = 2000;
	/**
	 * Number of the channel playing or last requested. It forms the stream URL and is compared
	 * with status replies and grid clicks so the current channel is not requested again.
	 */
	private int ProgramNo;
	private Timer tvPlayerTimer;
	private ImageView mVideoChannelLogoImage;
	private TextView mVideoChannelNameText;
	private TextView mVideoChannelGroupNameText;
	private TextView mVideoSatellieteText;
	private TextView mVideoTPText;
	private TextView mVideoEpgNameText;
	private TextView mVideoEpgTimeText;
	private TextView mVideoEpgInfoText;
	private ProgressBar mVideoEpgTimeProgressbar;
	private LoadImage loadImage;
	private JSONObject mChannelInfoJson;
	private Context mContext;
	/**
	 * Static rows shared with the grid code. Each map holds channelLogo, channelName,
	 * channelEncrypt, channelNo (kept as a String) and isSelected. Pages are appended in order,
	 * grid positions index straight into it, and onDestroy clears it.
	 */
	public static List<Map<String, Object>> channelList = new ArrayList<Map<String, Object>>();
	private LayoutInflater inflater;
	private GridViewAdapter adapter;
	private AudioManager audioManager;
	private int MobileMaxVolume;
	/**
	 * Layout mode handed to VideoView.setVideoLayout; double taps cycle it through 0, 1, 2, 3 and
	 * back to 0.
	 */
	private int mLayout = 0;
	/**
	 * Countdown for auto-closing prompts. It is decremented on the timer thread and reset to 5
	 * whenever a prompt closes.
	 */
	private int seconds = 5;
	/**
	 * downTime and touchTotalTime measure the last press in onTouch; onSingleTapConfirmed uses the
	 * duration to tell a quick tap (under 150 ms) from a longer one.
	 */
	private long downTime = 0;
	private long touchTotalTime = 0;
	/**
	 * isLoadingMore blocks a second page request while one is pending; isHasMoreChannel is cleared
	 * once an empty page arrives after the first.
	 */
	private boolean isLoadingMore = false;
	private boolean isHasMoreChannel = true;
	/**
	 * startIdx held by EpgMainActivity.param when this screen opened. It sizes the first request
	 * and is written back in onDestroy.
	 */
	private int startIdxCount;
	/**
	 * Index in channelList of the playing channel. The grid is positioned at selection - 1 when it
	 * is first filled and when the overlay is shown.
	 */
	private int selection;
	/**
	 * True while the open prompt contains "stop it". It picks which button shows the countdown and
	 * adds an extra key before the confirm key on OK.
	 */
	private boolean isStopRecording = false;
	/**
	 * Kept as a field because mDismissHandler relabels this builder's buttons on every countdown
	 * tick.
	 */
	private CustomAlertDialog.Builder customBuilder;
	
	// 处理相关状态及message
	Handler mPlayVideoHander = new Handler() {
		// Expects JSON with progNo, playFlag and msg; a missing key or malformed text throws
		// JSONException, which is caught, and nothing else in this message runs.
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MESSAGE_PLAY:
				try {
					JSONObject jsonObj = new JSONObject(msg.obj.toString());
					final int channelNo = Integer.parseInt(jsonObj.get("progNo").toString());
					int playFlag = Integer.parseInt(jsonObj.get("playFlag").toString());
					String msgText = jsonObj.getString("msg");
					// The branches key on playFlag alone. Flags 6 and 7 only show a fixed toast, 0
					// and 1 handle channel changes, 2 shows a prompt, and any other value is
					// treated as an error.
					if (playFlag == 6) {
						Toast.makeText(mContext, getString(R.string.tv_isrecord_not_play), Toast.LENGTH_LONG).show();
					} else if (playFlag == 7) {
						Toast.makeText(mContext, getString(R.string.tv_is_open_timeshift_not_play), Toast.LENGTH_LONG).show();
					} else if (playFlag == 0) { // 切台
						// For flag 0 the box reported a channel; it is set only when it differs
						// from ProgramNo, so a reply for the channel already chosen does not start
						// another switch.
						if (ProgramNo != channelNo) {
							mController.setChannel(channelNo, 1);
						}
					} else if (playFlag == 1) {// 播放
						// For flag 1 the stream is ready. ProgramNo is taken from the reply before
						// playVideo builds the URL from it, and the spinner stays up until the
						// player reports buffering done.
						ProgramNo = channelNo;
						mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
						mVideoPauseImage.setVisibility(View.GONE);
						playVideo();
					} else if (playFlag == 2) {
						// Flag 2 with "locked" in the text opens RemoteActivity with isLocked set.
						// Any other flag-2 text becomes a dialog, and flag 2 skips the row marking
						// below.
						if (msgText.contains("locked")) {
							Intent i = new Intent(mContext, RemoteActivity.class);
							i.putExtra("isLocked", true);
							startActivity(i);
						} else {
							// Each dialog gets its own Timer, which both buttons and the countdown
							// expiry cancel.
							final Timer timer = new Timer("tvPlayerTimer");
							customBuilder = new CustomAlertDialog(mContext).getInstance();
							customBuilder.setTitle(R.string.extra_share_message)
								.setMessage(msgText)
								.setPositiveButton(R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											// OK resets the countdown, stops the timer and posts
											// key 66, preceded by key 21 only for a stop-it
											// prompt. It then finishes the activity when the text
											// contains "start it" (case-insensitive) or requests
											// channelNo again when it contains "change channel"
											// (case-sensitive).
											public void onClick(DialogInterface dialog,	int which) {
												seconds = 5;
												timer.cancel();
												if (isStopRecording) {
													mController.postKey(21);
												}
												mController.postKey(66);
												dialog.dismiss();
												if(msgText.toLowerCase().contains("start it")) {
													finish();
												} else if (msgText.contains("change channel")) {
													mController.setChannel(channelNo, 1);
												}
											}
										})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									// Cancel resets the countdown, stops the timer and posts key 4
									// to the box.
									public void onClick(DialogInterface dialog,int which) {
										seconds = 5;
										dialog.dismiss();
										timer.cancel();
										mController.postKey(4);
									} });
							
							final CustomAlertDialog dialog = customBuilder.create();
							// Touching outside does not close the dialog; only the buttons or the
							// countdown below do.
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							// isStopRecording is set after show() but before the timer starts, so
							// the first countdown tick already labels the right button.
							if(msgText.toLowerCase().contains("stop it")) {
								isStopRecording = true;
							} else {
								isStopRecording = false;
							}
							// Only stop-it, "change", "record?" and start-it prompts close by
							// themselves; any other prompt waits for a button.
							if (isStopRecording || msgText.contains("change") || msgText.contains("record?") || msgText.toLowerCase().contains("start it")) {
								// Runs on the Timer's own thread, first at once and then every
								// second. Starting from 5, ticks leave 4, 3, 2 and 1 and each
								// posts MESSAGE_SECOND; the fifth tick, about four seconds after
								// show, reaches 0, resets the counter, dismisses and cancels.
								// Expiry posts no key; it only finishes or re-requests the channel
								// for the same texts as OK.
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										seconds -= 1;
										if (seconds == 0) {
											seconds = 5;
											dialog.dismiss();
											timer.cancel();
											if(msgText.toLowerCase().contains("start it")) {
												finish();
											} else if (msgText.contains("change channel")) {
												mController.setChannel(channelNo, 1);
											}
										} else {
											Message msg = Message.obtain();
											msg.what = MESSAGE_SECOND;
											mDismissHandler.sendMessage(msg);
										}
									}
								 }, 0, 1000);
							}
						}
					} else {// 错误提示
						// Any other flag is an error: flag 4 also stops playback, the spinner is
						// hidden in every case, and msg is toasted only when it is non-empty.
						if (playFlag == 4) {
							mVideoView.stopPlayback();
						}
						mVideoLoadingProgressBar.setVisibility(View.GONE);
						if (msgText.length() > 0) {
							Toast.makeText(mContext, msgText, Toast.LENGTH_LONG).show();
						}
					}

					// Every row is re-marked so that only rows whose channelNo equals progNo are
					// selected, and selection moves to the last match. With no match all rows are
					// cleared and selection keeps its old value. getChannelInfo then refreshes the
					// info panel through getChannelInfoCallback.
					if (playFlag != 2) {
						for (int i = 0; i < channelList.size(); i++) {
							Map<String, Object> thisMap = channelList.get(i);
							int thisNo = Integer.parseInt(thisMap.get("channelNo").toString());
							if (thisNo == channelNo) {
								thisMap.put("isSelected", true);
								selection = i;
							} else {
								thisMap.put("isSelected", false);
							}
						}
						// The adapter stays null until the first channel page arrives, so a status
						// reply before that only updates the maps.
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
						mController.getChannelInfo(channelNo); // 获取节目信息，若是切台或放看节目
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 自动消失Handler
	 */
	private Handler mDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			// On a tick the countdown goes on the OK button, or on Cancel for a stop-it prompt.
			// The value shown is whatever seconds holds when the main thread handles the message.
			if (msg.what == MESSAGE_SECOND) {
					if (!isStopRecording) {
						customBuilder.setPositiveButtonText(getString(R.string.btn_ok) + " -" + seconds + "s");
					} else {
						customBuilder.setNegativeButtonText(getString(R.string.btn_cancel) + " -" + seconds + "s");
					}
			} else {
				// The hide path clears the volume bar and channel list only; the info panel keeps
				// its position.
				mVideoVolumeLayout.setVisibility(View.GONE);
				mVideoChannelListLayout.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the Vitamio libraries are missing the activity finishes before the controller is
		// fetched, so onDestroy's null check on mController skips the stream and callback
		// teardown.
		if (!LibsChecker.checkVitamioLibs(TvPlayerActivity.this)) {
			finish();
			return;
		}
		//设置屏幕常亮，防息屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	            WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.tv_player); 
		mContext = this;
		// The callbacks are registered before setupViews because setupViews sends the first
		// channel and list requests, whose replies arrive through them.
		mController = SparkRemoteControlService.getController(mContext);
		mController.setCallbacks(getTvSignalStatusCallback);
		mController.setCallbacks(getChannelInfoCallback);
		mController.setCallbacks(getNowPlayEpgCallback);
		mController.setCallbacks(getTvStatusCallback);
		mController.setCallbacks(getEpgListByKeywordCallback);
		setupViews();
	}

	/**
	 * method desc：初始化页面控件和数据
	 */
	private void setupViews() {
		
		Intent intent = getIntent();
		// Defaults to channel 0 when the intent has no channelNo. Playback is not started here; it
		// starts when the box answers setChannel with a flag-1 status.
		ProgramNo = intent.getIntExtra("channelNo", 0);
		boolean isNotifi = intent.getBooleanExtra("isNotifi", false);

		// An isNotifi launch first asks the box to start sending TV status.
		if (isNotifi) {
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv","start query status", null));
		}

		mController.setChannel(ProgramNo, 1);
		
		mVideoParentLayout = (RelativeLayout) findViewById(R.id.videoParentLayout);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		// 300 * 1024 = 307200 bytes of buffer for the live stream.
		mVideoView.setBufferSize(300 * 1024);// 缓冲区大小300K
		mVideoView.setOnTouchListener(this);
		mVideoParentLayout.setOnTouchListener(this);
		mVideoView.setOnInfoListener(mOnInfoListener);// 缓冲监听
		mVideoView.setOnErrorListener(mOnErrorListener);// 目标资源监听
		mVideoView.setOnCompletionListener(mOnCompletionListener);// 播放完成监听

		mGestureDetector = new GestureDetector(this, new VideoViewGestureListener());
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mVideoChannelLogoImage = (ImageView) findViewById(R.id.videoChannelLogoImg);
		mVideoChannelNameText = (TextView) findViewById(R.id.videoChannelNameText);
		mVideoChannelGroupNameText = (TextView) findViewById(R.id.videoGroupNameText);
		mVideoSatellieteText = (TextView) findViewById(R.id.videoSatelliteText);
		mVideoTPText = (TextView) findViewById(R.id.videoTPText);
		mVideoEpgNameText = (TextView) findViewById(R.id.videoEpgNameText);
		mVideoEpgTimeText = (TextView) findViewById(R.id.videoEpgTimeText);
		mVideoEpgInfoText = (TextView) findViewById(R.id.videoEpgInfoText);
		mVideoEpgTimeProgressbar = (ProgressBar) findViewById(R.id.videoTimeProgress);

		mVideoLoadingProgressBar = (ProgressBar) findViewById(R.id.videoLoadingProgressBar);
		mVideoListLoadingMoreProgressBar = (ProgressBar) findViewById(R.id.videoChannelListProgressBar);
		mVdeoPlayerBackBtn = (ImageButton) findViewById(R.id.videoPlayerBackBtn);
		mVideoPlayerInfoBtn = (ImageButton) findViewById(R.id.videoPlayerInfoBtn);
		mVideoPlayerPauseBtn = (ImageButton) findViewById(R.id.videoPlayerPauseBtn);
		ImageButton mVideoPlayerOtherBtn = (ImageButton) findViewById(R.id.videoPlayerOtherBtn);
		mVideoPlayerOtherBtn.setOnClickListener(mClickEventListener);
		mVideoQProgressBar = (ProgressBar) findViewById(R.id.videoQProgress);
		mVideoIProgressBar = (ProgressBar) findViewById(R.id.videoIProgress);
		mVideoQText = (TextView) findViewById(R.id.videoQText);
		mVideoIText = (TextView) findViewById(R.id.videoIText);
		mVideoPlayerPauseBtn.setOnClickListener(mClickEventListener);
		mVdeoPlayerBackBtn.setOnClickListener(mClickEventListener);
		mVideoPlayerInfoBtn.setOnClickListener(mClickEventListener);
		mVideoPauseImage = (ImageView) findViewById(R.id.videoPauseImage);
		mVideoPauseImage.setOnClickListener(mClickEventListener);
		mVideoVolumeLayout = (ViewGroup) findViewById(R.id.videoVolumeLayout);
		mVideoInfoLayout = (LinearLayout) findViewById(R.id.videoInfoLayout);
		mVideoChannelListLayout = (LinearLayout) findViewById(R.id.videoChannelListLayout);

		mGridView = (GridView) findViewById(R.id.videoChannelGridView);
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		// The info panel starts at x = windowWidth, just past the right edge. The info button
		// slides it to windowWidth minus its width, and a single tap slides it back only when it
		// sits exactly at that position.
		windowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mVideoInfoLayout.setX(windowWidth);
		MobileMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mVideoVomuteSeekBar = (SeekBar) findViewById(R.id.videoVomuteSeekBar);
		mVideoVomuteSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		// Maps the music-stream volume to the 0-100 bar, e.g. 9 of a maximum 15 gives 0.6 and
		// progress 60. The listener is already attached, so when this changes the progress
		// onProgressChanged writes back rint(15 * 0.6) = 9 and schedules a hide.
		double p = (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / MobileMaxVolume;
		mVideoVomuteSeekBar.setProgress((int) (p * 100));
		loadImage = new LoadImage(mContext);
		loadImage.setNeedAnim(false);
		loadImage.setSleepTime(0);
		mVideoChannelGroupNameText.setText("Group:"+EpgScheduleController.getInstance().isSelectedCategoryName);
		
		// pos indexes EpgMainActivity.channelList. A row with non-zero epgNo fills the programme
		// time; its start and end are in seconds, hence the * 1000.
		int pos = intent.getIntExtra("pos", -1);
		if (pos != -1) {
			Map<String, Object> infoMap = EpgMainActivity.channelList.get(pos);
			int epgNo = Integer.parseInt(infoMap.get("epgNo").toString());
			if (epgNo != 0) {
				long epgStartTime = Long.parseLong(infoMap.get("epgStartTime").toString()) * 1000;
				long epgEndTime = Long.parseLong(infoMap.get("epgEndTime").toString()) * 1000;
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				String epgStartTimeTxt = format.format(epgStartTime);
				String epgEndTimeTxt = format.format(epgEndTime);
				mVideoEpgTimeText.setText(epgStartTimeTxt + " - " + epgEndTimeTxt);
	
				long nowTime = Calendar.getInstance().getTimeInMillis();
				if (epgEndTime > nowTime && epgStartTime < nowTime) {
					// Elapsed share of the programme, e.g. 20:00-21:00 at 20:15 gives 1 -
					// 2700/3600 = 0.25 and progress 25; outside the window the bar is hidden at 0.
					double precent = 1 - (double) (epgEndTime - nowTime) / (epgEndTime - epgStartTime);
					int progress = (int) Math.abs(precent * 100);
					if (precent < 1 && precent > 0) {
						mVideoEpgTimeProgressbar.setVisibility(View.VISIBLE);
						mVideoEpgTimeProgressbar.setProgress(progress);
					} else {
						mVideoEpgTimeProgressbar.setVisibility(View.INVISIBLE);
						mVideoEpgTimeProgressbar.setProgress(0);
					}
				} else {
					mVideoEpgTimeProgressbar.setProgress(0);
					mVideoEpgTimeProgressbar.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		mGridView.setOnItemClickListener(onItemClickListener);
		
		mGridView.setOnScrollListener(onScrollListener);	
		
		mVideoInfoLayout.setOnTouchListener(this);
		
		// Overlays hide after 6 s unless a touch, scroll or volume change cancels or reschedules
		// this message.
		mDismissHandler.sendEmptyMessageDelayed(0, 6000);
		
		int groupIdx = intent.getIntExtra("groupIdx", -1);
		
		try {
			// In search mode param goes out unchanged: an empty EPG list means the now-playing
			// list is asked for, otherwise the keyword search. Otherwise the keyword is dropped
			// and one request covers everything the EPG screen had loaded plus 30 rows, e.g.
			// startIdx 60 asks for rows 0 to 89.
			startIdxCount = EpgMainActivity.param.getInt("startIdx");
			if (EpgMainActivity.isSearch) {
				if (EpgMainActivity.channelList.size() == 0) {
					mController.getNowPlayEpgList(EpgMainActivity.param.toString());
				} else {
					mController.getEpgListByKeyWord(EpgMainActivity.param.toString());
				}
			} else {
				EpgMainActivity.param.remove("keyWord");
				EpgMainActivity.param.put("startIdx", 0);
				EpgMainActivity.param.put("count", startIdxCount + 30);
				// With a group and a playing index the request is built separately: the group,
				// count playingIndex + 30, a key named by the "no" extra with the "value" extra,
				// and epgNowOrNextFlag 1. param keeps the values set above for later paging.
				if (groupIdx != -1) {
					int playingIndex = intent.getIntExtra("playingIndex", -1);
					if (playingIndex == -1) {
						mController.getNowPlayEpgList(EpgMainActivity.param.toString());
					} else {
						JSONObject jsonObj = new JSONObject();
						String no = intent.getStringExtra("no");
						int noValue = intent.getIntExtra("value", -1);
						jsonObj.put("group", groupIdx);
						jsonObj.put("startIdx", 0);
						jsonObj.put("count", playingIndex + 30);
						jsonObj.put(no, Integer.valueOf(noValue));
						jsonObj.put("epgNowOrNextFlag", 1);
						mController.getNowPlayEpgList(jsonObj.toString());
					}
				} else {
					mController.getNowPlayEpgList(EpgMainActivity.param.toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void playVideo() {
		mVideoView.stopPlayback();
		String videoUrl = "http://" + SparkRemoteControlService.HOST + ":8802/" + ProgramNo + ".ts";
		Log.d(TAG, "videoUrl: " + videoUrl);
		mVideoView.setVideoURI(Uri.parse(videoUrl));
		mVideoView.requestFocus();
		mVideoView.start();
	}
	
	/**
	 * 解析getNowPlayEpg返回的json数据
	 * @param data
	 */
	private void getTvPlayerChannelList(String data) {
		try {
			int startIdx = Integer.parseInt(EpgMainActivity.param.get("startIdx").toString());
			// A reply that reads null once spaces and newlines are removed is an empty page. The
			// toast shows once and only for a page past the first, and clearing isHasMoreChannel
			// stops further scroll requests.
			if (data.replaceAll(" ", "").replaceAll("\n", "").equals("null")) {
				mVideoListLoadingMoreProgressBar.setVisibility(View.GONE);
				isLoadingMore = false;
				if (isHasMoreChannel && startIdx != 0) {
					isHasMoreChannel = false;
					Toast.makeText(mContext, getString(R.string.tv_have_no_more_channel), Toast.LENGTH_LONG).show();
				}
			} else {
				JSONObject jsonObj = new JSONObject(data);
				JSONArray jb = (JSONArray) jsonObj.get("data");
				for (int i = 0; i < jb.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("channelLogo", jb.getJSONObject(i).getString("logo"));
					map.put("channelName", jb.getJSONObject(i).getString("channelName"));
					map.put("channelEncrypt", jb.getJSONObject(i).getString("channelEncrypt"));
					String channelNo = jb.getJSONObject(i).getString("channelNo");
					if (Integer.parseInt(channelNo) == ProgramNo) {
						// The row's index is taken before it is appended, so selection points at
						// the playing channel's new row.
						selection = channelList.size();
						map.put("isSelected", true);
					} else {
						map.put("isSelected", false);
					}
					map.put("channelNo", channelNo);
					channelList.add(map);
				}
				// With no adapter yet this is the first page, so the adapter is created and the grid
				// shown. Later pages only notify the existing adapter and clear the loading state.
				if (adapter == null) {
					mVideoChannelListLayout.setVisibility(View.VISIBLE);
					adapter = new GridViewAdapter(loadImage, inflater);
					mGridView.setAdapter(adapter);
					mGridView.setSelection(selection - 1);
				} else {
					adapter.notifyDataSetChanged();
					isLoadingMore = false;
					isHasMoreChannel = true;
					mVideoListLoadingMoreProgressBar.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the signal query and the stream on the box, drops all five callbacks so no reply
		// reaches this finished activity, and empties the shared channelList.
		if (mController != null) {
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tvSignal","stop query status", null));
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv","stop stream", null));
			mController.removeCallbacks(getTvSignalStatusCallback);
			mController.removeCallbacks(getChannelInfoCallback);
			mController.removeCallbacks(getNowPlayEpgCallback);
			mController.removeCallbacks(getTvStatusCallback);
			mController.removeCallbacks(getEpgListByKeywordCallback);
			channelList.clear();
			if (loadImage != null) {
				loadImage.shutdownLoadImage();
				loadImage.destoryLoadImageCache();
			}
			mVideoView.stopPlayback();
		}
		// Puts back the EPG screen's startIdx and a page size of 30, undoing the values setupViews
		// and the scroll pager wrote into the shared param.
		try {
			EpgMainActivity.param.put("startIdx", startIdxCount);
			EpgMainActivity.param.put("count", 30);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isClick = false;
		if (mGestureDetector.onTouchEvent(event))
			return true;
		Calendar c = Calendar.getInstance();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A press cancels the pending hide. Returning true only for the video view keeps later
			// events of that gesture coming to it.
			mDismissHandler.removeMessages(0);
			downTime = c.getTimeInMillis();
			if (v.getId() == R.id.videoView) {
				isClick = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			long upTime = c.getTimeInMillis();
			// The press duration is stored for onSingleTapConfirmed, which runs after this
			// release, and the overlays are scheduled to hide 5 s later.
			touchTotalTime = upTime - downTime;
			mDismissHandler.sendEmptyMessageDelayed(0, 5000);
			isClick = false;
			break;
		}
		return isClick;
	}

	/**
	 * 手势监听类
	 */
	private class VideoViewGestureListener extends SimpleOnGestureListener {

		/**
		 * Double taps only change the layout while the video is playing; each one also hides the
		 * volume bar and channel list.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if (mVideoView.isPlaying()) {
				if (mLayout == 3)
					mLayout = 0;
				else
					mLayout++;
				if (mVideoView != null)
					mVideoView.setVideoLayout(mLayout, 0);
				
				mVideoVolumeLayout.setVisibility(View.GONE);
				mVideoChannelListLayout.setVisibility(View.GONE);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A quick tap (under 150 ms) toggles the overlays, while a longer one always shows
			// them. Showing schedules a hide after 5 s and repositions the grid on the playing
			// row.
			if (touchTotalTime < 150) {
				if (mVideoVolumeLayout.getVisibility() == View.GONE) {
					mVideoVolumeLayout.setVisibility(View.VISIBLE);
					mVideoChannelListLayout.setVisibility(View.VISIBLE);
					mDismissHandler.sendEmptyMessageDelayed(0, 5000);
					mGridView.setSelection(selection - 1);
				} else {
					mVideoVolumeLayout.setVisibility(View.GONE);
					mVideoChannelListLayout.setVisibility(View.GONE);
				}
			} else {
				mVideoVolumeLayout.setVisibility(View.VISIBLE);
				mVideoChannelListLayout.setVisibility(View.VISIBLE);
				mDismissHandler.sendEmptyMessageDelayed(0, 5000);
				mGridView.setSelection(selection - 1);
			}
			// When the info panel is fully slid in it slides back to x = windowWidth and fades to
			// 0 over 500 ms, and the signal query it started is stopped.
			if (mVideoInfoLayout.getX() == windowWidth - mVideoInfoLayout.getWidth()) {
				ObjectAnimator objAnimX = ObjectAnimator.ofFloat(mVideoInfoLayout, "x", windowWidth);
				ObjectAnimator objAnimAlpha = ObjectAnimator.ofFloat(mVideoInfoLayout, "alpha", 0f);
				AnimatorSet animSet = new AnimatorSet();
				animSet.playTogether(objAnimX, objAnimAlpha);
				animSet.setDuration(500);
				animSet.start();
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tvSignal","stop query status", null));
			}
			return true;
		}
	}

	@Override
	protected void onPause() {
		// Pausing the player and cancelling the refresh timer here pairs with onResume, which
		// restarts both.
		mVideoView.pause();
		if (tvPlayerTimer != null) {
			tvPlayerTimer.cancel();
			tvPlayerTimer = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Sends the fenvofen.intent.action.MUSIC_PAUSE broadcast each time the screen resumes.
		mVideoView.start();
		Intent pauseIntent = new Intent();
		Bundle bundle = new Bundle();
		pauseIntent.putExtras(bundle);
		pauseIntent.setAction("fenvofen.intent.action.MUSIC_PAUSE");
		sendBroadcast(pauseIntent);
		// onPause nulls the timer, so every resume creates a new one. It first fires after 60 s
		// and then every 60 s, calling getChannelInfo from the timer thread.
		if (tvPlayerTimer == null) {
			tvPlayerTimer = new Timer(TAG);
			tvPlayerTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mController.getChannelInfo(ProgramNo);// 定时（60秒）请求一次节目信息
						}
					}, 60000, 60000);
		}
		super.onResume();
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Grid positions index channelList directly; a click on the playing channel does
			// nothing.
			int channelNo = Integer.parseInt(channelList.get(pos).get(
					"channelNo").toString());
			if (channelNo != ProgramNo) {
				if (mVideoPauseImage.getVisibility() == View.VISIBLE) {
					mVideoPauseImage.setVisibility(View.GONE);
					mVideoPlayerPauseBtn
							.setImageResource(R.drawable.tv_listview_icon_pause);
				}
				// Playback stops and ProgramNo is set before setChannel, so the box's flag-0 reply
				// for this number is ignored, and the video restarts when the flag-1 reply
				// arrives.
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				mVideoView.stopPlayback();
				ProgramNo = channelNo;
				mController.setChannel(ProgramNo, 1);
			}
		}
	};

	private GetNowOrNextEpgCallback getNowPlayEpgCallback = new GetNowOrNextEpgCallback() {

		@Override
		public void handleException(int retCode) {

		}

		@Override
		public void getNowOrNextEpg(String data) {
			// The now-playing list and the keyword search both feed the same parser, which appends
			// pages to channelList.
			getTvPlayerChannelList(data);
		}

	};
	
	private GetEpgListByKeyWordCallback getEpgListByKeywordCallback = new GetEpgListByKeyWordCallback() {

		@Override
		public void handleException(int retCode) {
			
		}

		@Override
		public void getEpgListByKeyWord(String data) {
			getTvPlayerChannelList(data);
		}
	};

	/**
	 * 点击事件监听器
	 */
	private OnClickListener mClickEventListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the pause image reopens the stream through playVideo instead of resuming the
			// paused player.
			case R.id.videoPauseImage:
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				playVideo();
				mVideoPauseImage.setVisibility(View.GONE);
				mVideoPlayerPauseBtn.setImageResource(R.drawable.tv_listview_icon_pause);
				break;
			case R.id.videoPlayerOtherBtn:
				if (mVideoView.isPlaying()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String videoUrl = "http://" + SparkRemoteControlService.HOST + ":8802/" + ProgramNo + ".ts";
					Uri uri = Uri.parse(videoUrl);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
				}
				break;
			case R.id.videoPlayerPauseBtn:
				// Pausing shows the pause image and a play icon. When the video is not playing,
				// the stream is restarted only if the pause image is showing.
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					mVideoPauseImage.setVisibility(View.VISIBLE);
					mVideoPlayerPauseBtn
							.setImageResource(R.drawable.airshow_button_play);
				} else {
					if (mVideoPauseImage.getVisibility() == View.VISIBLE) {
						mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
						playVideo();
						mVideoPauseImage.setVisibility(View.GONE);
						mVideoPlayerPauseBtn
								.setImageResource(R.drawable.tv_listview_icon_pause);
					}
				}
				break;
			case R.id.videoPlayerInfoBtn:
				mVideoVolumeLayout.setVisibility(View.GONE);
				mVideoChannelListLayout.setVisibility(View.GONE);
				int x = windowWidth - mVideoInfoLayout.getWidth();
				ObjectAnimator objAnimX = ObjectAnimator.ofFloat(mVideoInfoLayout, "x", x);
				ObjectAnimator objAnimAlpha = ObjectAnimator.ofFloat(mVideoInfoLayout, "alpha", 0.7f);
				AnimatorSet animSet = new AnimatorSet();
				animSet.playTogether(objAnimX, objAnimAlpha);
				animSet.setDuration(500);
				animSet.start();
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tvSignal","start query status", null));
				break;
			case R.id.videoPlayerBackBtn:
				// The stream is stopped before finishing; onDestroy sends the same stop again.
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv","stop stream", null));
				finish();
				break;
			}
		}
	};

	private OnScrollListener onScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// An idle grid reschedules the hide after 5 s, and any scrolling cancels it so the
			// list stays open while the user browses.
			case OnScrollListener.SCROLL_STATE_IDLE:
				mDismissHandler.sendEmptyMessageDelayed(0, 5000);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mDismissHandler.removeMessages(0);
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (view.getId() == R.id.videoChannelGridView) {
				// The next page is requested when the last item is visible, no request is pending,
				// more rows may exist and at least 30 rows are loaded. startIdx advances past the
				// rows already requested, and each later page asks for 30 rows.
				int refreshViewPos = firstVisibleItem + visibleItemCount;
				if (refreshViewPos == totalItemCount) {
					if (isHasMoreChannel && !isLoadingMore) {
						if (channelList.size() >= 30) {
							isLoadingMore = true;
							mVideoListLoadingMoreProgressBar
									.setVisibility(View.VISIBLE);
							try {
								int startIdx = Integer
										.parseInt(EpgMainActivity.param.get(
												"startIdx").toString());
								// Example: after a first request of startIdx 0 and count 90, the
								// next page asks for startIdx 90 and count 30, then 120 and 30.
								int count = EpgMainActivity.param.optInt("count", 30);
								EpgMainActivity.param.put("startIdx",
										startIdx + count);
								EpgMainActivity.param.put("count", 30);
								mController.getNowPlayEpgList(EpgMainActivity.param.toString());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * 获取最新tv信号状态
	 */
	private GetTvSignalStatusCallback getTvSignalStatusCallback = new GetTvSignalStatusCallback() {
		@Override
		public void getStatusCallback(String data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				// Both values must parse as integers; e.g. quality 85 sets its bar to 85 and its
				// label to "Q85".
				final int Q = Integer.parseInt(jsonObj.get("signalQuality").toString());
				final int I = Integer.parseInt(jsonObj.get("signalIntensity").toString());

				mVideoQProgressBar.setProgress(Q);
				mVideoQText.setText("Q" + Q);
				mVideoIProgressBar.setProgress(I);
				mVideoIText.setText("I" + I);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private GetTvStatusCallback getTvStatusCallback = new GetTvStatusCallback() {
		@Override
		public void getStatusCallback(String data) {
			Log.d(TAG, " GetTvStatusCallback" + data);
			// The raw reply goes to mPlayVideoHander, which was created on the main thread while
			// the activity was built, so its handling runs on the main thread.
			mPlayVideoHander.sendMessage(Message.obtain(mPlayVideoHander,MESSAGE_PLAY, data));
		}
	};

	/**
	 * 获取最新节目信息
	 */
	private GetChannelInfoCallback getChannelInfoCallback = new GetChannelInfoCallback() {
		@Override
		public void exception(int retCode) {

		}

		@Override
		public void call(final String data) {
			Log.d(TAG, "channelData:" + data);
			try {
				// Every key read here is required; a missing top-level key throws before any view
				// changes, and the exception is caught.
				mChannelInfoJson = new JSONObject(data);
				String channelLogo = mChannelInfoJson.get("logo").toString();
				String channelName = mChannelInfoJson.get("channelName").toString();
				String satName = mChannelInfoJson.get("satName").toString();
				String tpSym = mChannelInfoJson.get("tpSym").toString();
				String satLongitute = mChannelInfoJson.get("satLongitute").toString();
				String tpPol = mChannelInfoJson.get("tpPol").toString();
				String tpFreq = mChannelInfoJson.get("tpFreq").toString();

				JSONArray ja = (JSONArray) mChannelInfoJson.get("epgList");
				// Only the first epgList entry is shown as the current programme, with the same
				// elapsed-share progress as in setupViews; it is 0 outside its time window.
				if (ja.length() != 0) {
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					String epgDescription = ja.getJSONObject(0).getString("epgDescription");
					String epgShortDesc = ja.getJSONObject(0).getString("epgShortDesc");
					long epgEndTime = Long.parseLong(ja.getJSONObject(0).getString("epgEndTime")) * 1000;
					long epgStartTime = Long.parseLong(ja.getJSONObject(0).get("epgStartTime").toString()) * 1000;
					String epgName = ja.getJSONObject(0).get("epgName").toString();
					mVideoEpgNameText.setText(epgName);
					mVideoEpgTimeText.setText(format.format(epgStartTime)
							+ " - " + format.format(epgEndTime));

					long nowTime = Calendar.getInstance().getTimeInMillis();
					if (nowTime > epgStartTime && nowTime < epgEndTime) {
						double precent = 1 - (double) (epgEndTime - nowTime) / (epgEndTime - epgStartTime);
						int progress = (int) Math.abs(precent * 100);
						mVideoEpgTimeProgressbar.setProgress(progress);
					} else {
						mVideoEpgTimeProgressbar.setProgress(0);
					}

					// The detail text is replaced only when either description is non-empty;
					// otherwise the previous programme's text stays.
					if (epgDescription.length() > 0 || epgShortDesc.length() > 0) {
						mVideoEpgInfoText.setText(epgShortDesc + epgDescription);
					}
				} else {
					mVideoEpgNameText.setText(getString(R.string.tv_epg_no_info));
					mVideoEpgTimeText.setText(getString(R.string.tv_epg_default_time));
					mVideoEpgTimeProgressbar.setProgress(0);
					mVideoEpgInfoText.setText(getString(R.string.tv_epg_no_detail_info));
				}

				// The logo URL is stored as the view's tag before loadImage starts.
				mVideoChannelLogoImage.setTag(channelLogo);
				mVideoChannelLogoImage.setImageResource(R.drawable.spark_logo);// 先设置一个默认图片，当网络请求图片回来再重新设置
				loadImage.loadImage(channelLogo, mVideoChannelLogoImage);
				mVideoChannelNameText.setText(channelName);
				// Shown as "satName (satLongitute)" and "tpFreq/tpSym/tpPol".
				mVideoSatellieteText.setText(satName + " (" + satLongitute + ")");
				mVideoTPText.setText(tpFreq + "/" + tpSym + "/" + tpPol);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 音量调节
	 */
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
			// Every change restarts the 5 s hide delay. Progress maps back to a volume index, e.g.
			// 47 with a maximum of 15 gives rint(7.05) = 7.
			mDismissHandler.removeMessages(0);
			mDismissHandler.sendEmptyMessageDelayed(0, 5000);
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			double percent = progress / 100.0;
			int currentVolume = (int) Math.rint(MobileMaxVolume * percent);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}

	};
	/**
	 * 视频格式、解码资源异常监听器
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Shows a toast and returns true to mark the error as handled by this listener.
			Toast.makeText(getBaseContext(), getString(R.string.tv_play_error), Toast.LENGTH_LONG).show();
			return true;
		}
	};

	/**
	 * 缓冲事件监听器
	 */
	private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {

		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Only buffering start shows the spinner; buffering end and every other info event
			// hide it. Returning false leaves the player's own handling in place.
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				mVideoLoadingProgressBar.setVisibility(View.GONE);
				break;
			default:
				mVideoLoadingProgressBar.setVisibility(View.GONE);
				break;
			}
			return false;
		}
	};

	/**
	 * 播放完成事件
	 */
	private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer arg0) {
		}

	};

}
