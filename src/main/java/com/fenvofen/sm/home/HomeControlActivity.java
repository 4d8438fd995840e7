/*
 * Main menu of the remote app: a grid of nine entries opens feature screens, and a header shows
 * whether a receiver is connected. The grid is built from three parallel arrays of labels, icons
 * and target activity classes, all read by grid position. Connection state is shared through the
 * static ConnectUtil.currentState, which creation resets to 0 and a successful host-name reply
 * sets to 2, unlocking the entries other than settings. Each resume applies the shortcut and
 * notification preferences, then requests the host name again.
 */
package com.fenvofen.sm.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.backup.BackUpActivity;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.connect.ConnectActivity;
import com.fenvofen.sm.extra.ExtraActivity;
import com.fenvofen.sm.httpprotocol.HttpProtocol;
import com.fenvofen.sm.music.MusicActivity;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.notification.SparkNotification;
import com.fenvofen.sm.photo.PhotoFolderNewActivity;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.remote.ShortcutToolService;
import com.fenvofen.sm.setting.SMSysApplication;
import com.fenvofen.sm.setting.SettingActivity;
import com.fenvofen.sm.touchpad.TouchpadActivity;
import com.fenvofen.sm.tv.EpgMainActivity;
import com.fenvofen.sm.video.VideoMainActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeControlActivity extends Activity {
	private static final String TAG = "HomeControlFragment";
	private GridView gridView;
	private Context mContext;
	/**
	 * Set true by a successful host-name reply; reset to false at each resume and on the handled
	 * error codes.
	 */
	public static Boolean isGetHostNameSuccess = false;

	private TextView homeHostText;
	private TextView homeHostTextTop;
	private ImageView homeConstansBtn;

	private SparkController sc = null;
	private SimpleAdapter mAdapter = null;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	/**
	 * names, sources and classes are read with the same index, so they must keep the same length
	 * and order; index 7 is the settings entry that the click handler always allows.
	 */
	private int names[] = { R.string.home_remote_control,
			R.string.home_touchpad, R.string.home_mobile_tv,
			R.string.home_video, R.string.home_music, R.string.home_photos,
			R.string.home_auto_backup, R.string.setting,
			R.string.extra_title };

	private int sources[] = { R.drawable.home_clickable_selector_1,
			R.drawable.home_clickable_selector_2,
			R.drawable.home_clickable_selector_3,
			R.drawable.home_clickable_selector_4,
			R.drawable.home_clickable_selector_5,
			R.drawable.home_clickable_selector_6,
			R.drawable.home_clickable_selector_7,
			R.drawable.home_clickable_selector_8,
			R.drawable.home_clickable_selector_9 };

	private Class<?> classes[] = { RemoteActivity.class,
			TouchpadActivity.class, EpgMainActivity.class,
			VideoMainActivity.class, MusicActivity.class,
			PhotoFolderNewActivity.class, BackUpActivity.class,
			SettingActivity.class, ExtraActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// State 0 means not connected; the connect screen is opened, but this activity still
		// finishes its own setup below.
		if (ConnectUtil.currentState == 0) {

			Intent intent = new Intent(HomeControlActivity.this,
					ConnectActivity.class);

			intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP
					);
			startActivity(intent);
		}

		SMSysApplication.getInstance(getApplicationContext()).addActivity(this);
		Controller.clearQueryMediaStatus();

		setContentView(R.layout.home_main);
		setUpViews();
	}
    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        EasyTracker.getInstance(this).activityStart(this);
      }

    @Override
    public void onStop() {
      super.onStop();

      // Google Analytics
      EasyTracker.getInstance(this).activityStop(this);
    }
	// 获取状态栏高度
	public int getStatusBarHeight() {
		 // Looks up the platform status_bar_height dimension by name and returns 0 when no
		 // resource id is found, in which case the grid uses the full display height.
		 int result = 0;
		    int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
		    if (resourceId > 0) {
		        result = getResources().getDimensionPixelSize(resourceId);
		    }
		    return result;
	}
  
	private void setUpViews() {

		
		 Display display = getWindowManager().getDefaultDisplay();
		 Point size = new Point();
		 display.getSize(size);
		 // Worked example for the grid height below: display 1920 px, status bar 120 px and
		 // density 3 give htmlHeight 1800, then 11*1800/16 = 1237.5, minus 405, plus 1 = 833.5,
		 // truncated to 833; the view binder then gives each cell 833/3 = 277 px.
		 int displayHeight = size.y;
		// 去掉状态栏后的高度
		int htmlHeight = displayHeight - getStatusBarHeight();
		// GridView高度：去掉状态栏后高度的11/16再减去135dp
		int mGridViewHeight = (int) (11.0f * htmlHeight / 16.0f - 135 * getResources()
				.getDisplayMetrics().density + 1);

		this.mContext = this;

		homeConstansBtn = (ImageView) this.findViewById(R.id.homeConstansBtn);
		homeHostTextTop = (TextView) this.findViewById(R.id.homeHostTextTop);
		homeHostText = (TextView) this.findViewById(R.id.homeHostText);

		// Every creation marks the device unconnected; only getHostNameCallback moves the state to
		// 2, so the grid stays locked until a host name arrives.
		ConnectUtil.currentState = 0;

		gridView = (GridView) findViewById(R.id.MainActivityGrid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// 设置项始终可用，其余项需已连接设备
				if ((position == 7)
						|| ((sc != null) && (ConnectUtil.currentState == 2) && (homeHostTextTop
								.getVisibility() != View.GONE))) {
					
					// The other entries open only when a controller exists, the state is 2 and the
					// connected marker is visible.
					Intent intent = new Intent();
					intent.setClass(mContext, classes[position]);
					startActivity(intent);
					
				}
			}
		});

		if (mAdapter == null) {
			list.clear();
			for (int i = 0; i < names.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", getResources().getString(names[i]));
				map.put("source", sources[i]);
				list.add(map);
			}
			mAdapter = new SimpleAdapter(this, list, R.layout.home_grid_children,
					new String[] { "name", "source" }, new int[] {
							R.id.grid_children_text, R.id.grid_children_img });

			mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					// For the image view the parent cell is sized to a third of the computed grid
					// height; returning false lets SimpleAdapter still bind the text and image
					// itself.
					if ((view.getId() == R.id.grid_children_img)) {
						ViewGroup.LayoutParams lp = ((View) view.getParent())
								.getLayoutParams();
						lp.height = mGridViewHeight / 3;
						((View) view.getParent()).setLayoutParams(lp);
					}
					return false;
				}
			});
			gridView.setAdapter(mAdapter);
		}
		
		
		
		homeConstansBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clear cache
				HttpProtocol.clearCommand();
				// Same flags as in onCreate; NO_HISTORY keeps the connect screen out of the back
				// stack once the user leaves it.
				Intent intent = new Intent();
				intent.setClass(mContext, ConnectActivity.class);
				
				intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP
						);
				startActivity(intent);
			}
		});
		
		sc = SparkRemoteControlService.getController(mContext);
		if (sc != null) {
			sc.checkUpdate(false);
		}
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		// The host-name callback is unregistered only when a host is set and a controller was
		// obtained; the shortcut service is stopped in every case.
		if ((SparkRemoteControlService.HOST != null)
				&& (null != sc)) {
			sc.removeCallbacks(myOtherCallback);
			
		}
		
		Intent intent = new Intent(this, ShortcutToolService.class);
		stopService(intent);
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		System.gc();
		
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The shortcut preference defaults to on and the notification preference to off when
		// neither has been saved.
		boolean shortcutFunctionSwitch = mPrefs.getBoolean("shortcutFunction",
				true);
		Intent intent = new Intent(this, ShortcutToolService.class);

		if (shortcutFunctionSwitch) {
			startService(intent);
			Log.i(TAG, "shortcutFunctionSwitch = " + shortcutFunctionSwitch);
		} else {
			stopService(intent);
			Log.i(TAG, "shortcutFunctionSwitch = " + shortcutFunctionSwitch);
		}
		
		// notification
		boolean cb = mPrefs.getBoolean("notificationSetting", false);
		if (cb) {
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(NOTIFICATION_SERVICE);
			SparkNotification.show(getApplicationContext(), nm);
		} else {
			SparkNotification.cancel();
		}
		
		//get hostName
		isGetHostNameSuccess = false;
		// A host-name request is sent when a host address is set or Controller.isConnectToInternet
		// is true, registering myOtherCallback first so the reply reaches the header; with
		// neither, the header keeps its last state.
		if (SparkRemoteControlService.HOST != null && !SparkRemoteControlService.HOST.equals("")) {
			sc = SparkRemoteControlService.getController(mContext);
			sc.setCallbacks(myOtherCallback);
			sc.getHostName();
		}else if (Controller.isConnectToInternet) {
			sc = SparkRemoteControlService.getController(mContext);			
			sc.setCallbacks(myOtherCallback);
			sc.getHostName();
		}
		
		super.onResume();
	}

	/**
	 * callback when get hostName
	 */
	OtherCallback.GetHostNameCallback myOtherCallback = new OtherCallback.GetHostNameCallback() {

		// Success path: shows the host name in green on one ellipsized line and sets state 2,
		// which unlocks the grid entries.
		public void getHostNameCallback(String data) {
			
			homeHostTextTop.setVisibility(View.VISIBLE);// 显示标志
			homeConstansBtn.setBackgroundResource(R.drawable.homepage_connect);// 连接设备的小主机
			homeHostText.setSingleLine(true);// 限定只显示一行
			homeHostText.setEllipsize(TextUtils.TruncateAt.END);// 连接设备的名称后加省略号
			homeHostText.setText(data);
			homeHostText.setTextColor(mContext.getResources().getColor(R.color.green));// 设置连接设备的名称字体颜色
			isGetHostNameSuccess = true;
			ConnectUtil.currentState = 2;
		}

		public void handleException(int exCode) {
			
			// Only codes 303, 301 and 400 switch the header to the unconnected look and reset the
			// state to 0; any other code leaves the header and state unchanged.
			if ((exCode == 303)
					|| (exCode == 301)
					|| (exCode == 400)
			) {

				homeConstansBtn.setBackgroundResource(R.drawable.homepage_unconnect);// 连接设备的小主机
				homeHostText.setTextColor(mContext.getResources().getColor(R.color.red));// 设置连接设备的名称字体颜色
				homeHostTextTop.setVisibility(View.GONE);// 隐藏标志
				homeHostText.setText(R.string.home_ununited);// 未连接设备
				isGetHostNameSuccess = false;
				ConnectUtil.currentState = 0;
			}
		}
	};
}
