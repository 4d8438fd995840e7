/*
 * Keeps a floating shortcut window on screen while this application is in front. Once started, a
 * timer checks the top task every second and posts either a show or a remove to the handler, so
 * the window manager is only touched on that handler's thread. The window's position is saved to
 * the "shortcut" preferences on removal and reused the next time it is shown.
 */
package com.fenvofen.sm.remote;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import io.vov.vitamio.utils.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShortcutToolService extends Service {
	private Context mContext;
	private ActivityManager mActivityManager;
	private WindowManager mWindowManager;
	private ShortcutView mShortcutView;
	private SharedPreferences mSP;
	/**
	 * Created with the service, so posted runnables run on the thread that created it, not on the
	 * timer thread.
	 */
	private Handler mHandler = new Handler();
	private Timer mTimer;
	private TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			if (isInApplication()) {
				//显示浮动窗口
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ShowView();
					}
				});
			} else {
				//隐藏浮动窗口
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeView();
					}
				});
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onStart(Intent intent, int startId) {
		// Runs on every start request; init only creates and schedules the timer when none exists,
		// so repeat starts don't add a second one.
		init();
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.d("ShortcutToolService", "---onDestroy--");
		// The task and timer are stopped before removeView, so no tick can re-show the window
		// after it is removed and its position saved.
		mTimerTask.cancel();
		mTimer.cancel();
		mTimer = null;
		removeView();
		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	private void init() {
		mContext = getApplicationContext();
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mSP = mContext.getSharedPreferences("shortcut", MODE_PRIVATE);
		
		if(mTimer==null){
			mTimer = new Timer("ShortcutToolService");
			mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
		}
	}

	private void ShowView() {
		// Does nothing while a window is already attached, so each tick that finds the app in
		// front doesn't add another view.
		if (mShortcutView == null) {
			final int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
			final int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
			
			mShortcutView = new ShortcutView(mContext);
			
			WindowManager.LayoutParams viewLayoutParams = new WindowManager.LayoutParams();
			viewLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;//2002
			viewLayoutParams.format = PixelFormat.RGBA_8888;
			// Not focusable and not touch-modal, so the window never takes key input and touches
			// outside it pass to whatever lies beneath.
			viewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
									 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			viewLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			viewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			viewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			viewLayoutParams.x = mSP.getInt("x", screenWidth);
			// Without a saved position, x defaults to the screen width and y to half the height
			// minus 200, e.g. 440 on a 1280-pixel-high display.
			viewLayoutParams.y = mSP.getInt("y", screenHeight / 2 - 200);
			
			mWindowManager.addView(mShortcutView, viewLayoutParams);
		}
	}

	private void removeView() {
		if (mShortcutView != null) {
			WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) mShortcutView.getLayoutParams();
			SharedPreferences.Editor editor = mSP.edit();
			editor.putInt("x", wlp.x);
			editor.putInt("y", wlp.y);
			editor.commit();
			mWindowManager.removeView(mShortcutView);
			mShortcutView = null;
		}
	}
	
	private boolean isInApplication() {
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		String pkgName = rti.get(0).topActivity.getPackageName();
		String className = rti.get(0).topActivity.getShortClassName();
		// True only when the top activity belongs to this package and is none of the six listed
		// activities, so the window hides over those and over other apps.
		if (pkgName.equals(getPackageName())
				&& className.equals(".tv.TvPlayerActivity") == false
				&& className.equals(".video.VideoPlayActivity") == false
				&& className.equals(".photo.BrowserActivity") == false
				&& className.equals(".photo.BrowserAirShowActivity") == false
				&& className.equals(".video.VideoControlActivity") == false
				&& className.equals(".music.MusicControlActivity") == false) {
			return true;
		}
		return false;
	}

}
