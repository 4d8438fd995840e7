/*
 * Holds one process-wide Controller and rebuilds it in onStartCommand when it is missing,
 * unconnected, or pointed at a different HOST. The port comes from the default preference
 * "prefCommandPort", which falls back to 8800. Activities reach the controller through
 * getController, which also starts HTTPService and opens ConnectActivity when no controller exists
 * yet. A Handler re-runs checkedBackup every three minutes, and the connect callback runs it again
 * after each successful connect; both use timing values from the "backup" preferences. A Wi-Fi
 * receiver resets the connection state when Wi-Fi goes down and calls handleNotLoginError when it
 * comes up.
 */
package com.fenvofen.sm.protocol;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.R;
import com.fenvofen.sm.connect.ConnectActivity;
import com.fenvofen.sm.httpprotocol.HttpProtocol;
import com.fenvofen.sm.httpservice.HTTPService;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.util.AutoBackupUtil;

import java.util.Date;

public class SparkRemoteControlService extends Service {
	private static final String TAG = "SparkRemoteControlService";

	/**
	 * Set from the "host" extra in onStart. It is read when a Controller is created or compared.
	 */
	public static String HOST = "";
	public static String stbMacAddr = "";
	public static String stbIp = "";

	private static int cmdPort = 0;

	private static Controller mController = null;

	/**
	 * The value 20000 is always replaced in checkedBackup before it is compared.
	 */
	private static int timer = 20000;

	/**
	 * 3 × 60 × 1000 = 180,000 ms between auto-backup checks.
	 */
	private static long handlerTimer = 3 * 60 * 1000;

	/**
	 * Created on the thread that runs onCreate, so timerRunnable and checkedBackup run on that
	 * thread.
	 */
	public static Handler timerHandler = null;

	/**
	 * Serializes getController only. startController locks the service instance, and
	 * getConnectedHost locks the class.
	 */
	private static final Object syncObj = new Object();

