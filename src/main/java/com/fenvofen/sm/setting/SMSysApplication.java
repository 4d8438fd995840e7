/*
 * Keeps one process-wide list of open activities and shuts the whole app down when asked. The
 * constructor hooks activity lifecycle callbacks on the Application, so destroyed screens leave
 * the list. addActivity puts screens into the list. exit stops the three background services,
 * finishes every listed activity and then ends the process.
 */
package com.fenvofen.sm.setting;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvofen.sm.httpservice.HTTPService;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.ShortcutToolService;

import java.util.ArrayList;
import java.util.List;

public class SMSysApplication {
	/**
	 * addActivity fills this list and the destroy callback prunes it, so exit finishes only the
	 * screens that have not yet been destroyed.
	 */
	private List<Activity> mList = new ArrayList<Activity>();
	private static SMSysApplication instance;
	private Context mContext;
	private SMSysApplication(Context context) {
		mContext = context;
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
				new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity a, Bundle b) {}
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			@Override public void onActivityDestroyed(Activity a) {
				mList.remove(a);
			}
		});
	}

	/**
	 * Synchronized so that two threads making the first call at once still build a single
	 * instance. The context from that first call is kept, and contexts passed on later calls are
	 * ignored.
	 */
	public synchronized static SMSysApplication getInstance(Context context) {
		if (instance == null) {
			instance = new SMSysApplication(context);
		}
		return instance;
	}
	public void addActivity(Activity activity) {
		mList.add(activity);
	}
	public void exit() {
		try {
			Intent shortcutIntent = new Intent(mContext, ShortcutToolService.class);
			mContext.stopService(shortcutIntent);
			Intent remoteIntent = new Intent(mContext, SparkRemoteControlService.class);
			mContext.stopService(remoteIntent);
			Intent httpIntent = new Intent(mContext, HTTPService.class);
			mContext.stopService(httpIntent);
			// Null entries are skipped rather than finished.
			for (Activity activitys : mList) {
				if (activitys != null) {
					activitys.finish();
				}
			}
			mList.clear();
			ActivityManager activityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
			activityMgr.killBackgroundProcesses(mContext.getPackageName());
			System.gc();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs in finally, so the process is killed even when stopping a service,
			// finishing an activity or the sleep throws.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
