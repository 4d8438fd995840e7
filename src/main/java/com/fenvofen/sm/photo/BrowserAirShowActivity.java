/*
 * Runs a phone-side photo slideshow that mirrors a set box: it loads an image list from one of
 * four sources, sends an initial window of at most PAGE_LIMIT images to the controller as a JSON
 * list, and forwards rotation, play/pause, paging, move and zoom gestures as photo control
 * commands. STBList holds the window that every path shares: its absolute start index, its size,
 * and the current image's index relative to that start. The coverflow adapter calls
 * getNextPageData on each bitmap request, which grows the window forward or backward and sends
 * only the added slice. Controller status callbacks move the coverflow to startPosition plus the
 * reported index. bPlay gates manual next/prev and backward paging, and clear runs once on
 * teardown to stop playback and unregister callbacks.
 */
package com.fenvofen.sm.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.util.MultiMediaStatusStructure;
import com.fenvofen.sm.util.SensorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片隔空浏览器.
 * 
 */
public class BrowserAirShowActivity extends Activity {
	
	private static String TAG = "BrowserAirShowActivity";

	private static final int MSG_DRAW_POSITION = 1;
	/**
	 * Size of the initial window and of each slice appended by getNextPageData; a list of this
	 * many images or fewer is sent whole.
	 */
	private static final int PAGE_LIMIT = 50;
	
	/**
	 * mCount is the total image count from the intent; mPosition is the absolute index of the
	 * shown image, updated by the coverflow listener's setPosition.
	 */
	private int mCount = 0;
	private int mPosition = 0;
	private String mFileName;
	private String mFilePath;
	private String mFromType;

	/**
	 * View size, taken when the window gains focus and on each size change; its half is the local
	 * rotation pivot.
	 */
	private int viewHeight;
	private int viewWidth;
    
	private CoverflowView mCoverflowView;
	private BitmapReadHelper mBitmapReadHelper;

	/**
	 * Image entries in list order; airshowData reads "fileName" and "bigSrc" from each map. For Tv
	 * and Backup sources the list starts empty and grows as callbacks append to it.
	 */
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> mFavAllData = new ArrayList<HashMap<String, Object>>();
	private Handler mMainThreadHandler;
	private SparkController mController = null;
	private MultiMediaStatusCallback.GetPhotoStatusCallback mGetPhotoStatusCallBack = null;
	private MultiMediaCallback.GetImageListCallback mGetRemoteCallback = null;
	private BackupMultiMediaCallback.GetImageListCallback mGetBackupCallback = null;

