/*
 * Remote-controls video playback on the box through SparkController, with a playlist view and seek
 * and volume bars. onCreate broadcasts a music-pause intent, then setUpViews stops box audio and
 * getData sends the playlist as JSON, serving local files through this device's HTTP server.
 * onResume registers the volume and status callbacks and, after a delay, starts status polling;
 * onPause and onDestroy undo this. Box progress (0–100) and the time bar (4–96) are converted both
 * ways. isStop pauses status-driven bar updates while the user drags. prePosition and preMap track
 * the playing item.
 */
package com.fenvofen.sm.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.callback.VolumnCallback;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.util.MultiMediaStatusStructure;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoControlActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	
	private final static String TAG="video control";
	
	private Context mContext;
	private SparkController mController;
	private LoadImage loadImage;
	
	private ListView videoControlListView;
	private LinearLayout videoControlVomuteParentLayout;
	private SeekBar videoVomuteSeekBar;
	private SeekBar videoTimeSeekBar;
	/**
	 * The time bar's usable range is initSeekBarProgress..96, which stands for 0..100 percent of
	 * the video.
	 */
	private int initSeekBarProgress = 4;
	/**
	 * Scale from box percent to bar units, set in setUpViews to (96-4)/100 = 0.92.
	 */
	private float averageTime = 0;
	private ImageButton voideContelPreBtn;
	private ImageButton voideContelPlayBtn;
	private ImageButton voideContelNextBtn;
	private ImageButton voideContelStopBtn;
	private ImageButton videoContelMuteBtn;
	
	private List<HashMap<String, Object>> playList= new ArrayList<HashMap<String,Object>>();
	private int maxVoumte = 15;
	private VolumnCallback volumnCallback = null;
	private boolean isPlaying = true;
	private SensorUtil mSensorUtil = null;
	private boolean isVolumnRunning = false;
	private MultiMediaStatusCallback.GetVideoStatusCallback getVideoStatusCallBack = null;
	/**
	 * Index in playList of the item the box reports as playing. It is kept in step by the status
	 * callback and used by the sensor listener and delayRunnable.
	 */
	private int prePosition = 0;
	/**
	 * Pixel offset from the list's top, measured by delayRunnable, so each scroll puts the playing
	 * row at the same height.
	 */
	private int top = 0;
	
	private HashMap<String, Object> preMap = null;
	private VideoContorlAdapter videoAdapter = null;
	private int serverPort;
	
	/**
	 * True while the user drags the time bar, so incoming status does not move the bar under the
	 * finger.
	 */
	private boolean isStop = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_control);
		// ask the music player to pause
		Intent pauseIntent = new Intent();
		Bundle bundle = new Bundle();
		pauseIntent.putExtras(bundle);
		pauseIntent.setAction("fenvofen.intent.action.MUSIC_PAUSE");
		sendBroadcast(pauseIntent);
		
		setUpViews();
	}
	
	private void setUpViews(){
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		// Without a controller no views get listeners and no data is loaded; the lifecycle methods
		// check for null for this case.
		if (mController == null) {
			return;
		}
		loadImage = new LoadImage(mContext);
		
		// 0.92 with the default offset; see the status callback for how it is used.
		averageTime = (float)(96 - initSeekBarProgress) / 100;
		
		SparkMobileActionBar videoActionBar = (SparkMobileActionBar)findViewById(R.id.videoControlActionBar);
		videoActionBar.setViewResource(getString(R.string.video_control_title), 0);
		
		videoControlListView = (ListView)findViewById(R.id.videoControlListView);
		videoVomuteSeekBar = (SeekBar)findViewById(R.id.videoVomuteSeekBar);
		
		videoVomuteSeekBar.setMax(maxVoumte);
		
		videoVomuteSeekBar.setOnSeekBarChangeListener(this);
		
		videoTimeSeekBar = (SeekBar)findViewById(R.id.videoTimeSeekBar);
		videoTimeSeekBar.setOnSeekBarChangeListener(this);
		
		voideContelPreBtn = (ImageButton)findViewById(R.id.voideContelPreBtn);
		voideContelPlayBtn = (ImageButton)findViewById(R.id.voideContelPlayBtn);
		voideContelNextBtn = (ImageButton)findViewById(R.id.voideContelNextBtn);
		voideContelStopBtn = (ImageButton)findViewById(R.id.voideContelStopBtn);
		videoContelMuteBtn = (ImageButton)findViewById(R.id.videoContelMuteBtn);
		
		voideContelPreBtn.setOnClickListener(this);
		voideContelPlayBtn.setOnClickListener(this);
		voideContelNextBtn.setOnClickListener(this);
		voideContelStopBtn.setOnClickListener(this);
		videoContelMuteBtn.setOnClickListener(this);
		
		videoControlVomuteParentLayout = (LinearLayout)findViewById(R.id.videoControlVomuteParentLayout);
		
		mSensorUtil = new SensorUtil(this, mSparkSensorListener);
		
		// Stopping audio polling and playback first keeps the box from playing audio next to the
		// video about to be sent.
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "stop query status", ""));
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "stop",""));
		
		getData();
	}
	
	private void getData(){
		serverPort = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("prefHttpServerPort", 8080);
		Intent intent = ((Activity)mContext).getIntent();
		// Extras expected from the caller: the playlist maps, the start index and a resume offset
		// for the start item.
		playList = (List<HashMap<String, Object>>) intent.getSerializableExtra("videoPlayList");
		prePosition = intent.getIntExtra("videoNumber", 0);
		
		long videoSeek = intent.getLongExtra("videoSeek", 0);
		
		// send the play list to the box
		if(playList != null && playList.size() > 0){
			// An out-of-range start index falls back to the first item rather than failing.
			if(prePosition >= playList.size()){
				prePosition = 0;
			}
			try{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", "video");
				jsonObj.put("startIndex", prePosition);
				JSONArray jsonAry = new JSONArray();
				int len = playList.size();
				String ip = Utility.getLocalIpAddress();
				Log.e(TAG, "video airshow ip=============" + ip + "==============");
				for(int i=0; i < len; i++){
					HashMap<String, Object> map = playList.get(i);
					if(map != null){
						JSONObject itemObj = new JSONObject();
						itemObj.put("name", map.get("videoName"));
						String url = (String)map.get("videoPath");
						Log.e(TAG, "url==" + url);
						if(url.indexOf("http") < 0){
							url = "http://" + ip + ":" + serverPort + "/video/" + Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
						}
						itemObj.put("url", url);
						
						// Only the start item carries the resume offset; every other item starts
						// from 0.
						if(i == prePosition){
							itemObj.put("time", videoSeek);
						}else{
							itemObj.put("time", 0);
						}
						jsonAry.put(itemObj);
					}
				}
				jsonObj.put("list",jsonAry);
				mController.setSTBMediaList(jsonObj.toString().replaceAll("\\/", "/"));
			}catch(Exception e){}
		}
		
		if(playList != null && playList.size() > 0){
			if(prePosition >= playList.size()){
				prePosition = 0;
			}
			// The playing entry is flagged in its map so the adapter can mark it; the status
			// callback moves this flag when the box changes item.
			preMap = playList.get(prePosition);
			preMap.put("isPlay", true);
			videoAdapter = new VideoContorlAdapter(mContext, playList, loadImage, mController);
			videoControlListView.setAdapter(videoAdapter);
		}
		
		// volumnCallback below is registered with the controller in onResume; its max-volume
		// handler resizes the volume bar.
		mController.getMaxVolume();
		
		volumnCallback = new VolumnCallback(){
			@Override
			public void setVolumnCallback() {
				
			}
			
			@Override
			public void setMuteCallback() {
				
			}
			
			@Override
			public void getVolumnCallback(int vol) {
				
				videoVomuteSeekBar.setProgress(vol);
			}
			
			@Override
			public void getMaxVolumnCallback(int maxvol) {
				maxVoumte = maxvol;
				videoVomuteSeekBar.setMax(maxVoumte);
			}
			
			@Override
			public void handleException(int result) {
			}
		};
		
		getVideoStatusCallBack = new MultiMediaStatusCallback.GetVideoStatusCallback() {
			
			@Override
			public void getStatusCallback(MultiMediaStatusStructure mmss) {
				
				Log.e(TAG, "pre==" + prePosition + "  now==" + mmss.getPosition() + " pos=" + mmss.getProgress());
				// While dragging, status updates are ignored entirely, including item changes.
				if(!isStop){
					int progress = mmss.getProgress();
					if(progress >= 0){
						// Box percent p maps to 0.92*p + 4, clamped to 4..96: p = 50 gives 50 and
						// p = 100 gives 96. A negative progress skips the whole update.
						progress = (int)(averageTime * progress + initSeekBarProgress);
						if(progress < initSeekBarProgress){
							progress = initSeekBarProgress;
						}else if(progress > 96){
							progress = 96;
						}
						videoTimeSeekBar.setProgress(progress);
						
						int position = mmss.getPosition();
						// When the box moves to another item, the isPlay flag passes from the old
						// map to the new one and the list scrolls to it. Positions past the
						// playlist's end are ignored.
						if(position != prePosition)
						{
							if(playList.size() > position){
								
								preMap.put("isPlay", false);
		
								HashMap<String, Object> nowMap = playList.get(position);
								nowMap.put("isPlay", true);
								
								preMap = nowMap;
								videoAdapter.notifyDataSetChanged();
								
								prePosition = position;
								videoControlListView.setSelectionFromTop(position, top);
							}
						}
					}
				}
				
			}
		};
		
    }
	
	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
		case R.id.voideContelStopBtn:
			mobileShow();
			break;
		case R.id.voideContelPreBtn:
			
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "prev", null));
			
			break;
		case R.id.voideContelPlayBtn:
			// isPlaying only mirrors the last button press, starting as true. Pausing also stops
			// status polling so the bar freezes; resuming sends play and restarts polling.
			if(isPlaying)
			{
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "pause", null));
				isPlaying = false;
				voideContelPlayBtn.setImageResource(R.drawable.airshow_button_play);
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "stop query status", ""));
			}else{
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "play", null));
				isPlaying = true;
				voideContelPlayBtn.setImageResource(R.drawable.airshow_button_pause);
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "start query status", "17"));
			}
			
			break;
			
		case R.id.voideContelNextBtn:
			
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "next", null));
			
			break;
			
		case R.id.videoContelMuteBtn:
			
			// Swaps the time bar for the volume panel. Removing the runnable before posting makes
			// sure only one 5-second check is pending, however often the button is pressed.
			videoControlVomuteParentLayout.setVisibility(View.VISIBLE);
			videoTimeSeekBar.setVisibility(View.GONE);
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 5000);
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		switch(seekBar.getId()){
		
		case R.id.videoVomuteSeekBar:
			
			// Only user drags send volume, so setProgress calls from getVolumnCallback do not echo
			// back to the box; nothing is sent when no host is set.
			if(fromUser && SparkRemoteControlService.HOST != null)
			{
				mController.setVolume(progress);
				
				Log.i(TAG, "progress===" + progress);
			}
			
			break;
		case R.id.videoTimeSeekBar:
			
			if(fromUser){
				
				int realProgress = progress;
				
				// Drags outside 4..96 snap the bar back into range before the value is converted.
				if(progress < initSeekBarProgress){
					progress = initSeekBarProgress;
					videoTimeSeekBar.setProgress(progress);
				}else if(progress > 96){
					progress = 96;
					videoTimeSeekBar.setProgress(progress);
				}
				// Inverse of the status mapping: bar 50 gives (50-4)*100/92 = 50 percent, bar 96
				// gives 100 and bar 4 gives 0.
				progress = (progress - initSeekBarProgress) * 100 / (96 - initSeekBarProgress);	
				
				Log.i(TAG, "progress===" + realProgress + "  " + progress);
				
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "seek", String.valueOf(progress)));
			}
			
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
		if(seekBar.getId() == R.id.videoVomuteSeekBar){
			
			isVolumnRunning = true;
			
		} else if(seekBar.getId() == R.id.videoTimeSeekBar){
			// Polling stops and isStop is set before the first seek so status cannot move the bar
			// during the drag. A pending restart of polling from an earlier drag is cancelled.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "stop query status", ""));
			isStop = true;
			Log.i(TAG, " start progress===" + seekBar.getProgress());
			// Seeks right away to the bar's current spot, clamped to 0..100 percent.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "seek", String.valueOf(Math.max(0, Math.min(100, (seekBar.getProgress() - initSeekBarProgress) * 100 / (96 - initSeekBarProgress))))));
			startQueryhandler.removeCallbacks(queryRunnable);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		switch(seekBar.getId()){
		
		case R.id.videoVomuteSeekBar:
			
			isVolumnRunning = false;
			break;
			
		case R.id.videoTimeSeekBar:
			
			// Ends the seek, re-enables status updates and restarts polling after one second.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "seekend", null));
			isStop = false;
			startQueryhandler.postDelayed(queryRunnable, 1000);
			break;
		}
		
	}
	
	/**
     * sensor service
     */
    private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener() {

        // A sensor "air show" gesture advances to the next playlist item and does nothing on the
        // last; returning true marks it handled.
        @Override
        public boolean onAirShow() {
        	if (prePosition < (playList.size() - 1)) {
				int number = prePosition;
				playVideoByNumber(++number);
			}
            return true;
        }

        @Override
        public boolean onMobileShow() {
            return false;
        }
    };
    private void mobileShow(){
        finish();
    }
    
    

	@Override
	protected void onPause() {
		
		// Mirrors onResume: callbacks are removed, the sensor is released, polling stops and a
		// pending delayed start is cancelled.
		if(loadImage != null)
		{
			loadImage.shutdownLoadImage();
		}
		
		if(mController != null){
			mController.removeCallbacks(volumnCallback);
			mController.removeCallbacks(getVideoStatusCallBack);
		}
		
		if(mSensorUtil != null){
			mSensorUtil.unregisterSensorService();
		}
		
		if(mController != null){
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "stop query status", ""));
		}
		
		if(delayQueryhandler != null){
			delayQueryhandler.removeCallbacks(delayRunnable);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		// Callbacks are registered here so volume and status replies arrive only while visible.
		// The current volume is then requested, and polling starts two seconds later through
		// delayRunnable.
		if(loadImage != null)
		{
			loadImage.reStartLoadImage();
		}
		if(mController != null){
			mController.setCallbacks(volumnCallback);
			mController.setCallbacks(getVideoStatusCallBack);
		}
		
		if(mSensorUtil != null)
		{
			mSensorUtil.registerSensorService();
		}
		if(mController != null){
			mController.getVolume();
		}
		
		if(delayQueryhandler != null && mController != null){
			delayQueryhandler.postDelayed(delayRunnable, 2000);
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if(loadImage != null)
		{
			loadImage.destoryLoadImageCache();
		}
		
		if(mController != null){
			mController.removeCallbacks(volumnCallback);
			mController.removeCallbacks(getVideoStatusCallBack);
			
			// Stops playback on the box when the screen is closed for good.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "stop", null));
		}
		
		// Each handler is nulled after its callbacks are removed; the runnables check for null, so
		// a run already under way does not post again.
		if(handler != null){
            handler.removeCallbacks(runnable);
            handler = null;
        }
        
        if(startQueryhandler != null){
        	startQueryhandler.removeCallbacks(queryRunnable);
        	startQueryhandler = null;
        }
        
        if(delayQueryhandler != null){
        	delayQueryhandler.removeCallbacks(delayRunnable);
        	delayQueryhandler = null;
        }
		
		super.onDestroy();
	}
	
	/**
	 * Jumps the box to the given playlist index and resets the bar to 4, the bar's 0 percent
	 * position.
	 */
	public void playVideoByNumber(int  number){
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "number", String.valueOf(number)));
		videoTimeSeekBar.setProgress(4);
	}
	
	
	Handler delayQueryhandler = new Handler();
	Runnable delayRunnable = new Runnable() {
		@Override
		public void run() {
			// Takes the top of the middle visible row as the offset for later scrolls, or 0 if the
			// list shows no rows yet, then scrolls to the playing item and starts polling.
			View itemView = videoControlListView.getChildAt(videoControlListView.getChildCount()/2);
			top = (itemView == null) ? 0 : itemView.getTop();
			Log.i(TAG, "top==========" + top);
			videoControlListView.setSelectionFromTop(prePosition, top);
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "start query status", "17"));
			// Removes any other copy still queued so a single start of polling follows each
			// resume.
			if(delayQueryhandler != null){
				delayQueryhandler.removeCallbacks(delayRunnable);
			}
		}
	};
	
	Handler handler = new Handler();
    /**
     * This reschedules itself every 5 seconds while a volume drag is in progress, and otherwise
     * restores the time bar and stops.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once the volume drag has ended, the next 5-second tick hides the panel and brings
            // back the time bar.
            if (!isVolumnRunning) {
            	videoControlVomuteParentLayout.setVisibility(View.GONE);
            	videoTimeSeekBar.setVisibility(View.VISIBLE);
            	if(handler != null){
    				handler.removeCallbacks(runnable);
    			}
            	return;
            }
            if(handler != null){
				handler.postDelayed(this, 5000);
			}
        }
    };
    
    Handler startQueryhandler = new Handler();
    
    /**
     * Posted one second after a time-bar drag ends to restart status polling. onStartTrackingTouch
     * cancels it if a new drag starts first.
     */
    Runnable queryRunnable = new Runnable() {
		
		@Override
		public void run() {
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video", "start query status", "17"));
			if(startQueryhandler != null){
				startQueryhandler.removeCallbacks(queryRunnable);
			}
		}
	};
	
	
}