	private static AutoBackupUtil autoBackUp;
	/**
	 * The static prefs and editor are assigned in onCreate, and checkedBackup reads them.
	 */
	private static SharedPreferences pref;
	private static Editor edit;
	private static boolean isAllowAutoBackup;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reposts itself after each check, so it repeats until onDestroy removes it.
	 */
	public static Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			checkedBackup();
			timerHandler.postDelayed(SparkRemoteControlService.timerRunnable,
					handlerTimer);
		}
	};

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");

		Context mContext = getApplicationContext();
		registerReceiver(mWifiStateChangedReceiver, new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION));

		autoBackUp = new AutoBackupUtil(mContext);

		pref = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
		edit = pref.edit();
		// With no stored value, the current time is saved as the last backup time. This makes the
		// first automatic backup wait a full interval instead of comparing against 0 and firing on
		// the first check.
		long lastBackupTime = pref.getLong("lastBackupTime", 0);
		if (lastBackupTime == 0) {
			long sysTime = new Date().getTime();
			edit.putLong("lastBackupTime", new Date().getTime());
			edit.apply();
		}

		if (timerHandler == null) {
			timerHandler = new Handler();
		}

		// Removing before posting keeps at most one pending timerRunnable on the handler.
		timerHandler.removeCallbacks(timerRunnable);

		timerHandler.postDelayed(timerRunnable, handlerTimer);

		Controller
				.setConnectStatesCallback(new CallbackManager.ConnectStateCallback() {
					@Override
					public void handleDisconnectSuccess(String msg) {
					}

					@Override
					public void handleDisconnectFail(String msg) {
					}

					@Override
					public void handleConnectSuccess(String msg) {
						Log.e(TAG, "重新连接");
						// Each successful reconnect triggers an immediate backup check without
						// waiting for the three-minute timer.
						checkedBackup();
					}

					@Override
					public void handleConnectFail(String msg) {
					}
				});
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unregisterReceiver(mWifiStateChangedReceiver);
		disconnectSocket();

		// Callbacks are removed before the handler reference is cleared, so no scheduled check
		// runs after teardown.
		timerHandler.removeCallbacks(timerRunnable);
		timerHandler = null;

		autoBackUp.onPause();
		mController.releaseController();
		mController = null;
		stopForeground(true);

		ConnectUtil.resetFirstConnection();

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
		super.onStart(intent, startId);

		Notification note = new Notification(0, getString(R.string.foreground_service_started), System.currentTimeMillis());
		// Runs the service in the foreground under the string resource id, with a notification
		// that shows it is running.
		startForeground(R.string.foreground_service_started, note);

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String tmp = bundle.getString("host");
			
			if (tmp == null) {
				try {
					// Without a "host" extra, "ACTION" is mapped to Android key codes: 19 is
					// DPAD_UP, 20 is DPAD_DOWN, 24 is VOLUME_UP and 25 is VOLUME_DOWN. Other
					// values are ignored. A missing ACTION or a missing controller ends up in the
					// catch.
					String actionCode = intent.getExtras().get("ACTION").toString();
					if (actionCode.equals("ch+"))
						mController.postKey(19);
					else if (actionCode.equals("ch-"))
						mController.postKey(20);
					else if (actionCode.equals("v-"))
						mController.postKey(25);
					else if (actionCode.equals("v+"))
						mController.postKey(24);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			} else {
				HOST = tmp;
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default Service.onStartCommand calls onStart, so HOST is already updated from the
		// intent when startController reads it.
		super.onStartCommand(intent, flags, startId);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		cmdPort = preferences.getInt("prefCommandPort", 8800);
		startController(intent);
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, which restores HOST from its "host" extra.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * 创建Controller；未连接或HOST变化时重新创建
	 */
	private synchronized void startController(Intent intent) {
		// Example: if the client is connected to host "A" while HOST is now "B", the controller is
		// released and rebuilt for "B". An unconnected client yields "", which also forces a
		// rebuild. Exceptions are swallowed and leave the current controller in place.
		if (mController != null) {
			try {
				if (getConnectedHost().compareTo("") == 0) {
					mController.releaseController();
					mController = null;
					mController = new Controller(this, HOST, cmdPort);
				} else if (HOST.compareTo(mController.getClient().getHost()) != 0) {
					mController.releaseController();
					mController = null;
					mController = new Controller(this, HOST, cmdPort);
				}
			} catch (Exception e) {
			}
		} else {
			mController = new Controller(this, HOST, cmdPort);
		}
	}

	/**
	 * Controller是否初始化
	 */
	public static boolean isControllerInited() {
		if (mController != null) {
			return true;
		}
		return false;
	}

	// ***************************************************************
	// 与外界交互的中间层-------由activity通过此获取mController实例
	// ***************************************************************

	public static SparkController getController(Context context) {
		synchronized (syncObj) {
			Context mContext = context.getApplicationContext();
			Intent httpServiceIntent = new Intent(mContext, HTTPService.class);
			mContext.startService(httpServiceIntent);
			// Both paths in this branch return null. ConnectActivity opens only when the top
			// activity's class name starts with "com.fenvofen.sm".
			if (mController == null) {
				// 获取栈顶Activity
				ActivityManager activityManager = (ActivityManager) (mContext
						.getSystemService(Context.ACTIVITY_SERVICE));

				// getRunningTasks(1) returns only the most recent task. Its top activity
				// determines whether this app is in front.
				RunningTaskInfo cinfo = activityManager.getRunningTasks(1).get(
						0);
				ComponentName component = cinfo.topActivity;
				if (!component.getClassName().startsWith("com.fenvofen.sm"))
					return null;

				Intent intent = new Intent();
				intent.setClass(mContext, ConnectActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				mContext.startActivity(intent);
			} else {
				// 更新Controller关联的Context
				mController.setContext(context);
			}
		}

		return mController;
	}

	public static void setupConnection(String newHost) {
		// Does nothing when no controller exists. Connection errors are printed and not rethrown.
		if (mController != null) {
			try {
				mController.setupConnection(newHost);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static void disconnectSocket() {
		if (mController != null) {
			try {
				mController.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized static String getConnectedHost() {
		try {
			// Any exception, such as a null controller or client, yields "" instead of
			// propagating.
			return mController.getClient().getHost();
		} catch (Exception e) {
		}
		return "";
	}

	// 网络状态变化的通知处理
	private BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra defaults to UNKNOWN, so it takes the reset
			// branch.
			int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			Log.i(TAG, "WIFI state changed : " + status);

			switch (status) {
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
			case WifiManager.WIFI_STATE_ENABLING:
			case WifiManager.WIFI_STATE_UNKNOWN:
				// 0: 初始状态
				ConnectUtil.currentState = 0;
				HttpProtocol.clearCommand();
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				if (mController != null)
					mController.handleNotLoginError();
				break;
			default:
				break;
			}
		}
	};

	private static void checkedBackup() {
		String timeStr = pref.getString("backupTimer", "24");
		Log.e(TAG, "checkedBackup=================" + new Date());
		// Example: "24" gives 3,600,000 × 24 = 86,400,000 ms. If the last backup was 25 hours ago,
		// 90,000,000 > 86,400,000 and the backup runs. Intervals up to about 596 hours fit in the
		// int.
		timer = (int) (60 * 60 * 1000 * Double.parseDouble(timeStr));
		long lastBackupTime = pref.getLong("lastBackupTime", 0);
		long nowTime = new Date().getTime();
		if (lastBackupTime != nowTime && (nowTime - lastBackupTime > timer)) {
			isAllowAutoBackup = pref.getBoolean("autoBackUp", false);
			Log.e(TAG, "isAllowAutoBackup=================" + isAllowAutoBackup);
			if (isAllowAutoBackup) {
				autoBackUp.onReset();
				autoBackUp.goToBackUp(true);
				// The timestamp is updated only when a backup was actually started. With auto
				// backup off, every later three-minute tick re-evaluates the condition.
				edit.putLong("lastBackupTime", new Date().getTime());
				edit.apply();

			}
		}
	}
}