	private ImageButton mBackBtn;
	private ImageButton mRotateBtn;
	private ImageButton mSettingBtn;
	private ImageButton mStartBtn;
	private LinearLayout mLinearBottom;
	private LinearLayout mLinearTop;
	private TextView mBottomTextView;
	private STBList stbList;
	/**
	 * True from a play press until pausePlay; while set, manual next/prev and backward paging are
	 * skipped.
	 */
	private boolean bPlay;
	private SensorUtil mSensorUtil;
	private int mOffset = -1;
	private Context mContext;
	/**
	 * Lets onDestroy skip clear when it has already run, so stop commands and callback removal
	 * happen once.
	 */
	private boolean bClear = false;// 是否已经清除过一次
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_airshow);
		Log.d(TAG, "-----onCreate------");
		// The application context, used for preferences and the controller.
		mContext = getApplicationContext();
		mController = SparkRemoteControlService.getController(mContext);
		setUpViews();
	}

	void setUpViews(){
		// The extras must hold "fromType", because initData calls equals on it; "fileListCount" is
		// the total image count, not the loaded count.
		Bundle bundle = this.getIntent().getExtras();
		mPosition = bundle.getInt("position");
		mFileName = bundle.getString("fileName");
		mFilePath = bundle.getString("filePath");
		mFromType = bundle.getString("fromType");
		mCount = bundle.getInt("fileListCount");
		// initData runs before the coverflow view and bitmap helper exist. The Phone and default
		// branches only send the list, and the Tv and Backup branches touch those objects only
		// inside their callbacks.
		initData();
		mCoverflowView = (CoverflowView) findViewById(R.id.coverflowView);
		mCoverflowView.setCoverflowViewListener(new AirshowCoverflowViewListener());
		mCoverflowView.setAdapter(new AirshowCoverflowViewAdapter());
		mLinearBottom = (LinearLayout) findViewById(R.id.bottomLayout);
		mBottomTextView = (TextView) mLinearBottom.findViewById(R.id.photoAirShowBottomText);
		mStartBtn = (ImageButton) mLinearBottom.findViewById(R.id.photoAirShowStartBtn);
		mRotateBtn = (ImageButton) mLinearBottom.findViewById(R.id.photoAirShowRotateBtn);
		mLinearTop = (LinearLayout) findViewById(R.id.topLayout);
		mBackBtn = (ImageButton) mLinearTop.findViewById(R.id.photoAirShowBackBtn);
		mSettingBtn = (ImageButton) mLinearTop.findViewById(R.id.photoAirShowSettingBtn);
		// Created here on the main thread, so its messages are handled on that thread.
		mMainThreadHandler = new MainThreadHandler();

		mBackBtn.setOnClickListener(new View.OnClickListener() { // 返回
			@Override
			public void onClick(View v) {
				BrowserAirShowActivity.this.finish();
			}
		});

		mSettingBtn.setOnClickListener(new View.OnClickListener() { // 设置
			@Override
			public void onClick(View v) {			       								
				Intent intent = new Intent();
				intent.setClass(mContext, PhotoControlActivity.class);
				intent.putExtra("isPlay", bPlay);
				// Opens the settings screen with the current play state; onActivityResult only
				// logs the result.
				BrowserAirShowActivity.this.startActivityForResult(intent, 0); 
			}
		});

		mRotateBtn.setOnClickListener(new View.OnClickListener() { // 旋转
			@Override
			public void onClick(View v) {
				// Any running slideshow is paused first. The set box image and the local view are
				// then rotated by the same 90 degrees, locally around the view centre.
				if (bPlay) {
					pausePlay();
				}
				MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "rotate", "90");
				mController.setSTBMediaCtrl(ctrlObj);						
				mCoverflowView.postRotate(90f, viewWidth/2, viewHeight/2);
			}
		});

		mStartBtn.setOnClickListener(new View.OnClickListener() { // 播放
			@Override
			public void onClick(View v) {
				if (bPlay) { // 暂停
					pausePlay();
				} else {
					mStartBtn.setImageResource(R.drawable.airshow_button_pause);
					// Play settings come from "PhotoControlSetting", defaulting to a 3 interval
					// and direction "0".
					SharedPreferences spSetting = mContext.getSharedPreferences("PhotoControlSetting", 0);
					String playTime = spSetting.getString("TIME", "3");
					String mode = spSetting.getString("Direction", "0");						
					MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "mode", mode);
					mController.setSTBMediaCtrl(ctrlObj);
					mController.setSTBMediaCtrl(new MultiMediaCtrlObj("photo", "start query status", "1"));
					// Three zeros are appended to the interval string, so the default "3" is sent
					// as "3000".
					mController.setSTBMediaCtrl(new MultiMediaCtrlObj("photo", "play", playTime+"000"));
					bPlay = true;						
				}				
			}
		});   
		mBitmapReadHelper = new BitmapReadHelper();
		
		mController = SparkRemoteControlService.getController(mContext);
		// The reported position is relative to the window. With startPosition 5 and a reported 25,
		// the coverflow moves to absolute index 30, and the activity finishes once that sum
		// reaches the last image, mCount-1.
		mGetPhotoStatusCallBack = new MultiMediaStatusCallback.GetPhotoStatusCallback() {            	
			@Override
			synchronized public void getStatusCallback(MultiMediaStatusStructure data) {
				stbList.position = data.getPosition();
				Log.d(TAG, "position: "+data.getPosition());					
				mCoverflowView.setPosition(data.getPosition()+stbList.startPosition);
				if(data.getPosition()+stbList.startPosition == mCount-1){ //记录page已经播完，退出airshow
					finish();
				}
			}
		};
		// Registers the status callback; clear removes it again.
		mController.setCallbacks(mGetPhotoStatusCallBack);
		
		// The counter is 1-based: index 0 of 12 shows "1 / 12".
		mBottomTextView.setText((mPosition + 1) + " / " + mCount);
		mBitmapReadHelper.setHander(mCoverflowView.getLoadImgHandler(), 8);
		mBitmapReadHelper.setData(mData);	
		// Starts the saved background music on the set box, if any.
		playMusic();
		// The sensor listener is registered in onResume and unregistered in onPause.
		mSensorUtil = new SensorUtil(getApplicationContext(), mSparkSensorListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "----onActivityResult---: " + requestCode);
	}
	
	/**
	 * Builds the URL of the chosen music file on this device's HTTP server under /audio/ and sends
	 * it as a one-item "background_music" list with time 0.
	 */
	private void playMusic(){
		String serverUrl ;
		String music_url;
		String music_name;
		String play_state;
		int serverPort = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
				"prefHttpServerPort", 8080);
		SharedPreferences spSetting = mContext.getSharedPreferences("PhotoControlSetting", 0);
		serverUrl = "http://" + Utility.getLocalIpAddress() + ":" +serverPort+ "/audio/";
		music_url = spSetting.getString("MusicUrl", "");
		music_url = serverUrl + music_url;	
		music_name = spSetting.getString("MusicName", "");
		play_state = spSetting.getString("MusicState","");
		if(play_state.length() == 0){
			return;
		}
		// music_url equals serverUrl in length only when no MusicUrl is saved, so nothing is sent
		// without a file.
		if(music_url.length() == serverUrl.length()){
			return;
		}
		try {
	            JSONObject jsonObj = new JSONObject();
	            JSONArray jsonAry = new JSONArray();
	            JSONObject itemObj = new JSONObject();
				itemObj.put("url", music_url);
				itemObj.put("name", music_name);
				itemObj.put("time", 0);
	            jsonAry.put(itemObj);
	            jsonObj.put("list", jsonAry);
	            jsonObj.put("type", "background_music");
	            mController.setSTBMediaList( jsonObj.toString().replaceAll("\\/", "/"));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private boolean initData() {
		// Computes the first window. For long lists it is centred on mPosition where possible;
		// shorter lists are sent whole.
		stbList = new STBList();
		if (mCount > PAGE_LIMIT) {
			// Window size is min(mCount - mPosition + 1, 50). With mCount 120 and mPosition 30 it
			// is 50 and showIndex is 25, so startPosition is 5 and position is 25, and the sent
			// slice is 5..54. With mPosition 100 the size is 21, showIndex 10 and startPosition
			// 90.
			stbList.allCount = mCount - mPosition +1 < PAGE_LIMIT ? mCount - mPosition +1 : PAGE_LIMIT; 
			int showIndex = (int)Math.floor((double)stbList.allCount / 2);
			
			if(mPosition + 1 > showIndex ){
				stbList.startPosition = mPosition - showIndex;	
				stbList.position = showIndex;					
			}else{				
				// The start stays 0 from the constructor. With mPosition 10 and showIndex 25, the
				// window begins at 0 with position 10.
				stbList.position = mPosition;
			}		
		} else {
			stbList.allCount = mCount;
			stbList.startPosition = 0;
			stbList.position = mPosition;
		}
		// Captured as finals so the asynchronous list callbacks send the same first slice.
		final int startCount = stbList.startPosition;
		final int endCount = startCount + stbList.allCount;
		if(mFromType.equals("Phone")){
			// A local list is read synchronously, so the slice is sent right away.
			JSONArray jsonAry = mController.getLocalImageListForLocal(mFilePath, mCount, 0);			
			//初始化数据
			try {
				mData = PhotoGetListClass.getDataList(jsonAry);
			} catch (Exception e) {
				e.printStackTrace();
			}
			airshowData(1, startCount, endCount);
		}else if (mFromType.equals("Tv")){
			mGetRemoteCallback = new MultiMediaCallback.GetImageListCallback() {

				@Override
				public void handleException(int e) {					
				}

				@Override
				public void getImageListCallback(String data) {
					Log.i(TAG, "getImageListCallback = " + data);
					// An empty reply is ignored. Otherwise the new entries are appended, the
					// helper gets the grown list, bitmaps are requested from the first new index,
					// and the first slice is sent again.
					if(!data.equals("")){
						try {
							JSONArray jsonAry = new JSONArray(data);
							List<HashMap<String, Object>> dataList = PhotoGetListClass.getDataList(jsonAry);
							int idx = mData.size();
							mData.addAll(dataList);						
							mBitmapReadHelper.setData(mData);
							mBitmapReadHelper.getBitmap(idx, mCoverflowView.getPosition());
							airshowData(1, startCount, endCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
			};
			mGetRemoteCallback.settag(2);
			mController.setCallbacks(mGetRemoteCallback);
			// Requests the remote list; the reply arrives through the callback registered above.
			mController.getRemoteImageList(2, mFilePath, mCount, 0);
		}else if (mFromType.equals("Backup")){
			mGetBackupCallback = new BackupMultiMediaCallback.GetImageListCallback() {

				@Override
				public void handleException(int e) {
					
				}

				@Override
				public void getImageListCallback(String data) {
					Log.i(TAG, "getImageListCallback = " + data);
					if(!data.equals("")){
						JSONArray jsonAry;
						try {
							jsonAry = new JSONArray(data);
							List<HashMap<String, Object>> dataList = PhotoGetListClass.getDataList(jsonAry);
							int idx = mData.size();
							mData.addAll(dataList);						
							mBitmapReadHelper.setData(mData);
							mBitmapReadHelper.getBitmap(idx, mCoverflowView.getPosition());
							airshowData(1, startCount, endCount);							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}												
				}
			};
			mGetBackupCallback.settag(2);
			mController.setCallbacks(mGetBackupCallback);
			// Same flow as the Tv source, but through the backup list callback.
			mController.getBackupMultiMediaList(2, 2043, mFilePath, mCount, 0);
		}else{
			try {
				// Any other source loads its list by file name and drops its first entry.
				mData = PhotoGetListClass.setFondData(mFileName, mContext);
				mData.remove(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			airshowData(1, startCount, endCount);
		}

		return true;
	}
	
	/*无缝连接时取下一组图片*/
	private void getNextPageData(int position){		
		// Forward case, when position is the window's last index and not the last image. With
		// start 5, size 50, position 54 and mCount 120, items 55..104 are appended and the size
		// becomes 100. At position 104, only the remaining 15 (105..119) are added.
		int startCount = 0;
		int endCount = 0;
		if(stbList.startPosition+stbList.allCount == position+1 && position+1<mCount){
			int count = (stbList.startPosition+stbList.allCount+PAGE_LIMIT) > mCount ? (mCount - (stbList.startPosition+stbList.allCount)) : PAGE_LIMIT;
			startCount = stbList.startPosition+stbList.allCount;
			endCount = startCount+count;
			stbList.allCount = stbList.allCount + count;
			airshowData(1,startCount,endCount);					
		}else if(stbList.startPosition==position && position>0 && !bPlay){			
			int startP = (stbList.startPosition-PAGE_LIMIT<=0) ? 0 : stbList.startPosition-PAGE_LIMIT;
			int p = (stbList.startPosition-PAGE_LIMIT<0) ? stbList.startPosition : PAGE_LIMIT;		
			stbList.startPosition = startP;
			stbList.position = p;
			stbList.allCount = stbList.allCount + p;
			startCount = startP;
			endCount = startCount+p;
			airshowData(0,startCount,endCount);					
		} 		
	}

	/**
	 * Sends entries start..end-1 of mData with the window state. startIndex is the relative
	 * position, lastCount the window start, and isadd is 1 for initial or forward slices and 0 for
	 * backward ones.
	 */
	private void airshowData (int airshowType, int start, int end) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", "photo");
			JSONArray jsonAry = new JSONArray();
			int serverPort = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
					"prefHttpServerPort", 8080);
			for (int i = start; i < end; i++) {
				HashMap<String, Object> map = mData.get(i);
				// Null entries are skipped, so the sent list can be shorter than end - start.
				if (map != null) {
					JSONObject itemObj = new JSONObject();
					itemObj.put("name", map.get("fileName"));
					String url = (String) map.get("bigSrc");
					// A bigSrc without "http" is treated as a local path. It becomes a URL on this
					// device's HTTP server under /image/, with the path Base64-encoded without
					// line breaks, on the configured port (default 8080).
					if(url.indexOf("http") < 0) {
						url = "http://" + Utility.getLocalIpAddress() + ":" + serverPort + "/image/" + Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
						}
					itemObj.put("url", url);
					jsonAry.put(itemObj);
				}
			}
			jsonObj.put("list", jsonAry);
			jsonObj.put("startIndex", "" + stbList.position); // position
			jsonObj.put("totalCount", "" + mCount); // totalcount
			jsonObj.put("lastCount", "" + stbList.startPosition); // lastcount
			jsonObj.put("isadd", airshowType);
			jsonObj.put("isPlay", bPlay ? 1 : 0);
			
			Log.i(TAG, "jsonObj ===================== " + jsonObj);
			mController.setSTBMediaList(jsonObj.toString().replaceAll("\\/", "/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Sizes are read once the window has focus, when the view has been laid out. Focus also
		// returns after the settings screen, and the coverflow is then set back to mPosition.
		if(hasFocus){
			getWidthHeight();
			mBitmapReadHelper.setWidthAndHeight(viewWidth, viewHeight);
			mCoverflowView.setPosition(mPosition);  
		}
	}

	private void getWidthHeight(){
		viewWidth = mCoverflowView.getWidth();
		viewHeight = mCoverflowView.getHeight();
		Log.d(TAG, " viewWidth: "+viewWidth+" viewHeight: "+viewHeight);
	}
	
	
	@Override
	protected void onResume() {
		// Pairs with unregisterSensorService in onPause, so the sensor is only listened to while
		// the activity is in front.
		mSensorUtil.registerSensorService();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause: " + this.isFinishing());
        /*手机sensor管理 */
		mSensorUtil.unregisterSensorService();		
        super.onPause();		
	}	
	
	@Override
	public void onLowMemory() {
		Log.e(TAG, "====================onLowMemory==================");
		super.onLowMemory();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {		
		Log.d(TAG, "----onStop----");
		super.onStop();
	}

	/**
	 * Teardown order: pause if playing, stop the photo show, drop the callbacks, stop the music,
	 * then release the bitmap helper and the coverflow view.
	 */
	private void clear(){
		/*后台播放音乐释放*/
		if (bPlay) {
			pausePlay();
		} 		
		MultiMediaCtrlObj ctrlObj2 = new MultiMediaCtrlObj("photo", "stop", null);
		mController.setSTBMediaCtrl(ctrlObj2);
		Log.d(TAG, "mController STOP");
		mController.removeCallbacks(mGetPhotoStatusCallBack);						
		Log.d(TAG, "mController removeCallbacks");
		// initData sets at most one of the two list callbacks, by source type.
		if(mGetRemoteCallback != null){
			mController.removeCallbacks(mGetRemoteCallback);						
		}else if(mGetBackupCallback != null){
			mController.removeCallbacks(mGetBackupCallback);
		}
		mController.stopBackgroundMusic();
					
		mBitmapReadHelper.destory();
		mCoverflowView.destory();

		bClear = true;
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "-----------onDestroy: ----------");	
		if(!bClear){
			clear();
		}
		// Dropped after clear, which is the last user of the controller here.
		mContext = null;
		super.onDestroy();				
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The bottom bar is re-laid out for either orientation; other orientations do nothing.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLinearBottom.requestLayout();
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mLinearBottom.requestLayout();
		}
		Log.d(TAG, "onConfigurationChanged: viewWidth: "+viewWidth+" viewHeight: "+viewHeight);
	}

	/*暂停图片播放*/
	private void pausePlay(){
		// Besides the pause, it sends "stop query status", ending the status queries that play
		// started.
		bPlay = false;
		mStartBtn.setImageResource(R.drawable.airshow_button_play);						
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("photo", "pause", null));
		mController.setSTBMediaCtrl(new MultiMediaCtrlObj("photo", "stop query status", null));
	}
	
	//******************************************************************************
	class STBList{
	/**
	 * allCount is the window size, startPosition the absolute index of its first image, and
	 * position the current image's index relative to that start.
	 */
	private int allCount;	
	private int startPosition;	
	private int position;

	public STBList(){
		this.startPosition = 0;
		this.position = 0;
	}
	
	public STBList(int startP, int p){
		this.startPosition = startP;
		this.position = p;
	}	
}
	
	/**
	 * Updates the "n / total" counter from position messages sent by setPosition.
	 */
	class MainThreadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DRAW_POSITION: {
				// The position arrives boxed in msg.obj and is parsed back from its string form.
				int position = Integer.parseInt(msg.obj.toString());
				mBottomTextView.setText(((position + 1) + " / " + mCount));
			}
				break;
			
			}

		}
	}

	public class AirshowCoverflowViewAdapter implements CoverflowView.CoverflowViewAdapter {

		@Override
		public int getCount() {
			// getCount is the total, while getSize is how many entries are loaded so far.
			return mCount;
		}

		@Override
		public int getSize() {
			return mData.size();
		}

		@Override
		public Bitmap getBitmap(int idx, int position) {
			// Each bitmap request may grow the window first. Indexes outside the loaded data give
			// null, as they do before a remote list arrives.
			getNextPageData(position);
			return idx >= 0 && idx < mData.size() ? mBitmapReadHelper.getBitmap(idx, position) : null;
		}
	}

	private class AirshowCoverflowViewListener implements CoverflowView.CoverflowViewListener {

		@Override
		public void toggleShowSideBar() {
			// Running animations are cleared, so a toggle during an animation starts from a clean
			// state.
			if (mLinearTop.getAnimation() != null) {
				mLinearTop.clearAnimation();
			}
			if (mLinearBottom.getAnimation() != null) {
				mLinearBottom.clearAnimation();
			}
			// When the bars are shown, the top bar slides up and the bottom bar slides down by
			// their own heights over 500 ms, and each becomes GONE when its animation ends.
			if (mLinearTop.getVisibility() != View.GONE) {
				TranslateAnimation topAnimation = new TranslateAnimation(0f, 0f, 0f, -mLinearTop.getHeight());
				topAnimation.setDuration(500);
				topAnimation.setFillAfter(true);
				topAnimation.setZAdjustment(TranslateAnimation.ZORDER_TOP);
				Animation.AnimationListener animationListener = new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mLinearTop.setVisibility(View.GONE);
					}
				};
				topAnimation.setAnimationListener(animationListener);
				mLinearTop.startAnimation(topAnimation);

				TranslateAnimation bottomAnimation = new TranslateAnimation(0f, 0f, 0f, mLinearBottom.getHeight());
				bottomAnimation.setDuration(500);
				bottomAnimation.setZAdjustment(TranslateAnimation.ZORDER_TOP);
				Animation.AnimationListener bottomAnimationListener = new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mLinearBottom.setVisibility(View.GONE);
					}
				};
				bottomAnimation.setAnimationListener(bottomAnimationListener);
				mLinearBottom.startAnimation(bottomAnimation);
			} else {
				// When the bars are hidden, both are made visible and slid back from off-screen to
				// their places.
				mLinearTop.setVisibility(View.VISIBLE);
				mLinearBottom.setVisibility(View.VISIBLE);
				TranslateAnimation topAnimation = new TranslateAnimation(0f, 0f, -mLinearTop.getHeight(), 0f);
				topAnimation.setDuration(500);
				topAnimation.setFillAfter(true);
				topAnimation.setZAdjustment(TranslateAnimation.ZORDER_TOP);
				mLinearTop.startAnimation(topAnimation);

				mLinearBottom.setVisibility(View.VISIBLE);
				TranslateAnimation bottomAnimation = new TranslateAnimation(0f, 0f, mLinearBottom.getHeight(), 0f);
				bottomAnimation.setDuration(500);
				bottomAnimation.setFillAfter(true);
				bottomAnimation.setZAdjustment(TranslateAnimation.ZORDER_TOP);
				mLinearBottom.startAnimation(bottomAnimation);
			}
		}

		@Override
		public void setPosition(int position) {
			// The counter is updated through the main-thread handler, so the TextView is only
			// touched on that thread whichever thread calls this.
			mPosition = position;
			Message.obtain(mMainThreadHandler, MSG_DRAW_POSITION, position).sendToTarget();
		}

		@Override
		public void move(float dx, float dy, int flag) {		
			// Deltas and the flag are joined with commas; dx 10.0, dy -4.0 and flag 0 give
			// "10.0,-4.0,0".
			MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "move", ""+dx+","+dy+","+flag);
			mController.setSTBMediaCtrl(ctrlObj);
		}
		
		@Override
		public void zoom(float scale, float dx, float dy, int flag) {
			MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "zoom", ""+scale+","+dx+","+dy+","+flag);
			mController.setSTBMediaCtrl(ctrlObj);
		}
		
		@Override
		public void stopPlay() {
			// Unlike getNextPageData, this pauses first and then extends the window backward when
			// the current image is the window start, using the same arithmetic.
			if (bPlay) { // 暂停
				pausePlay();
				if (stbList.startPosition == mPosition && mPosition > 0) {

					int startP = (stbList.startPosition - PAGE_LIMIT <= 0) ? 0 : stbList.startPosition - PAGE_LIMIT;
					int p = (stbList.startPosition - PAGE_LIMIT < 0) ? stbList.startPosition : PAGE_LIMIT;
					stbList.startPosition = startP;
					stbList.position = p;
					stbList.allCount = stbList.allCount + p;
					int startCount = startP;
					int endCount = startCount + p;
					airshowData(0, startCount, endCount);
				}
			}
		}
		
		@Override
		public void next() {
			// Only while paused. The box gets the relative index plus one (position 25 sends
			// "26"), and the local relative position follows.
			if (!bPlay) {
				MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "number", "" + (stbList.position + 1));
				mController.setSTBMediaCtrl(ctrlObj);
				stbList.position++;
			}
		}

		@Override
		public void prev() {
			if (!bPlay) {
				MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "number", "" + (stbList.position - 1));
				mController.setSTBMediaCtrl(ctrlObj);
				stbList.position--;
			}
		}
	
		@Override
		public void onSizeChange(int w, int h) {
			// Keeps the rotation pivot and the helper's bitmap size in step with the view.
			viewWidth = w;
			viewHeight = h;
			mBitmapReadHelper.setWidthAndHeight(viewWidth, viewHeight);
		}

	}
	
	private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener() {
		
		@Override
		public boolean onAirShow() {
			// Sends the next relative index while paused and advances the coverflow by one; it
			// always returns true, and onMobileShow returns false.
			if (!bPlay) {
				MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "number",
						"" + (stbList.position + 1));
				mController.setSTBMediaCtrl(ctrlObj);						
				mCoverflowView.setPosition(mPosition + 1);						
			}			
			return true;
		}
		
		@Override
		public boolean onMobileShow() {
			return false;
		}
	};	
}
