/*
 * Runs a background music player that is driven entirely by broadcasts. onCreate registers a
 * permission-guarded receiver for the control actions, creates one MediaPlayer and listens to the
 * phone's call state. The receiver stores the playlist (maps keyed by SONG_PATH and similar), the
 * current index and the play mode, then calls openFile. openFile resets, prepares and starts the
 * player, broadcasts the track info and starts a once-per-second progress loop on the handler. On
 * completion, mPlayMode picks the next index; open failures go through playNext. The play mode is
 * saved to preferences and reloaded when a list is initialised.
 */
package com.fenvofen.sm.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.util.StringsUtil;

import io.vov.vitamio.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MediaMusicPlaybackService extends Service {
	private final String TAG = "MediaMusicPlaybackService-";
	/**
	 * The service's own play flag, separate from mp.isPlaying(). The progress loop needs both to
	 * be true; mode 3 clears it at the end of the list, and call handling toggles it.
	 */
	private boolean isPlaying = true; //播放器状态
	private boolean isPause = false ; //是否暂停
	/**
	 * Set only when a ringing call paused playback, so that returning to idle resumes only in that
	 * case.
	 */
	private boolean isCalling = false; //来电时是否暂停了播放
	
	private MusicControlReceiver musicControlReceiver;
	
	private TeleListener teleListener;
	/**
	 * Consecutive open failures. openFile clears it on success, and playNext stops retrying once
	 * it reaches the list size.
	 */
	private int mFailCount = 0;
	
	/**
	 * Index into mCurrentPlayList. It is set by MUSIC_PLAY_URL and MUSIC_LIST_INIT and moved by
	 * completion, previous/next and playNext.
	 */
	private int mMusicNum = 0;  //当前播放曲目序号
	private int mPlayMode = 0; //播放模式  0单曲 1顺序循环 2随机 3顺序播放
	private List<HashMap<String, Object>> mCurrentPlayList ; //当前播放列表
	
	private MediaPlayer mp = null;
	private SharedPreferences musicPreferences;
	private SharedPreferences.Editor musicEditor;
	
	@Override
	public void onCreate() {
		Log.i(TAG,"MediaMusicPlaybackService-onCreate()");
		musicControlReceiver = new MusicControlReceiver();
		IntentFilter musicControlFilter=new IntentFilter(); 
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_PAUSE");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_PLAY");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_PLAY_URL");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_PLAY_PRE");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_PLAY_NEXT");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_LIST_INIT");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_UPDATE_PLAYMODEL");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_SAVE_DATA");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_SEEK_START");
		musicControlFilter.addAction("fenvofen.intent.action.MUSIC_SEEK_STOP");
		// Only senders holding StringsUtil.music_permission can deliver these actions.
		this.registerReceiver(musicControlReceiver, musicControlFilter, StringsUtil.music_permission, null);
		
		musicPreferences = this.getSharedPreferences("music", 0);
		musicEditor = musicPreferences.edit();
		
		if(mp != null){
			mp.reset();
			mp.release();
			mp = null;
		}
		
		mp = new MediaPlayer();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer arg0) {
				Log.i(TAG, "play model=="+mPlayMode);
				// MUSIC_PLAY_END goes out before the next track is chosen, including when mode 3
				// has reached the last track.
				Intent intent = new Intent();
	        	intent.setAction("fenvofen.intent.action.MUSIC_PLAY_END");
	        	sendBroadcast(intent);
	        	
				if(mCurrentPlayList!=null ){
					switch(mPlayMode){
					case 0:
						String path = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
						openFile(path);
						break;
					case 1:
						mMusicNum++;
						// Wraps around: with 3 songs, index 2 becomes 3, which is reset to 0.
						if(mMusicNum>mCurrentPlayList.size()-1)mMusicNum = 0;
						String path1 = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
						openFile(path1);
						break;
					case 2:
						Random random = new Random(System.currentTimeMillis());
						// nextInt() may be negative, so the remainder lies in (-size, size) and
						// abs maps it to 0..size-1; for example, -7 % 3 = -1 gives 1. The same
						// track can be picked again.
						mMusicNum = Math.abs(random.nextInt() % mCurrentPlayList.size());
						String path3 = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
						openFile(path3);
						break;
					case 3:
						mMusicNum++;
						// Sequential mode stops after the last track: the index stays at size-1,
						// no file is opened, and clearing isPlaying lets the progress loop lapse.
						if(mMusicNum>mCurrentPlayList.size()-1){
							mMusicNum = mCurrentPlayList.size()-1;
							isPlaying = false;
						}else{
							String path2 = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
							openFile(path2);
						}
						break;
					}
				}
			}
			
		});
		// Returning true marks server-died as handled. For any other code it returns false, which
		// makes MediaPlayer call the completion listener, so playback advances according to the
		// play mode.
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean flag = false;
				switch(what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						Log.d(TAG, "Error: MediaPlayer.MEDIA_ERROR_SERVER_DIED,"+extra);
						flag = true;
						break;
					default :
						Log.d(TAG, "Error: "+what+","+extra);
				}
				return flag;
			}
		});

		TelephonyManager mTelephonyMgr =(TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE); 
		teleListener = new TeleListener();
		mTelephonyMgr.listen(teleListener, 
			PhoneStateListener.LISTEN_CALL_STATE); 
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "service Onstart");
		super.onStart(intent, startId);
	}
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"MediaMusicPlaybackService-onBind()");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG,"MediaMusicPlaybackService-onUnbind()");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"MediaMusicPlaybackService-onDestroy()");
		// Stops the progress loop before the player is released, because the runnable reads mp.
		if(handler != null) handler.removeCallbacks(updateThread);
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_NONE);
		if(mp != null){
			mp.reset();
			mp.release();
			mp = null;
		}
		unregisterReceiver(musicControlReceiver);
		// Persists the play mode as the service shuts down.
		saveData();
		super.onDestroy();
	}
	/**
	 * Only the play mode is stored here; the last SONG_PATH is written in updateMusicUI.
	 */
	private void saveData(){
		musicEditor.putInt("playModel", mPlayMode);
		musicEditor.apply();
	}
	public boolean openFile(String path) {     
        try {
        	if(mp == null) Log.i(TAG, "mp == null");
        	mp.reset();
        	if (path.startsWith("content://")) {
				mp.setDataSource(this, Uri.parse(path));
			} else {
				mp.setDataSource(path);
				Log.i(TAG,"path ="+path);
			}
        	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		// After reset() the player is not playing, so prepare() runs here and blocks until the
    		// source is ready.
    		if(!mp.isPlaying()){
    			 mp.prepare();
    		}
    		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer arg0) {
				}
			});
			mp.seekTo(0);
			mp.start();
			isPlaying = true;
			mFailCount = 0;
			// getDuration() is valid once prepared. It is passed as a fallback for list entries
			// without a stored time.
			updateMusicUI(path,mp.getDuration());
			isPause = false;
			// Restarts the progress loop, which stops rescheduling itself whenever playback halts.
			handler.post(updateThread);
			Intent intent = new Intent();
			intent.setAction("fenvofen.intent.action.MUSIC_PLAY_START");
			this.sendBroadcast(intent);
        } catch (IOException ex) {
			ex.printStackTrace();
			// On an IO or argument error it moves on to the next track. playNext may call openFile
			// again, and that recursion is bounded by mFailCount.
			playNext();
			return false;
        } catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			playNext();
			return false;
        }
        return true;
    }
	/**
	 * Advances the index with wrap-around and retries. Example with 3 songs: the failures raise
	 * mFailCount to 1 and then 2, each time reopening; the third failure reaches 3, resets the
	 * counter and gives up. Each nested failure shows its own toast.
	 */
	private void playNext(){
		isPlaying=false;
		mMusicNum++;
		if(mMusicNum>mCurrentPlayList.size()-1)mMusicNum = 0;
		String path1 = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
		if(++mFailCount < mCurrentPlayList.size()) openFile(path1);
		else mFailCount = 0;
		Toast.makeText(this.getBaseContext(), getBaseContext().getString(R.string.music_error_toast), Toast.LENGTH_SHORT).show();
	}
	public boolean isPlaying() {
		return mp.isPlaying();
	}
	/**
	 * Calling prepare() after stop() lets the player be started again from 0. This also tears down
	 * the progress loop and its handler.
	 */
	public void stop() {
		if(mp != null){
			mp.stop();
			isPlaying = false;
			isPause = false;
			try {
				mp.prepare();
				mp.seekTo(0);
				handler.removeCallbacks(updateThread);
				updateThread = null;
				handler = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	public void pause() {
		if(mp != null){
			mp.pause();
			isPause=true;
		}
	}
	public void play() {
		Log.i(TAG,"MediaMusicPlaybackService-play()");
		if(mp != null){
			mp.start();
			// Reposts the progress loop, which lapsed while paused because mp.isPlaying() was
			// false.
			isPlaying = true;
			isPause = false;
			handler.post(updateThread);
		}
	}

	public void reset() {
		mp.reset();
	}


	public int duration() {
		return mp.getDuration();
	}


	public int position() {
		return mp.getCurrentPosition();
	}


	public void seek(int pos) {
		try {
			mp.seekTo(pos);
			
		} catch (Exception e) {
			Log.e(TAG, "error=="+e.getLocalizedMessage());
		}
	}


	public void setShuffkeMode(int shufflemode) {
		
	}

	public int getShuffleMode() {
		return 0;
	}


	public void setLooping(boolean flag) {
		mp.setLooping(flag);
	}
	/**
	 * Created while the service is constructed, so the runnable runs on the main thread.
	 */
	Handler handler = new Handler();
	Runnable updateThread= new Runnable(){      
        public void run(){
        	
	        // Reschedules itself only while both flags are true; play() and openFile() post it
	        // again.
	        if(isPlaying && mp.isPlaying()){
		        int time = mp.getCurrentPosition();            
		        // Fraction of the track played, for example 30000 ms of 120000 ms gives 0.25. time
		        // is in milliseconds.
		        float seek=Float.parseFloat(String.valueOf(time))/mp.getDuration();
		        Intent intent = new Intent();
		        Bundle songBundle = new Bundle();
		        songBundle.putFloat("seek", seek);
		        songBundle.putInt("time", time);
		        intent.putExtras(songBundle);
		        intent.setAction("fenvofen.intent.action.MUSIC_PROGRESS");
		        sendBroadcast(intent);
		        
		        handler.postDelayed(updateThread, 1000); 
	        }
        }      
    };
    private class MusicControlReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			Bundle bundle = intent.getExtras();
			if(action.equals("fenvofen.intent.action.MUSIC_PLAY")){
				play();
			}else if(action.equals("fenvofen.intent.action.MUSIC_PAUSE")){
				pause();
			}else if(action.equals("fenvofen.intent.action.MUSIC_PLAY_URL")){
				// PLAY_URL replaces the path, index and whole list, then starts playback at once.
				String path = bundle.getString("SONG_PATH");
				mMusicNum = bundle.getInt("SONG_NUM");
				mCurrentPlayList = (List<HashMap<String, Object>>) bundle.getSerializable("SONG_LIST");
				openFile(path);
			}else if(action.equals("fenvofen.intent.action.MUSIC_UPDATE_PLAYMODEL")){
				mPlayMode = bundle.getInt("playModel");
			}else if(action.equals("fenvofen.intent.action.MUSIC_PLAY_PRE")){//上一首
				// Previous clamps at index 0 instead of wrapping, while next wraps to 0.
				mMusicNum--;
				if(mMusicNum<0)mMusicNum = 0;
				String path = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
				openFile(path);
			}else if(action.equals("fenvofen.intent.action.MUSIC_PLAY_NEXT")){//下一首
				mMusicNum++;
				if(mMusicNum>mCurrentPlayList.size()-1)mMusicNum = 0;
				String path = String.valueOf(mCurrentPlayList.get(mMusicNum).get("SONG_PATH"));
				openFile(path);
			}else if(action.equals("fenvofen.intent.action.MUSIC_SAVE_DATA")){
				saveData();
			}else if(action.equals("fenvofen.intent.action.MUSIC_LIST_INIT")){
				mCurrentPlayList = (List<HashMap<String, Object>>) bundle.getSerializable("SONG_LIST");
				// Falls back to mode 3 (sequential) when no mode has been saved.
				mPlayMode = musicPreferences.getInt("playModel", 3);
				mMusicNum = bundle.getInt("SONG_NUM");

				Intent isPlayIntent = new Intent("fenvofen.intent.action.MUSIC_IS_PLAY");
				Bundle isPlayBundle = new Bundle();
				// Replies with the player's real state so the UI can sync itself with it.
				isPlayBundle.putBoolean("isPlaying", isPlaying());
				isPlayIntent.putExtras(isPlayBundle);
				sendBroadcast(isPlayIntent);
				
			}else if(action.equals("fenvofen.intent.action.MUSIC_SEEK_START")){
				// Pausing during a drag stops the progress broadcasts. SEEK_STOP resumes only if
				// the sender says playback was running.
				pause();
			}else if(action.equals("fenvofen.intent.action.MUSIC_SEEK_STOP")){
				int progress =bundle.getInt("progress");
				// progress is a percentage: 40 of a 200000 ms track gives 80000 ms.
				int time=(int)(mp.getDuration()*progress/100.0f);
				seek(time);
				// This local shadows the field and only carries the sender's state.
				boolean isPlaying = bundle.getBoolean("isPlaying");
		        if(isPlaying)play();
			}
			
		}
    }
    
    class TeleListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// Resumes only if the ringing state paused playback. The off-hook state is not
			// handled, so playback stays paused until the call ends.
			case TelephonyManager.CALL_STATE_IDLE:
				if (isCalling) {
					isPlaying = true;
					isCalling = false;
					play();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// Pauses only if music is actually playing and the user has not already paused it.
				if(isPlaying && !isPause){
					isCalling = true;
					isPlaying = false;
					pause();
				}
				break;
			}
		}
	}
    
	/**
	 * Broadcasts name, time, duration and path for the entry matching musicPath, and saves that
	 * path. If no entry matches, nothing is sent or saved.
	 */
	private void updateMusicUI(String musicPath,int duration){
		Intent intent = new Intent("fenvofen.intent.action.MUSIC_UPDATE_UI");
		Bundle bundle=new Bundle();
		int mCurrentPlayListSize = mCurrentPlayList.size();
		HashMap<String,Object> songHashMap = null;
		for(int i = 0; i < mCurrentPlayListSize; i++) {
			HashMap<String,Object> songMap = mCurrentPlayList.get(i);
			// There is no break, so with duplicate paths the last match wins.
			if(songMap.get("SONG_PATH").equals(musicPath)){
				songHashMap = songMap;
			}
		}
		if(songHashMap != null) {
			// SONG_DURATION is parsed from its string form.
			long musicDuration = Long.parseLong(String.valueOf(songHashMap.get("SONG_DURATION")));
			bundle.putString("musicInfo", "" + songHashMap.get("SONG_NAME"));
			String time = "" + songHashMap.get("SONG_TIME");
			// An empty or "00:00" stored time is replaced by the player's duration, and that
			// duration is also sent.
			if(time.equals("") || time.equals("00:00")) {
				time = StringUtils.generateTime(Long.parseLong(String.valueOf(duration)));
				musicDuration = duration;
			}
			bundle.putString("musicTime", time);
			bundle.putLong("musicDuration", musicDuration);
			String songPath = ""+songHashMap.get("SONG_PATH");
			bundle.putString("SONG_PATH", songPath);
			intent.putExtras(bundle);
			sendBroadcast(intent);
			musicEditor.putString("SONG_PATH", songPath);
			musicEditor.apply();
		} 
	}
}
