/*
 * Builds the settings screen from six row maps, draws each row through an adapter that stores a
 * ViewHolder back into the row's map, and keeps the switch rows in step with shared preferences
 * and services. setUpViews reads the saved switch states and the cache size. After focus changes,
 * a delayed runnable places the switch knobs once the list has been laid out. Touch listeners
 * toggle switches through ViewHolder.changeSwitch, which saves the choice and applies its effect.
 * The exit button asks for confirmation before shutting the app down through SMSysApplication.
 */
package com.fenvofen.sm.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.notification.SparkNotification;
import com.fenvofen.sm.remote.ShortcutToolService;
import com.fenvofen.sm.uploadimage.ImageFileCache;
import com.fenvofen.sm.util.FileUtil;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings list with three persisted switches (notification, shortcut tool, remote vibrator),
 * entries that open the about and language screens, and an entry that clears the image cache.
 */
public class SettingActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	private static final String TAG = "SettingActivity";
	private Context mContext;
	private String cacheFilePath = "";
	/**
	 * These codes tag the switch rows through titleName, and changeSwitch compares against them to
	 * pick the preference key and the side effect. Rows without a switch keep titleName 0, which
	 * matches none of them.
	 */
	public int Notification = 1;
	public int Shortcut_Tool = 2;
	public int Remote_Vibrator = 3;
	private LayoutInflater mInflater;
	private ListView mainListView;
	private Handler handler;
	private Runnable runnable;
	private List<Map<String, Object>> settingList;
	/**
	 * Each map is one row. The adapter reads the keys title, switch, isSwitch, go, activity and
	 * isText from it, and writes the row's ViewHolder back under ViewHolder.
	 */
	private Map<String, Object> map2, map3, map4, map5, map6, map7;
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;
	private DisplayMetrics dm;
	private Button mLogoutBtn;
	private Configuration config;
	private Resources resources;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		setUpViews();
		// Registering here means the exit button's shutdown also finishes this screen.
		SMSysApplication.getInstance(getApplicationContext()).addActivity(this);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CustomAlertDialog.Builder customBuilder = new CustomAlertDialog(
					SettingActivity.this).getInstance();
			customBuilder
					.setTitle(R.string.setting_exit_title)
					.setMessage(R.string.setting_exit_Text)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The notification is cancelled before exit kills the process,
									// so it does not outlive the app.
									SparkNotification.cancel();
									SMSysApplication.getInstance(getApplicationContext()).exit();
								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							});
			Dialog dialog = customBuilder.create();
			dialog.show();
		}
	};

	private void setUpViews() {
		mContext = this;
		SparkMobileActionBar settingActionBar = (SparkMobileActionBar) findViewById(R.id.settingActionBar);
		settingActionBar.setViewResource(R.drawable.sign_title_home, getString(R.string.setting), 0);
		mLogoutBtn = (Button) findViewById(R.id.settingExitBtn);
		mLogoutBtn.setOnClickListener(onClickListener);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		// When nothing is saved, the notification switch starts off, and the shortcut tool and
		// remote vibrator switches start on.
		boolean somatosensorySwitch = pref.getBoolean("notificationSetting", false);
		map2 = new HashMap<String, Object>();
		map2.put("title", getString(R.string.setting_shortcut_function));
		map2.put("showBtn", false);
		map2.put("showImg", null);
		map2.put("switch", true);
		map2.put("titleName", Notification);
		map2.put("isSwitch", somatosensorySwitch);
		map2.put("go", false);
		Log.i(TAG, "somatosensorySwitch = " + somatosensorySwitch);
		boolean shortcutFunctionSwitch = pref.getBoolean("shortcutFunction", true);
		map3 = new HashMap<String, Object>();
		map3.put("title", getString(R.string.setting_float_tool));
		map3.put("showBtn", false);
		map3.put("showImg", null);
		map3.put("switch", true);
		map3.put("titleName", Shortcut_Tool);
		map3.put("isSwitch", shortcutFunctionSwitch);
		map3.put("go", false);
		boolean remoteVibratorSwitch = pref.getBoolean("remoteVibrator", true);
		map4 = new HashMap<String, Object>();
		map4.put("title", getString(R.string.setting_remote_vibrator));
		map4.put("showBtn", false);
		map4.put("showImg", null);
		map4.put("switch", true);
		map4.put("titleName", Remote_Vibrator);
		map4.put("isSwitch", remoteVibratorSwitch);
		map4.put("go", false);
		map5 = new HashMap<String, Object>();
		map5.put("title", getString(R.string.setting_about_software));
		map5.put("showBtn", false);
		map5.put("showImg", null);
		map5.put("switch", false);
		map5.put("isSwitch", false);
		map5.put("go", true);
		// Rows with go set to true carry the screen class that onItemClick starts when the row is
		// tapped.
		map5.put("activity", SettingAboutSoftware.class);
		map7 = new HashMap<String, Object>();
		map7.put("title", getString(R.string.setting_language));
		map7.put("showBtn", false);
		map7.put("showImg", null);
		map7.put("switch", false);
		map7.put("isSwitch", false);
		map7.put("go", true);
		map7.put("activity", Setting_Language.class);
		map6 = new HashMap<String, Object>();
		map6.put("title", getString(R.string.setting_clean_file_cache));
		map6.put("showBtn", false);
		map6.put("showImg", null);
		map6.put("switch", false);
		map6.put("isSwitch", false);
		map6.put("go", false);
		cacheFilePath = ImageFileCache.getCachePath();
		File cacheFile = new File(cacheFilePath);
		try {
			// Only this row gets isText, which the adapter shows as a hint and onItemClick treats
			// as the signal to clear the cache. If sizing throws, the key is absent and tapping
			// the row does nothing.
			map6.put("isText", FileUtil.formetFileSize(FileUtil.getFileSize(cacheFile)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Created empty here and filled by the adapter constructor in the order map2 to map5, map7,
		// map6. changeSwitch relies on indexes 0, 1 and 2 being the three switch rows, so the order
		// must not change.
		settingList = new ArrayList<Map<String, Object>>();
		mInflater = LayoutInflater.from(this);
		mainListView = (ListView) findViewById(R.id.settingMainList);
		mainListView.setAdapter(new SettingListAdapter(this));
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the holder set in getView. A row with go set starts its screen, then
				// the same tap falls through to the cache check below.
				ViewHolder vh = (ViewHolder) view.getTag();
			
				if (vh.go) {
					if (vh.activity != null) {
						Intent intent = new Intent();
						intent.setClass(SettingActivity.this, (Class<?>) vh.activity);
						startActivity(intent);
					}
				}
				
				
				// Cache clearing is keyed on isText, not on position, so in practice only the
				// cache row triggers it.
				Map<String, Object> map = settingList.get(position);
				if (map !=null) {
					String isText = (String) map.get("isText");
					
					// The hint is set to "0.0KB" before the delete runs, so another tap on an
					// already cleared row skips the deletion.
					if (isText!=null && !isText.equals("") && !isText.equals("0.0KB")) {
						map.put("isText", "0.0KB");
						TextView settingHintText = (TextView) view.findViewById(R.id.settingHintText);
						settingHintText.setText("0.0KB");
						try {
							Toast.makeText(SettingActivity.this, R.string.setting_clean_file_cache, Toast.LENGTH_SHORT).show();
							FileUtil.del(cacheFilePath);
							Toast.makeText(SettingActivity.this,getString(R.string.setting_clean_file_cache_save_space), Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each focus change creates a fresh handler and runnable. The runnable reposts itself
		// every 100 ms until the list has a nonzero height, so switch widths and positions are
		// measured before the knobs are placed.
		handler = new Handler();
		runnable = new Runnable() {
			public void run() {
				if (mainListView.getHeight() != 0) {
					for (int i = 0; i < settingList.size(); i++) {
						Map<String, Object> theMap = settingList.get(i);
						ViewHolder vh = (ViewHolder) theMap.get("ViewHolder");
						boolean isSwitch = (Boolean) theMap.get("isSwitch");
						if (vh != null) {
							// Reapplying a state also reruns the side effects of changeSwitch: the
							// preference is rewritten, and the notification is shown or cancelled
							// or the service started or stopped. Rows without a switch get
							// changeSwitch(false) with titleName 0, which only moves the hidden
							// views and commits.
							vh.changeSwitch(isSwitch);
						}
					}
				} else {
					handler.postDelayed(runnable, 100);
				}
			}
		};
		handler.postDelayed(runnable, 100);

	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	/**
	 * The constructor appends the six rows to settingList, so a second adapter would list them
	 * twice.
	 */
	public class SettingListAdapter extends BaseAdapter {
		private Context mContext;

		public SettingListAdapter(Context context) {
			this.mContext = context;
			settingList.add(map2);
			settingList.add(map3);
			settingList.add(map4);
			settingList.add(map5);
			settingList.add(map7);
			settingList.add(map6);
		}

		@Override
		public int getCount() {
			return settingList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index rather than the map, and callers read settingList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> nowMap = settingList.get(position);
			ViewHolder holder = null;
			// A recycled view is reused only if it was built for the same position, so each row
			// keeps its own view and holder. The check relies on every tag being a ViewHolder.
			if (convertView == null || ((ViewHolder) convertView.getTag()).position != position) {
				holder = new ViewHolder();
				holder.position = position;
				convertView = mInflater.inflate(R.layout.setting_list, parent, false);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.settingList);
				holder.text = (TextView) convertView.findViewById(R.id.settingListText);
				holder.text.setText((CharSequence) nowMap.get("title"));
				holder.switchBg = (LinearLayout) convertView
						.findViewById(R.id.settingListSwitchBg);
				holder.switchText = (TextView) convertView
						.findViewById(R.id.settingListSwitchText);
				holder.settingHintText = (TextView) convertView.findViewById(R.id.settingHintText);
				holder.switchBtn = (ImageView) convertView.findViewById(R.id.settingSwitchBtn);
				// Only switch rows get the touch listener and a titleName. The other rows hide
				// both switch views.
				if ((Boolean) nowMap.get("switch")) {
					MySettingOnTouch mOnTouch = new MySettingOnTouch(1, holder);
					holder.switchBtn.setOnTouchListener(mOnTouch);
					holder.switchBg.setOnTouchListener(mOnTouch);
					holder.titleName = (Integer) nowMap.get("titleName");
				} else {
					holder.switchBtn.setVisibility(View.GONE);
					holder.switchBg.setVisibility(View.GONE);
				}
				// Called while the row is still unlaid-out, where getX and getWidth can be 0,
				// which is why onWindowFocusChanged applies the state again later. This call also
				// saves the preference and runs the switch's side effect each time a row is built.
				if ((Boolean) nowMap.get("isSwitch") && (Boolean) nowMap.get("switch")) {
					holder.changeSwitch(true);
				} else if (!(Boolean) nowMap.get("isSwitch") && (Boolean) nowMap.get("switch")) {
					holder.changeSwitch(false);
				}
				holder.goImg = (ImageView) convertView.findViewById(R.id.settingGoImg);
				if ((Boolean) nowMap.get("go")) {
					holder.go = true;
					holder.activity = nowMap.get("activity");
				} else {
					holder.goImg.setVisibility(View.GONE);
					holder.go = false;
				}
				// A hint text hides the arrow, so the cache row shows its size in place of the
				// arrow.
				String isText = (String) nowMap.get("isText");
				if (isText != null) {
					holder.settingHintText.setText(isText);
					holder.goImg.setVisibility(View.GONE);
				}
				if (!holder.go) {
					// Rows that open no screen get the plain gray background.
					convertView.setBackgroundResource(R.drawable.gray_angle_def);
				}
				// Storing the holder in the map lets the focus runnable reach each row's views by
				// list index.
				nowMap.put("ViewHolder", holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}
	}

	class MySettingOnTouch implements View.OnTouchListener {
		private int nowTouch;
		private ViewHolder vh;

		/**
		 * @param now
		 *            touch mode; 1 toggles the switch on release
		 * @param v
		 *            holder of the row whose switch is touched
		 */
		MySettingOnTouch(int now, ViewHolder v) {
			nowTouch = now;
			vh = v;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only mode 1 is ever constructed. It consumes every event and flips the switch on
			// ACTION_UP, so one press and release toggles once. Other modes return false and leave
			// the event unhandled.
			switch (nowTouch) {
			case 1:
				Log.i(TAG, "1");
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
					if (vh.isSwitch) {
						vh.changeSwitch(false);
					} else {
						vh.changeSwitch(true);
					}
					return true;
				}
				return true;
			case 2:
				break;
			}
			return false;
		}
	}

	public final class ViewHolder {
		public LinearLayout layout;
		public ImageView goImg;
		public TextView text;
		public boolean go;
		public LinearLayout switchBg;
		public ImageView switchBtn;
		public TextView switchText;
		public TextView settingHintText;
		public int titleName;
		public boolean isShowImg = false;
		// 开关
		public boolean isSwitch = false;
		public Object activity;
		public int position;

		public void changeSwitch(boolean c) {
			// Knob position example: with the background at x 100 and 120 wide and a knob 50 wide,
			// ON puts the knob at 100 and OFF puts it at 100 + 120 - 50 = 170.
			int switchBgX = (int) switchBg.getX();
			int seitchWidth = switchBg.getWidth();
			Log.i(TAG, "ID = :" + switchBg.getId());
			if (c) {
				switchBtn.setX(switchBgX);
				switchBg.setBackgroundResource(R.drawable.photo_airshow_control_button_on);
				switchText.setText("ON");
				switchText.setGravity(Gravity.RIGHT);
				isSwitch = true;
			} else {
				switchBtn.setX(switchBgX + seitchWidth - switchBtn.getWidth());
				switchBg.setBackgroundResource(R.drawable.photo_airshow_control_button_off);
				switchText.setText("OFF");
				switchText.setGravity(Gravity.LEFT);
				isSwitch = false;
			}

			// Each switch row writes its own preference key and updates its fixed list index 0, 1
			// or 2. That keeps the map in step with what the focus runnable will reapply.
			if (titleName == Notification) {
				Log.i(TAG, "Notification = " + isSwitch);
				editor.putBoolean("notificationSetting", isSwitch);
				settingList.get(0).put("isSwitch", isSwitch);
				if (isSwitch) {
					// Turning the switch on shows the notification at once, and turning it off
					// cancels it.
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					SparkNotification.show(getApplicationContext(), nm);
				} else {
					SparkNotification.cancel();
				}

			} else if (titleName == Shortcut_Tool) {
				Log.i(TAG, "Shortcut_Tool = " + isSwitch);
				editor.putBoolean("shortcutFunction", isSwitch);
				settingList.get(1).put("isSwitch", isSwitch);
				// The shortcut tool service is started or stopped to match the new state.
				Intent intent = new Intent(mContext, ShortcutToolService.class);
				if (isSwitch) {
					startService(intent);
				} else {
					stopService(intent);
				}
			} else if (titleName == Remote_Vibrator) {
				Log.i(TAG, "Remote_Vibrator = " + isSwitch);
				// For the remote vibrator, only the saved flag changes, and nothing else here
				// reacts to it.
				editor.putBoolean("remoteVibrator", isSwitch);
				settingList.get(2).put("isSwitch", isSwitch);
			}

			// The commit runs on every call, including calls for rows whose titleName matches no
			// switch, and it writes synchronously.
			editor.commit();

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop, so it covers the time the screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
