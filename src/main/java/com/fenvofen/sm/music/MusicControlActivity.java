/*
 * Drives audio playback on the TV from the phone. It reads a song list and a start position from
 * the launching Intent, then sends the list to the TV as JSON through the shared SparkController.
 * After that, it turns button taps, list taps, seek-bar drags and phone shakes into audio
 * commands. Status reports from the TV move the time bar and the highlighted row, and volume
 * reports fill the volume bar. The callbacks and the sensor are registered in onResume and removed
 * in onPause, and onDestroy stops status queries and playback on the TV.
 */
package com.fenvofen.sm.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.callback.VolumnCallback;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.util.MultiMediaStatusStructure;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicControlActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener{

	private static final String TAG = "music control";
	private ListView musicListView;
	private MusicControlAdapter musicAdapter;
	private List<HashMap<String, Object>> currentPlayList = new ArrayList<HashMap<String,Object>>();
	private Context mContext;
	private SparkController mController;
	private ImageButton musicPlayStateBtn, musicPreBtn, musicNextBtn, musicMuteBtn, musicPlayBtn;
	/**
	 * Only the play button flips this flag; TV status reports change the button image but never
	 * this value.
	 */
	private boolean isPlaying = true;		//默认为正在播放歌曲
	/**
	 * getData replaces this with the stored mode, which defaults to 0; the mode button cycles it
	 * through 0 to 3.
	 */
	private int playModel = 3;				//默认为顺序播放
	private SharedPreferences musicPreferences;
	private SharedPreferences.Editor musicEditor;
	private SeekBar musicVomuteSeekBar, musicTimeSeekBar;
	private LinearLayout musicControlVomuteParentLayout;
	/**
	 * Volume bar maximum until the TV reports its own through getMaxVolumnCallback.
	 */
	private int maxVomute = 15;
	private int musicSeek;
	/**
	 * The time bar uses only the progress range 4 to 96; these two bounds stand for 0 and 100
	 * percent of the song in both directions of conversion.
	 */
	private int initSeekBarProgress = 4;
	private int maxSeekBarProgress = 96;
	/**
	 * Bar units per percent of song, set in setUpViews to (96 - 4) / 100 = 0.92.
	 */
	private float averageTime = 0;
    private int serverPort;

	//-------------------------------------------------
	/* 音量callback和音量的检测服务 */
	private VolumnCallback volumnCallback = null;
	/* 手机客户端通过重力感应照射电视端的服务 */
	private SensorUtil mSensorUtil = null;
	/* 音量条是否正在拖动 */
	private boolean isVolumnRunning = false;
	/* 电视端音频播放状态回调 */
	private MultiMediaStatusCallback.GetAudioStatusCallback getAudioStatusCallBack = null;
	/* 记录之前结构 */
	private int prePosition = 0;
	/**
	 * The row map currently flagged ISPREV true, kept so its flag can be cleared when the TV moves
	 * to another song.
	 */
	private HashMap<String, Object> preMap = null;
	/**
	 * Pixel offset from the list top at which the playing row is kept; the delayed runnable in
	 * getData measures it once.
	 */
	private int top = 0;
	/* 拖动进度条时忽略状态回调 */
	private boolean isStop = false;
	/** 延迟重新开始查询状态 */
	Handler startQueryhandler = new Handler();
	
	/** 向电视端发送开始查询状态的命令 */
	Runnable queryRunnable = new Runnable() {
		
		@Override
		public void run() {
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","start query status","17"));
			// Removing queued copies means two drags that end close together restart the query
			// only once.
			startQueryhandler.removeCallbacks(queryRunnable);
		}
	};
	
	//-------------------------------------------------
	
	private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener() {
		// 摇晃手机时在电视上播放下一首歌曲
		@Override
		public boolean onAirShow() {
			// A shake on the last song does nothing, so it never wraps around. Otherwise the TV is
			// told the next index and the bar jumps back to its start.
			if(prePosition < currentPlayList.size() - 1) { 
				int number = prePosition + 1;
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = currentPlayList.get(number);
				if(map != null)
					Toast.makeText(mContext, "Play "+map.get("SONG_NAME") + " on TV ", Toast.LENGTH_SHORT).show();
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "number", String.valueOf(number)));
				musicTimeSeekBar.setProgress(initSeekBarProgress);
			}
			return true;
		}
		@Override
		public boolean onMobileShow() {
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_control);
		// setUpViews looks up every view by id, so the layout must be set first.
		setUpViews();
	}
	
	private void setUpViews() {
		SparkMobileActionBar musicActionBar = (SparkMobileActionBar)findViewById(R.id.musicControlActionBar);
		musicActionBar.setViewResource(getString(R.string.music_control_title), 0);
		musicListView = (ListView)findViewById(R.id.musicListView);
		averageTime=((float)(maxSeekBarProgress - initSeekBarProgress)/(float)100);
		musicVomuteSeekBar =(SeekBar)findViewById(R.id.musicVomuteSeekBar);
		musicVomuteSeekBar.setMax(maxVomute);
		musicVomuteSeekBar.setOnSeekBarChangeListener(this);	
		musicTimeSeekBar = (SeekBar)findViewById(R.id.musicTimeSeekBar);
		musicTimeSeekBar.setOnSeekBarChangeListener(this);
		musicTimeSeekBar.setProgress(initSeekBarProgress);
		musicPlayStateBtn = (ImageButton)findViewById(R.id.musicPlayStateBtn);
		musicPreBtn = (ImageButton)findViewById(R.id.musicPreBtn);
		musicNextBtn = (ImageButton)findViewById(R.id.musicNextBtn);
		musicMuteBtn = (ImageButton)findViewById(R.id.musicMuteBtn);
		musicPlayBtn = (ImageButton)findViewById(R.id.musicPlayBtn);
		musicPlayStateBtn.setOnClickListener(this);
		musicPreBtn.setOnClickListener(this);
		musicNextBtn.setOnClickListener(this);
		musicMuteBtn.setOnClickListener(this);
		musicPlayBtn.setOnClickListener(this);
		musicControlVomuteParentLayout = (LinearLayout)findViewById(R.id.musicControlVomuteParentLayout);
		// getData must run after the buttons and list are found, because it sets the mode icon and
		// the list adapter. It must also run before the calls below, because it assigns
		// mController.
		getData();
		//获取设备的音量与最大音量
		volumnCallback = new VolumnCallback() {
			
			@Override
			public void setVolumnCallback() {
			}
			@Override
			public void setMuteCallback() {
			}
			@Override
			public void handleException(int ret) {
			}
			@Override
			public void getVolumnCallback(int volume) {
				musicVomuteSeekBar.setProgress(volume);
			}
			@Override
			public void getMaxVolumnCallback(int maxVolume) {
				// The bar range follows the TV's real maximum, so a volume report lands on the
				// right fraction of the bar.
				maxVomute = maxVolume;
				musicVomuteSeekBar.setMax(maxVomute);
			}
		};
		// The reply comes back through volumnCallback, which onResume registers with the
		// controller.
		mController.getMaxVolume();
		//停止电视端的视频播放
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video","stop query status",""));
		// Video status polling is stopped first, then the video itself.
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("video","stop",""));
	}
	
	private void getData() {
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		musicPreferences = mContext.getSharedPreferences("music", MODE_PRIVATE);
		musicEditor = musicPreferences.edit();
		// The stored mode picks the icon and is sent to the TV; a stored value outside 0 to 3
		// matches no case and keeps the ordered icon.
		playModel = musicPreferences.getInt("musicShowPlayMode", 0);
		int stateResource = R.drawable.airshow_button_cyc_order;
		switch (playModel) {
		case 0:
			stateResource = R.drawable.airshow_button_cyc_single;
			break;
		case 1:
			stateResource = R.drawable.airshow_button_cyc_all;
			break;
		case 2:
			stateResource = R.drawable.airshow_button_cyc_random;
			break;
		case 3:
			stateResource = R.drawable.airshow_button_cyc_order;
			break;
		}
		musicPlayStateBtn.setImageResource(stateResource);
		//播放循环模式
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "mode", String.valueOf(playModel)));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Port of the phone's local HTTP server, used to build URLs for songs stored on the phone.
        serverPort= pref.getInt("prefHttpServerPort", 8080);
		//获取Intent传递过来的bundle数据
		Intent intent= ((Activity)mContext).getIntent();
		musicSeek = intent.getIntExtra("musicSeek", 0);
		// The same list object is handed to the adapter, and its ISPREV flags are changed in
		// place.
		currentPlayList = (List<HashMap<String, Object>>)intent.getSerializableExtra("musicPlayList");
		prePosition = intent.getIntExtra("musicNumber", 0);
		Log.i(TAG, "play number=="+prePosition);
		//向电视端发送播放列表
		if(currentPlayList != null && currentPlayList.size() > 0) {
			JSONObject jsonObj = new JSONObject();
			try {
				int listSize = currentPlayList.size();
				// A start index past the end is clamped to the last song; for example, index 7 in
				// a 5-song list becomes 4.
				if(listSize <= prePosition)
					prePosition = listSize - 1;
				jsonObj.put("type", "music");
				jsonObj.put("startIndex", prePosition);
				HashMap<String, Object> dataMap;
				JSONObject itemObj;
				JSONArray jsonAry = new JSONArray();
				String ip = Utility.getLocalIpAddress();
				for(int i = 0; i < listSize; i++) {
					dataMap = currentPlayList.get(i);
					if(dataMap != null) {
						// Every row starts unflagged; only the start row is flagged after the
						// loop.
						dataMap.put("ISPREV", false);
						itemObj = new JSONObject();
						itemObj.put("name", dataMap.get("SONG_NAME"));
						String url = (String)dataMap.get("SONG_PATH");
						if(url.indexOf("http") < 0) {
		                	url="http://"+ip+":"+serverPort+"/audio/"+Base64.encodeToString(url.getBytes(),Base64.NO_WRAP);
		                }
						itemObj.put("url",  url);
						// Only the start song gets a start time. musicSeek is a percent of
						// SONG_DURATION, so 25 percent of 200000 gives 50000, in the same unit as
						// the duration.
						if(i == prePosition)
							itemObj.put("time", musicSeek*Long.parseLong(String.valueOf(dataMap.get("SONG_DURATION")))/100);
						else 
							itemObj.put("time", 0);
						jsonAry.put(itemObj);
					}
				}
				jsonObj.put("list", jsonAry);
			} catch (Exception e) {
				Log.e(TAG, "error==="+e.getMessage());
			}
			Log.i(TAG, jsonObj.toString().replaceAll("\\/", "/"));
			mController.setSTBMediaList(jsonObj.toString().replaceAll("\\/", "/"));
		}
		musicAdapter = new MusicControlAdapter(mContext, currentPlayList);
		// Flags the start row so the adapter draws it red, and keeps it as preMap for the status
		// callback.
		preMap = currentPlayList.get(prePosition);
		preMap.put("ISPREV", true);
		musicListView.setAdapter(musicAdapter);
		//----------------------------------------------------
		musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//在电视上播放选中的歌曲
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The toast needs a map for the row, but the play command below is sent for every
				// tapped row.
				if(position < currentPlayList.size()) {
					HashMap<String, Object> map = currentPlayList.get(position);
					if(map != null)
						Toast.makeText(mContext, mContext.getString(R.string.toast_info_play )+ " " + map.get("SONG_NAME") + " "+ mContext.getString(R.string.toast_info_on_tv), Toast.LENGTH_SHORT).show();
				}
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "number", String.valueOf(position)));
				musicTimeSeekBar.setProgress(initSeekBarProgress);
			}
		});
		//声明手机重力传感器服务
		mSensorUtil = new SensorUtil(this, mSparkSensorListener);
		//-----------------------------------------------------------
		//获取电视端的播放状态，更新进度条与当前播放的歌曲
		getAudioStatusCallBack = new MultiMediaStatusCallback.GetAudioStatusCallback() {
			
			@Override
			public synchronized void getStatusCallback(MultiMediaStatusStructure data) {
				// Reports are dropped while the time bar is dragged, so they don't pull the thumb
				// away from the finger.
				if(isStop) return;
				int seekVal = data.getProgress();
				if(seekVal>=0 ){
					// Converts a TV percent to bar units: 50 percent gives 0.92 * 50 + 4 = 50, and
					// 100 gives 96. A negative progress skips the whole update.
					seekVal=(int)(averageTime*seekVal+initSeekBarProgress);
					if(seekVal < initSeekBarProgress)
						seekVal = initSeekBarProgress;
					else if(seekVal > maxSeekBarProgress)
						seekVal = maxSeekBarProgress;
					//特殊情况处理，在刚滑动歌曲结尾的时候影响判断
					if(seekVal == maxSeekBarProgress-1){
						musicPlayBtn.setImageResource(R.drawable.airshow_button_play);
					}
					Log.i(TAG, "progress=="+seekVal+" avg=="+averageTime);
					musicTimeSeekBar.setProgress(seekVal);
					int position = data.getPosition();
					//将之前的播放歌曲转换为未播放，并将该歌曲转换为播放
					if(position != prePosition && position < currentPlayList.size()) {
						preMap.put("ISPREV", false);
						@SuppressWarnings("unchecked")
						HashMap<String, Object> nowMap = currentPlayList.get(position);
						nowMap.put("ISPREV", true);
						preMap = nowMap;
						musicAdapter.notifyDataSetChanged();
						prePosition = position;
						musicListView.setSelectionFromTop(prePosition, top);
						musicPlayBtn.setImageResource(R.drawable.airshow_button_pause);
					}
				}
			}
		};
		//延缓2.0秒进行top的重设
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//让正在播放的歌曲显示在列表中间
				View v = musicListView.getChildAt(musicListView.getChildCount()/2);  
		        top = (v == null) ? 0 : v.getTop();  
		        Log.i(TAG, "top=========="+top);
		        musicListView.setSelectionFromTop(prePosition, top);  
		        mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","start query status","17"));
			}
		}, 2000);
		
		//播放时，将手机播放的歌曲暂停
		Intent input = new Intent();
		Bundle bundle = new Bundle();
		input.putExtras(bundle);
		input.setAction("fenvofen.intent.action.MUSIC_PAUSE");
		mContext.sendBroadcast(input);
	}

	@Override
	public void onActionBarBackViewClick() {
		mobileShow();
	}

	@Override
	public void onActionBarMenuViewClick() {
	}

	@Override
	public void onClick(View view) {
		// Each tap on the mode button steps the mode 0, 1, 2, 3 and back to 0, stores it, updates
		// the icon and sends it to the TV.
		int stateResource = R.drawable.airshow_button_cyc_order;
		switch(view.getId()) {
		case R.id.musicPlayStateBtn:	
			if(playModel < 3)
				playModel++;
			else if(playModel == 3)
				playModel = 0;
			switch (playModel) {
			case 0:
				stateResource = R.drawable.airshow_button_cyc_single;
				break;
			case 1:
				stateResource = R.drawable.airshow_button_cyc_all;
				break;
			case 2:
				stateResource = R.drawable.airshow_button_cyc_random;
				break;
			case 3:
				stateResource = R.drawable.airshow_button_cyc_order;
				break;
			}
			musicEditor.putInt("musicShowPlayMode", playModel);
			// apply writes in the background; getData reads the value on the next start.
			musicEditor.apply();
			musicPlayStateBtn.setImageResource(stateResource);
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "mode", String.valueOf(playModel)));
			break;
		case R.id.musicPreBtn:
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "prev", null));
			// Prev and next reset the time bar to its start without waiting for the TV's next
			// report.
			musicTimeSeekBar.setProgress(initSeekBarProgress);
			break;
		case R.id.musicPlayBtn:
			// Pausing also stops status polling so the bar holds still; playing restarts it.
			if(isPlaying){
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "pause", null));
				isPlaying = false;
				musicPlayBtn.setImageResource(R.drawable.airshow_button_play);
				//停止查询状态
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","stop query status",""));
			}else{
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "play", null));
				isPlaying = true;
				musicPlayBtn.setImageResource(R.drawable.airshow_button_pause);
				//开启查询状态
				mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","start query status","17"));
			}
			break;
		case R.id.musicNextBtn:
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio", "next", null));
			musicTimeSeekBar.setProgress(initSeekBarProgress);
			break;
		case R.id.musicMuteBtn:
			// The volume bar takes the time bar's place. Any earlier hide timer is removed first,
			// so the 5 s start over from this tap.
			musicControlVomuteParentLayout.setVisibility(View.VISIBLE);
			musicTimeSeekBar.setVisibility(View.GONE);
			//5秒后未调节音量则隐藏音量条
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 5000);
			break;
		}	
	}
	
	Handler handler = new Handler();
	/**
	 * Reposts itself every 5 s while the volume bar is held, and otherwise hides it and stops.
	 */
	Runnable runnable = new Runnable () {
		@Override
		public void run() {
			if(!isVolumnRunning) {
				musicControlVomuteParentLayout.setVisibility(View.GONE);
				musicTimeSeekBar.setVisibility(View.VISIBLE);
				handler.removeCallbacks(runnable);
				return;
			}
			handler.postDelayed(this	, 5000);
		}
	};
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		Log.i(TAG, "progress==="+progress+" fromUser=="+fromUser);
		switch (seekBar.getId()) {
		case R.id.musicVomuteSeekBar:
			// Only user drags send volume. setProgress from volumnCallback arrives here with
			// fromUser false, and nothing is sent while no TV host is set.
			if(fromUser){
				//更改音量
				if(SparkRemoteControlService.HOST !=null) {
					mController.setVolume(progress);
				}
			}
			break;
		case R.id.musicTimeSeekBar:
			if(fromUser){
			    // The thumb is clamped to 4..96 and converted to percent: 50 gives (50 - 4) * 100
			    // / 92 = 50, 96 gives 100, and 4 gives 0.
			    if( progress < initSeekBarProgress){
			    	progress = initSeekBarProgress;
			    }else if(progress > maxSeekBarProgress){
			    	progress = maxSeekBarProgress;
			    }
			    // This setProgress calls back here with fromUser false, so it sends nothing a
			    // second time.
			    musicTimeSeekBar.setProgress(progress);
			    progress = (progress-initSeekBarProgress)*100/(maxSeekBarProgress-initSeekBarProgress);
			    mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","seek",String.valueOf(progress)));
			}
			break;
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Holding the volume bar keeps the 5 s hide runnable reposting instead of hiding the bar.
		if(seekBar.getId() == R.id.musicVomuteSeekBar){
			isVolumnRunning = true;
		}else if(seekBar.getId() == R.id.musicTimeSeekBar){
			//拖动时停止查询状态
    		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","stop query status",""));
			isStop = true;
			Log.i(TAG, " start progress===" + seekBar.getProgress());
			// As the drag starts, a seek to the thumb's current position is sent, using the same
			// percent formula as onProgressChanged.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","seek",String.valueOf((seekBar.getProgress()-initSeekBarProgress)*100/(maxSeekBarProgress-initSeekBarProgress))));
			//取消延迟查询
			startQueryhandler.removeCallbacks(queryRunnable);
		}
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.musicVomuteSeekBar:
			isVolumnRunning = false;
			break;
		case R.id.musicTimeSeekBar:
			// seekend closes the drag, reports are accepted again, and polling restarts through
			// queryRunnable 1 s later.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","seekend",null));
			isStop = false;
			//延迟1秒重新开始查询
			startQueryhandler.postDelayed(queryRunnable, 1000);
			break;
		}
	}

	private void mobileShow() {
		finish();
	}

	@Override
	protected void onPause() {
		// Removed here and added back in onResume, so the callbacks and the shake sensor act only
		// while this screen is in front.
		mController.removeCallbacks(getAudioStatusCallBack);
		mController.removeCallbacks(volumnCallback);
		mSensorUtil.unregisterSensorService();
		super.onPause();
	}

	@Override
	protected void onResume() {
	    Log.i(TAG, "onResume============");
		mController.setCallbacks(getAudioStatusCallBack);
		mController.setCallbacks(volumnCallback);
		mSensorUtil.registerSensorService();
		// Asks for the current volume each time the screen returns; the reply sets the volume bar
		// through volumnCallback.
		mController.getVolume();
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		// Pending runnables are removed so none runs after the activity is gone.
		handler.removeCallbacks(runnable);
		startQueryhandler.removeCallbacks(queryRunnable);
		//关闭查询
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","stop query status",""));
		mController.removeCallbacks(volumnCallback);
		mController.removeCallbacks(getAudioStatusCallBack);
		
		// Playback on the TV stops when this screen closes.
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("audio","stop",null));
		super.onDestroy();
	}
}
