/*
 * Plays audio through a separate playback service and shows four song lists in tabs: songs on the
 * phone, a folder tree fetched through SparkController, a backup list from the same controller,
 * and a favourites list kept in SharedPreferences. Remote lists arrive as JSON through registered
 * callbacks, and the local list is fetched straight away; covertJsonToData turns every JSON array
 * into song maps that the shared MusicAdapter rows display. User actions become broadcast intents
 * for the service (play URL, play, pause, seek, play mode, list init), and broadcasts received
 * back from it update progress, play state, song info and favourites. A long-press dialog hides
 * local songs by folder or by a minimum file size. Scrolling any list slides the bottom control
 * bar off screen until scrolling has been idle for two seconds.
 */
package com.fenvofen.sm.music;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.BackupMultiMediaCallback.GetAudioListCallback;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.callback.OtherCallback.BrowseFileInPathCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.util.SensorUtil.SparkSensorListener;
import com.fenvofen.sm.util.SparkAnimHelper;
import com.fenvofen.sm.util.SparkInterpolator;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.util.TipHelper;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.fenvofen.sm.view.SparkMobileActionBar.OnActionBarClickListener;

import io.vov.vitamio.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the listener for the action bar, plain clicks, list item clicks, both
 * seek bars, scrolling and long clicks, so each shared callback switches on the view id to tell
 * its sources apart.
 */
@SuppressLint("UseSparseArrays")
public class MusicActivity extends Activity implements OnActionBarClickListener, OnClickListener, OnItemClickListener,
		OnSeekBarChangeListener, OnScrollListener, OnItemLongClickListener, OnLongClickListener {
	private TabHost myTabhost = null;
	private ViewGroup mRootView = null;
	/**
	 * These list views are the contents of the phone, TV, backup and favourites tabs, in that
	 * order.
	 */
	private ListView musicListView = null, musicFavListView = null, tvListView = null, backupListView = null;
	private View musicListViewParent = null;
	/**
	 * Last seek bar position, 0 to 100; MUSIC_SEEK_STOP sends it to the service.
	 */
	private int musicProgress = 0;
	private List<LinearLayout> menuItemList = null;
	/**
	 * phoneList holds the visible local songs after filtering, tvList holds every entry of the
	 * browsed folder including directories and the back entry, tvMusicList holds only its
	 * non-directory songs, and currentPlayList is the list last handed to the service.
	 */
	private List<HashMap<String, Object>> phoneList = null, tvList = null, backupList = null, currentPlayList = null,
			tvMusicList = null;
	private MusicAdapter musicAdapter = null, tvAdapter = null, backupAdapter = null, favListAdapter = null;
	/**
	 * Every local song as loaded, before the hide filter; reloadMusicDataByFilter rebuilds
	 * phoneList from it.
	 */
	private List<HashMap<String, Object>> allphoneList = null;
	private Intent serviceIntent = null;
	private OtherCallback.BrowseFileInPathCallback getAudioListCallback = null;
	private BackupMultiMediaCallback.GetAudioListCallback getBackupCallback = null;
	private LinearLayout musicShowBtn = null;
	private RelativeLayout musicPlayBtn = null, musicPlayStateBtn = null;
	private TextView musicTime = null, musicNowTime = null, musicSongNumbers = null, musicInfo = null;
	private SeekBar musicSeekBar = null;
	private SharedPreferences preferences;
	private Editor editor;
	private String tvParent = "";
	/**
	 * Mirrors the service's play state; the play button uses it to choose between pause and play.
	 */
	private boolean isPlaying = false;
	private ImageView musicPlayImage = null, musicPlayStateImage = null, musicFavImageView = null;
	/**
	 * Play mode 0 to 3, matching the single-cycle, list-cycle, random and order icons.
	 */
	private int playModel = 0;
	/**
	 * Position of the current song within currentPlayList, sent as SONG_NUM.
	 */
	private int prePlayIndex = 0;
	/**
	 * preMusicPath is the song to resume from the last session, and it is cleared as soon as
	 * anything plays. preTag is the stored musicTag that chooses which list it belongs to.
	 */
	private String preMusicPath = "", preTag = "";
	private SensorUtil mSensorUtil = null;
	private Context mContext;
	private SparkController mController;
	private Dialog optDialog = null;
	private SparkMobileActionBar musicActionBar = null;
	private SeekBar musicFilterSeekBar = null;
	private TextView musicFilterMinSize = null;
	/**
	 * Folder entries the user chose to hide, compared against the folder key that addSongToList
	 * builds for each song.
	 */
	private Set<String> musicHideFilesPath = new HashSet<String>();
	/**
	 * Saved progress of the filter seek bar (0 to 100); the minimum file size is derived from it.
	 */
	private int hideProgress = 0;
	/**
	 * Minimum song size in bytes; addSongToList drops local songs below it.
	 */
	private int minMusicFilerSize = 0;
	private ListView musicFilterFileListView = null;
	private int musicFilterSize = 0;
	/**
	 * False while the hide-filter dialog is in edit state; showFilterMusicDialog toggles it.
	 */
	private boolean isNormalState = true;
	/**
	 * One row per entry from getLocalAudioListForLocal(), each holding fileName and an isSelect
	 * flag meaning hidden.
	 */
	private List<HashMap<String, Object>> musicFilterList = new ArrayList<HashMap<String, Object>>();
	private MusicFilterAdapter filterAdapter = null;
	private static final String TAG = "music";
	private View musicBottomParent = null;
	private Interpolator interpolator = null;
	private ValueAnimator moveBottomVpa = null;
	/**
	 * initY is the bottom bar's resting y position, captured once the window gets focus; maxY is
	 * the screen height, used as the off-screen y when the bar is hidden.
	 */
	private float initY = 0f, maxY = 0f;
	private boolean isActivityInit = true;
	/**
	 * Upper bound of the size filter in KB, reached at filter progress 100.
	 */
	private static final int maxFilterSize = 2048;
	private List<HashMap<String, Object>> favList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Paths of favourite songs, stored under a key prefixed with
	 * SparkRemoteControlService.stbMacAddr, so each value of that field has its own favourites
	 * set.
	 */
	private Set<String> songPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_main);
		super.onCreate(savedInstanceState);
		setUpViews();
		musicSelectReceiver = new MusicSelectReceiver();
		// Only broadcasts sent with StringsUtil.music_permission are delivered, and they carry the
		// service's play state, progress and favourite changes; onDestroy unregisters the
		// receiver.
		IntentFilter musicFilter = new IntentFilter();
		musicFilter.addAction("fenvofen.intent.action.MUSIC_ADDED");
		musicFilter.addAction("fenvofen.intent.action.MUSIC_REMOVED");
		musicFilter.addAction("fenvofen.intent.action.MUSIC_PROGRESS");
		musicFilter.addAction("fenvofen.intent.action.MUSIC_UPDATE_UI");
		musicFilter.addAction("fenvofen.intent.action.MUSIC_IS_PLAY");
		musicFilter.addAction("fenvofen.intent.action.MUSIC_PLAY_START");
		musicFilter.addAction("fenvofen.intent.action.MUSIC_PLAY_END");
		registerReceiver(musicSelectReceiver, musicFilter, StringsUtil.music_permission, null);
		// The sensor listener is registered in onResume and unregistered in onPause, not here.
		mSensorUtil = new SensorUtil(this, mSparkSensorListener);
	}
	
	/**
	 * Formats the current wall-clock time as minutes, seconds and milliseconds, for example
	 * "07:42:015".
	 */
	public String getCurrentTime(){
	 SimpleDateFormat sdf= new SimpleDateFormat("mm:ss:SSS");
	 String date=sdf.format(new Date());
		return date;
	}

	@SuppressWarnings("deprecation")
	private void setUpViews() {
		// mContext has to be set before the tabs are added, because getMenuItem inflates the tab
		// indicators with it.
		mContext = MusicActivity.this;
		mController = SparkRemoteControlService.getController(mContext);
		preferences = mContext.getSharedPreferences("music", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// Loaded early so covertJsonToData can mark songs that are already favourites as SELECTED.
		songPath = preferences.getStringSet(SparkRemoteControlService.stbMacAddr + "songPath", new HashSet<String>());
		DisplayMetrics dm = getResources().getDisplayMetrics();
		@SuppressWarnings("unused")
		float density = dm.density;
		musicActionBar = (SparkMobileActionBar) findViewById(R.id.musicActionBar);
		musicActionBar.setViewResource(R.drawable.sign_title_home, getString(R.string.music_title), 0);
		menuItemList = new ArrayList<LinearLayout>();
		musicSongNumbers = (TextView) findViewById(R.id.musicSongNumbers);
		myTabhost = (TabHost) findViewById(R.id.tabhost);
		myTabhost.setup();
		mRootView = myTabhost.getTabContentView();
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.music_tab_phone)).setIndicator(getMenuItem(R.drawable.sgin_tab_phone, R.drawable.tab_left_round_selector))
				.setContent(R.id.musicListViewParent));
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.music_tab_tv)).setIndicator(getMenuItem(R.drawable.sgin_tab_tv, R.drawable.tab_center_round_selector))
				.setContent(R.id.tvListViewParent));
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.music_tab_backup)).setIndicator(getMenuItem(R.drawable.sgin_tab_backup, R.drawable.tab_center_round_selector))
				.setContent(R.id.backupListViewParent));
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.music_tab_fav)).setIndicator(getMenuItem(R.drawable.sign_music_tab_playlist, R.drawable.tab_right_round_selector))
				.setContent(R.id.musicFavListView));
		// Refreshes the chosen tab's adapter and shows its song count in the header; the TV tab
		// shows tvParent instead of a count.
		myTabhost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				String text = "";
				if (tabId.equals(getString(R.string.music_tab_phone))) {
					musicAdapter.notifyDataSetChanged();
					text = phoneList.size() + "";
				} else if (tabId.equals(getString(R.string.music_tab_tv))) {
					text = tvParent;
					tvAdapter.notifyDataSetChanged();
				} else if (tabId.equals(getString(R.string.music_tab_backup))) {
					text = backupList.size() + "";
					backupAdapter.notifyDataSetChanged();
				} else if (tabId.equals(getString(R.string.music_tab_fav))) {
					text = favList.size() + "";
					favListAdapter.notifyDataSetChanged();
				}
				musicSongNumbers.setText(text);
			}
		});
		musicListViewParent = mRootView.findViewById(R.id.musicListViewParent);
		musicListView = (ListView) mRootView.findViewById(R.id.musicListView);
		tvListView = (ListView) mRootView.findViewById(R.id.tvListView);
		backupListView = (ListView) mRootView.findViewById(R.id.backupListView);
		musicFavListView = (ListView) mRootView.findViewById(R.id.musicFavListView);
		// Long-pressing the phone list or the favourites list opens or closes the hide-filter
		// dialog through showFilterMusicDialog.
		musicListViewParent.setOnLongClickListener(this);
		musicListView.setOnItemLongClickListener(this);
		musicFavListView.setOnItemLongClickListener(this);
		musicListView.setOnScrollListener(this);
		tvListView.setOnScrollListener(this);
		tvListView.setOnItemClickListener(this);
		backupListView.setOnScrollListener(this);
		backupListView.setOnItemClickListener(this);
		musicFavListView.setOnScrollListener(this);
		musicFavListView.setOnItemClickListener(this);
		favListAdapter = new MusicAdapter(mContext, favList);
		musicFavListView.setAdapter(favListAdapter);
		backupList = new ArrayList<HashMap<String, Object>>();
		tvList = new ArrayList<HashMap<String, Object>>();
		allphoneList = new ArrayList<HashMap<String, Object>>();
		phoneList = new ArrayList<HashMap<String, Object>>();
		tvMusicList = new ArrayList<HashMap<String, Object>>();
		// Each adapter keeps the list object it is given, so these lists are later cleared and
		// refilled in place rather than replaced.
		musicAdapter = new MusicAdapter(mContext, phoneList);
		musicListView.setAdapter(musicAdapter);
		tvAdapter = new MusicAdapter(mContext, tvList);
		tvListView.setAdapter(tvAdapter);
		backupAdapter = new MusicAdapter(mContext, backupList);
		backupListView.setAdapter(backupAdapter);
		currentPlayList = new ArrayList<HashMap<String, Object>>();
		musicListView.setOnItemClickListener(this);
		musicShowBtn = (LinearLayout) findViewById(R.id.musicShowBtn);
		musicPlayStateBtn = (RelativeLayout) findViewById(R.id.musicPlayStateBtn);
		musicPlayStateImage = (ImageView) musicPlayStateBtn.findViewById(R.id.musicPlayStateImage);
		musicPlayBtn = (RelativeLayout) findViewById(R.id.musicPlayBtn);
		musicPlayImage = (ImageView) musicPlayBtn.findViewById(R.id.musicPlayImage);
		musicShowBtn.setOnClickListener(this);
		musicInfo = (TextView) findViewById(R.id.musicInfo);
		musicTime = (TextView) findViewById(R.id.musicTime);
		musicNowTime = (TextView) findViewById(R.id.musicNowTime);
		musicNowTime.setText("00:00/");
		musicSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		musicSeekBar.setMax(100);
		musicPlayStateBtn.setOnClickListener(new musicControlBtnClick());
		int stateResource = R.drawable.music_select_order;
		// With no stored value the mode is 3, the order icon.
		playModel = preferences.getInt("playModel", 3);
		switch (playModel) {
		case 0:
			stateResource = R.drawable.music_select_single_cycle;
			break;
		case 1:
			stateResource = R.drawable.music_select_list_cycle;
			break;
		case 2:
			stateResource = R.drawable.music_select_state_random;
			break;
		case 3:
			stateResource = R.drawable.music_select_order;
			break;
		}
		musicPlayStateImage.setImageResource(stateResource);
		musicPlayBtn.setOnClickListener(new musicControlBtnClick());
		musicFavImageView = (ImageView) findViewById(R.id.musicFavImageView);
		// Starts the playback service, which every broadcast below is addressed to.
		serviceIntent = new Intent(this, MediaMusicPlaybackService.class);
		startService(serviceIntent);
		CustomAlertDialog.Builder editBuilder = new CustomAlertDialog(this).getInstance();
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_dialog_layout, null);
		musicFilterSeekBar = (SeekBar) layout.findViewById(R.id.musicFilterSeekBar);
		musicFilterMinSize = (TextView) layout.findViewById(R.id.musicFilterMinSize);
		hideProgress = preferences.getInt("hideProgress", 0);
		// Turns the saved progress into a size threshold: progress 50 gives 50 * 2048 / 100 = 1024
		// KB, or 1048576 bytes; progress 33 gives 675 KB after truncation.
		musicFilterSize = (int) (hideProgress * maxFilterSize / 100f);
		minMusicFilerSize = musicFilterSize * 1024;
		musicFilterMinSize.setText(musicFilterSize + " KB");
		musicFilterSeekBar.setProgress(hideProgress);
		musicFilterSeekBar.setOnSeekBarChangeListener(this);
		musicFilterFileListView = (ListView) layout.findViewById(R.id.musicFilterFileListView);
		// Tapping a row toggles its hidden flag, the same flag the row's icon toggles in
		// MusicFilterAdapter.
		musicFilterFileListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = musicFilterList.get(position);
				if (map != null) {
					map.put("isSelect", !(Boolean) map.get("isSelect"));
					filterAdapter.notifyDataSetChanged();
				}
			}
		});
		editBuilder.setTitle(R.string.media_dialog_title).setContentView(layout).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming leaves edit state, rebuilds the hidden set from the selected rows,
				// saves it with the slider value, and refilters the phone list. The set is only
				// rebuilt when the filter list has rows.
				isNormalState = true;
				showOrHideMusic();
				if (musicFilterList != null && musicFilterList.size() > 0) {
					musicHideFilesPath = new HashSet<String>();
					int filterSize = musicFilterList.size();
					for (int i = 0; i < filterSize; i++) {
						HashMap<String, Object> filterMap = musicFilterList.get(i);
						boolean isSelect = (Boolean) filterMap.get("isSelect");
						if (isSelect) {
							musicHideFilesPath.add("" + filterMap.get("fileName"));
						}
					}
				}
				hideProgress = musicFilterSeekBar.getProgress();
				editor.putInt("hideProgress", hideProgress);
				editor.putStringSet("musicHideFilesPath", musicHideFilesPath);
				editor.apply();
				reloadMusicDataByFilter();
				dialog.dismiss();
			}
		});
		optDialog = editBuilder.create();
		// Whether the dialog is confirmed or cancelled, the slider and the row flags are reset
		// from the saved hideProgress and hidden set. setProgress also fires onProgressChanged,
		// which restores the size threshold if a cancelled drag had changed it.
		optDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDismiss(DialogInterface dialog) {
				isNormalState = true;
				musicActionBar.setMenuBarResource(0);
				musicFilterSeekBar.setProgress(hideProgress);
				int filterSize = musicFilterList.size();
				for (int i = 0; i < filterSize; i++) {
					HashMap<String, Object> filterMap = musicFilterList.get(i);
					String hidePath = "" + filterMap.get("fileName");
					if (musicHideFilesPath.contains(hidePath)) {
						filterMap.put("isSelect", true);
					} else {
						filterMap.put("isSelect", false);
					}
				}
				filterAdapter.notifyDataSetChanged();
			}
		});
		musicSeekBar.setOnSeekBarChangeListener(this);
		musicBottomParent = findViewById(R.id.musicBottomParent);
		// Screen height in pixels; moving the bottom bar to this y puts it just below the visible
		// area.
		maxY = (float) getWindowManager().getDefaultDisplay().getHeight();
		interpolator = new SparkInterpolator();
		// Runs last because it fills lists and views set up above, and because minMusicFilerSize
		// must already be set when local songs are filtered.
		getData();
	}

	@SuppressLint("UseSparseArrays")
	private void getData() {
		mRootPaths = new HashSet<String>();
		// Has to be read before getLocalData, since covertFilterPath and addSongToList both check
		// it.
		musicHideFilesPath = preferences.getStringSet("musicHideFilesPath", new HashSet<String>());
		filterAdapter = new MusicFilterAdapter(mContext, musicFilterList);
		musicFilterFileListView.setAdapter(filterAdapter);
		// Handles each folder listing. Every reply replaces the TV lists, so browsing into a
		// folder shows only that folder.
		getAudioListCallback = new BrowseFileInPathCallback() {
			@Override
			public void handleException(int retCode) {
				Log.e(TAG, "error==retCode ==" + retCode);

			}

			@Override
			public void browseFileInPath(String data) {
				try {
					Log.i(TAG, "remoto data===" + data);
					tvList.clear();
					tvMusicList.clear();
					JSONObject jsonObj = new JSONObject(data);
					if (jsonObj != null) {
						JSONArray jsonAry = (JSONArray) jsonObj.get("fileList");
						// For "audio" listings a back entry goes first; SONG_TYPE true makes a
						// click on it go through goBackPathMethod like a directory.
						if (jsonObj.getString("type").equals("audio")) {
							HashMap<String, Object> backMap = new HashMap<String, Object>();
							backMap.put("isBack", true);
							backMap.put("SONG_TYPE", true);
							tvList.add(backMap);
						} else if (jsonObj.getString("type").equals("hdd")) {
							if (jsonAry != null && jsonAry.length() > 0) {
								int len = jsonAry.length();
								for (int i = 0; i < len; i++) {
									JSONObject jsonObject2 = (JSONObject) jsonAry.opt(i);
									mRootPaths.add("" + jsonObject2.get("path"));
								}
							}
						}
						covertJsonToData(jsonAry, "Tv");
					}

				} catch (Exception e) {
					Log.e(TAG, "error===" + e.getMessage());
					tvAdapter.notifyDataSetChanged();
				}
			}
		};
		// Callbacks are registered before getRemoteData sends its requests, so a reply cannot
		// arrive with no handler.
		mController.setCallbacks(getAudioListCallback);
		getBackupCallback = new GetAudioListCallback() {
			@Override
			public void handleException(int retCode) {
				Log.e(TAG, "back up music error==" + retCode);
			}

			@Override
			public void getAudioListCallback(String data) {
				Log.e(TAG, "back up music==" + data);
				// An empty reply is ignored, and a reply that fails to parse is dropped without
				// any message.
				if (!data.equals("")) {
					try {
						JSONArray jsonAry = new JSONArray(data);
						covertJsonToData(jsonAry, "Backup");
					} catch (Exception e) {
					}
				}
			}
		};
		mController.setCallbacks(getBackupCallback);
		getRemoteData();
		getLocalData();
		getFavData();
		getPrePlatList();
	}

	@SuppressLint("HandlerLeak")
	private void getLocalData() {
		JSONArray pathArray = mController.getLocalAudioListForLocal();
		covertFilterPath(pathArray);
		JSONArray jsonAry = mController.getLocalAudioListForLocal("", -1, -1);
		Log.e(TAG, "local music==>" + jsonAry);
		covertJsonToData(jsonAry, "Phone");
	}

	private void getPrePlatList() {
		// The saved path and list tag are read here; updateMusicNameHandler uses them after
		// onCreate finishes, because sendMessage only queues the message on the main looper.
		preMusicPath = preferences.getString("SONG_PATH", "");
		preTag = preferences.getString("musicTag", "phone");
		Message msg = new Message();
		msg.what = 0;
		updateMusicNameHandler.sendMessage(msg);
	}

	private void covertFilterPath(JSONArray jsonAry) {
		// Each entry's __original_data__ string becomes a filter row, and it is pre-selected when
		// it is already in the hidden set. On a JSON error the rows built so far stay, and a toast
		// shows the message.
		try {
			if (jsonAry != null && jsonAry.length() > 0) {
				int len = jsonAry.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject2 = (JSONObject) jsonAry.opt(i);
					HashMap<String, Object> fileMap = new HashMap<String, Object>();
					String filePath = jsonObject2.getString("__original_data__");
					fileMap.put("fileName", filePath);
					boolean isSelect = false;
					if (musicHideFilesPath != null) {
						if (musicHideFilesPath.contains(filePath)) {
							isSelect = true;
						}
					}
					fileMap.put("isSelect", isSelect);
					musicFilterList.add(fileMap);
				}
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "error===" + e.getMessage());
		}
	}

	private void getRemoteData() {
		// An empty path asks for the top-level listing; goBackPathMethod also sends "" when it
		// returns to the top.
		mController.getMusicInPath("");
		mController.getBackupMultiMediaList(2042);
	}

	@SuppressLint("DefaultLocale")
	private void covertJsonToData(JSONArray jsonAry, String flag) {
		try {
			if (jsonAry != null && jsonAry.length() > 0) {
				int len = jsonAry.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject2 = (JSONObject) jsonAry.opt(i);
					HashMap<String, Object> songMap = new HashMap<String, Object>();
					String artist = "unknow";
					String musicTitle = "";
					String musicDisplayName = "";
					String duration = "0";
					boolean isDir = false;
					String path = "";
					String size = "0";
					// data and size are optional: when they are missing, the path stays "" and the
					// size stays "0".
					try {
						path = jsonObject2.getString("data");
						size = jsonObject2.getString("size");
					} catch (Exception e) {
					}
					if (flag.equals("Tv")) {
						boolean isHide = false;
						try {
							isHide = jsonObject2.getBoolean("isHide");
						} catch (Exception e) {
						}
						// Entries the remote side flags with isHide are left out of both TV lists.
						if (isHide) {
							continue;
						}
						musicDisplayName = jsonObject2.getString("displayName");
						musicTitle = musicDisplayName;
						isDir = jsonObject2.getBoolean("isDir");
						songMap.put("path", jsonObject2.getString("path"));
					} else if (flag.equals("Phone")) {
						musicTitle = jsonObject2.getString("title");
						musicDisplayName = jsonObject2.getString("displayName");
						duration = jsonObject2.getString("duration");
						// Only phone entries carry a duration; other types keep "0", which formats
						// as a zero time.
						if (duration == null || duration.equals("")) {
							duration = "0";
						}
						artist = jsonObject2.getString("artist");
					} else if (flag.equals("Backup")) {
						musicDisplayName = jsonObject2.getString("displayName");
						musicTitle = musicDisplayName;
					}
					songMap.put("SONG_TYPE", isDir);
					songMap.put("SONG_DURATION", Long.parseLong(duration));
					songMap.put("SONG_TIME", StringUtils.generateTime(Long.parseLong(duration)));
					songMap.put("SONG_NAME", musicTitle);
					songMap.put("ARTIST", artist);
					songMap.put("SONG_DISPLAY_NAME", musicDisplayName);
					songMap.put("SONG_PATH", path);
					songMap.put("SONG_SIZE", size);
					boolean isSongSelect = false;
					// SELECTED is true when the path is in the favourites set loaded from
					// preferences.
					if (songPath != null) {
						if (songPath.contains(path)) {
							isSongSelect = true;
						}
					}
					songMap.put("SELECTED", isSongSelect);
					// Phone songs always go into allphoneList, but only into the visible phoneList
					// if they pass the hide filter; TV directories go into tvList only, so
					// tvMusicList holds playable songs alone.
					if (flag.equals("Phone")) {
						allphoneList.add(songMap);
						addSongToList(songMap);
					} else if (flag.equals("Tv")) {
						tvList.add(songMap);
						if (!isDir) {
							tvMusicList.add(songMap);
						}
					} else if (flag.equals("Backup")) {
						backupList.add(songMap);
					}
				}
			}
			// The phone list view is hidden when nothing passes the filter; for the other types
			// only the adapter is refreshed, because their header count is set on tab change.
			if (flag.equals("Phone")) {
				String text = "0";
				if (phoneList == null || phoneList.size() == 0) {
					musicListView.setVisibility(View.GONE);
				} else {
					musicListView.setVisibility(View.VISIBLE);
					text = phoneList.size() + "";
				}
				musicSongNumbers.setText(text);
			} else if (flag.equals("Tv")) {
				tvAdapter.notifyDataSetChanged();
			} else if (flag.equals("Backup")) {
				backupAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "error===" + e.getMessage());
		}
	}

	private void addSongToList(HashMap<String, Object> songMap) {
		// A song is hidden when its folder key (the decoded path passed through splitUrl, plus
		// "/") is in the hidden set, or when its size in bytes is below minMusicFilerSize. With
		// the threshold at 1048576, a 900000-byte file is dropped. A SONG_SIZE that is not an
		// integer throws NumberFormatException.
		String path = "" + songMap.get("SONG_PATH");
		String relUrl = StringsUtil.getFilePathFromBase64(path);
		String key = StringsUtil.splitUrl(relUrl) + "/";
		int songSize = Integer.parseInt("" + songMap.get("SONG_SIZE"));
		if (!(musicHideFilesPath.contains(key) || songSize < minMusicFilerSize)) {
			phoneList.add(songMap);
		}
	}

	@SuppressLint("SdCardPath")
	private void reloadMusicDataByFilter() {
		if (allphoneList != null && allphoneList.size() > 0) {
			myTabhost.setCurrentTab(0);
			int allSongSize = allphoneList.size();
			phoneList.clear();
			for (int i = 0; i < allSongSize; i++) {
				HashMap<String, Object> songMap = allphoneList.get(i);
				addSongToList(songMap);
			}
			musicAdapter.notifyDataSetChanged();
			if (phoneList == null || phoneList.size() == 0) {
				musicListView.setVisibility(View.GONE);
			} else {
				musicListView.setVisibility(View.VISIBLE);
			}
			musicSongNumbers.setText(phoneList.size() + "");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			intent.setAction("fenvofen.intent.action.MUSIC_PAUSE");
			mContext.sendBroadcast(intent);
			// Cleared so the queued restore falls back to the first song of the refiltered list.
			preMusicPath = "";
			Message msg = new Message();
			msg.what = 0;
			updateMusicNameHandler.sendMessage(msg);
			musicProgress = 0;
			musicSeekBar.setProgress(musicProgress);
		}

	}

	private MusicSelectReceiver musicSelectReceiver = null;

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(musicSelectReceiver);
		mController.removeCallbacks(getBackupCallback);
		mController.removeCallbacks(getAudioListCallback);
		SparkAnimHelper.getHelper().destoryMoveAnim();
		mContext = null;
		System.gc();
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private void getFavData() {
		songPath = preferences.getStringSet(SparkRemoteControlService.stbMacAddr + "songPath", new HashSet<String>());
		favList.clear();
		if (songPath != null && songPath.size() > 0) {
			for (String path : songPath) {
				String musicInfo = preferences.getString(path, "");
				HashMap<String, Object> itemMap = StringsUtil.setMusicFavInfo(musicInfo);
				if (itemMap != null) {
					favList.add(itemMap);
				}
			}
		}
		favListAdapter.notifyDataSetChanged();
		if (myTabhost.getCurrentTab() == 3) {
			musicSongNumbers.setText(favList.size() + "");
		}
	}

	@SuppressWarnings("unchecked")
	private void addOrRemovePlayListData(Bundle bundle, boolean isAddOrDelete) {
		HashMap<String, Object> songMap = (HashMap<String, Object>) bundle.getSerializable("data");
		if (songMap != null) {
			String key = (String) songMap.get("SONG_PATH");
			if (isAddOrDelete) {
				songPath.add(key);
				String musicInfo = StringsUtil.getMusicFavInfo(songMap);
				editor.putString(key, musicInfo);
			} else {
				songPath.remove(key);
				editor.remove(key);
			}
			editor.putStringSet(SparkRemoteControlService.stbMacAddr + "songPath", songPath);
			editor.apply();
			getFavData();
		}
		if (!isAddOrDelete) {
			String tempKey = "SELECTED";
			int allphoneListSize = allphoneList.size();
			String key = (String) songMap.get("SONG_PATH");
			for (int i = 0; i < allphoneListSize; i++) {
				HashMap<String, Object> map = allphoneList.get(i);
				if (map != null) {
					String songPath = (String) map.get("SONG_PATH");
					if (key.equals(songPath)) {
						map.put(tempKey, false);
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the UI: favourite add or remove, playback progress, song info,
	 * and play state changes.
	 */
	private class MusicSelectReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if (action.equals("fenvofen.intent.action.MUSIC_ADDED")) {
				Log.i(TAG, " music add");
				addOrRemovePlayListData(bundle, true);
			} else if (action.equals("fenvofen.intent.action.MUSIC_REMOVED")) {
				Log.i(TAG, " music remove");
				addOrRemovePlayListData(bundle, false);
			} else if (action.equals("fenvofen.intent.action.MUSIC_PROGRESS")) {
				float seek = bundle.getFloat("seek");
				int time = bundle.getInt("time");
				// seek is a fraction of the song; 0.456 becomes floor(45.6) = 45 on the 0 to 100
				// bar.
				musicProgress = (int) Math.floor((100 * seek));
				musicSeekBar.setProgress(musicProgress);
				musicNowTime.setText(StringUtils.generateTime(Long.parseLong(time + "")) + "/");
			} else if (action.equals("fenvofen.intent.action.MUSIC_UPDATE_UI")) {
				Log.i(TAG, "music_update_ui");
				String musicInfo = bundle.getString("musicInfo");
				String musicTime = bundle.getString("musicTime");
				String songPath = bundle.getString("SONG_PATH");
				long musicDuration = bundle.getLong("musicDuration");
				// Stores the duration reported by the service on the current entry, but only when
				// prePlayIndex is inside the list.
				if (currentPlayList != null && currentPlayList.size() > prePlayIndex) {
					HashMap<String, Object> map = currentPlayList.get(prePlayIndex);
					map.put("SONG_DURATION", musicDuration);
				}
				updatePlayMusicUI(musicInfo, musicTime, songPath);
			} else if (action.equals("fenvofen.intent.action.MUSIC_IS_PLAY")) {
				Log.i(TAG, "music_is_play");
				isPlaying = bundle.getBoolean("isPlaying");
				// Once the service reports playback, the resume path is cleared so the next play
				// press resumes rather than restarting the saved song.
				if (isPlaying) {
					preMusicPath = "";
					musicPlayImage.setImageResource(R.drawable.sign_music_select_pause);
				} else {
					musicPlayImage.setImageResource(R.drawable.sign_music_select_play);
				}
				Log.i(TAG, "isPlaying===" + isPlaying);
			} else if (action.equals("fenvofen.intent.action.MUSIC_PLAY_START")) {
				musicPlayImage.setImageResource(R.drawable.sign_music_select_pause);
			} else if (action.equals("fenvofen.intent.action.MUSIC_PLAY_END")) {
				isPlaying = false;
				musicPlayImage.setImageResource(R.drawable.sign_music_select_play);
			}
		}

	}

	/**
	 * Handles the play-mode and play/pause buttons. Each press updates the icon and the state at
	 * once, then tells the service through a broadcast.
	 */
	private class musicControlBtnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			String action = "";
			switch (v.getId()) {
			case R.id.musicPlayStateBtn:
				int stateResource = R.drawable.music_select_single_cycle;
				// cycle through the four play modes
				if (playModel < 3) {
					playModel++;
				} else if (playModel == 3) {
					playModel = 0;
				}

				// For example, mode 3 (order) wraps to 0 (single cycle); the new mode is saved and
				// sent as MUSIC_UPDATE_PLAYMODEL.
				switch (playModel) {
				case 0:
					stateResource = R.drawable.music_select_single_cycle;
					break;
				case 1:
					stateResource = R.drawable.music_select_list_cycle;
					break;
				case 2:
					stateResource = R.drawable.music_select_state_random;
					break;
				case 3:
					stateResource = R.drawable.music_select_order;
					break;
				}
				editor.putInt("playModel", playModel);
				editor.apply();
				musicPlayStateImage.setImageResource(stateResource);
				bundle.putInt("playModel", playModel);
				action = "fenvofen.intent.action.MUSIC_UPDATE_PLAYMODEL";
				break;
			case R.id.musicPlayBtn:
				boolean playFlag;
				int resource;
				if (isPlaying) {
					playFlag = false;
					action = "fenvofen.intent.action.MUSIC_PAUSE";
					resource = R.drawable.sign_music_select_play;
				} else {
					// After a restart the saved song is first sent with its list through
					// playMusic, then MUSIC_PLAY is sent as well; playMusic clears preMusicPath,
					// so later presses only resume.
					if (!preMusicPath.equals("")) {
						playMusic(preMusicPath, currentPlayList);
					}
					action = "fenvofen.intent.action.MUSIC_PLAY";
					playFlag = true;
					resource = R.drawable.sign_music_select_pause;
				}
				musicPlayImage.setImageResource(resource);
				isPlaying = playFlag;
				break;
			}
			intent.putExtras(bundle);
			intent.setAction(action);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		if (!isNormalState) {
			musicActionBar.setMenuBarResource(0);
			showOrHideMusic();
			isNormalState = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.musicShowBtn:
			airShow();
			break;
		default:
			break;
		}

	}

	/**
	 * Collects the map's values into a new list; the order follows the HashMap's iteration order,
	 * not insertion order.
	 */
	private List<HashMap<String, Object>> covertMapToList(HashMap<String, Object> map) {
		List<HashMap<String, Object>> phoneList = new ArrayList<HashMap<String, Object>>();
		if (map.size() > 0) {
			for (String key : map.keySet()) {
				HashMap<String, Object> songMap = (HashMap<String, Object>) map.get(key);
				phoneList.add(songMap);
			}
		}
		return phoneList;
	}

	/**
	 * Builds one tab indicator from a shared layout, with the icon and the rounded background that
	 * marks its place (left, centre or right). The view is also kept in menuItemList.
	 */
	public View getMenuItem(int imgResource, int bgResource) {

		LinearLayout tabwidgetll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.control_tab_item, null);
		ImageView controlTabItemImage = (ImageView) tabwidgetll.findViewById(R.id.controlTabItemImage);
		controlTabItemImage.setBackgroundResource(bgResource);
		controlTabItemImage.setImageResource(imgResource);
		menuItemList.add(tabwidgetll);
		return tabwidgetll;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		switch (((ListView) view.getParent()).getId()) {
		case R.id.musicListView:
			currentPlayList = phoneList;
			prePlayIndex = position;
			editor.putString("musicTag", "phone");
			editor.apply();
			playMusic(getSongPathFromView(view), currentPlayList);
			break;
		case R.id.tvListView:
			Log.i(TAG,"tv list view");
			HashMap<String, Object> itemMap = tvList.get(position);
			if (itemMap == null) {
				break;
			}
			Object isDir = itemMap.get("SONG_TYPE");
			if (isDir == null) {
				break;
			}
			if ((Boolean) isDir) {
				goBackPathMethod(itemMap);
			} else {
				// tvList mixes directories and the back entry with songs, so the row position is
				// not the song's index. For example, with rows [back, dirA, song1, song2], tapping
				// position 3 finds song2 at index 1 of tvMusicList.
				currentPlayList = tvMusicList;

				if (currentPlayList != null && currentPlayList.size() > 0) {
					int size = currentPlayList.size();
					String tempPlayPath = getSongPathFromView(view);
					for (int i = 0; i < size; i++) {
						// If the path is not found, prePlayIndex keeps its previous value.
						if (!tempPlayPath.equals(currentPlayList.get(i).get("SONG_PATH"))) {
						} else {
							prePlayIndex = i;
							break;
						}
					}
					// The song's info is saved under "tv" plus its path, so updateMusicNameHandler
					// can rebuild a one-song list when the folder listing is not loaded.
					editor.putString("tv" + tempPlayPath, StringsUtil.getMusicFavInfo(currentPlayList.get(prePlayIndex)));
					editor.putString("musicTag", "tv");
					editor.apply();
					playMusic(tempPlayPath, currentPlayList);
				}
			}
			break;
		case R.id.backupListView:
			prePlayIndex = position;
			currentPlayList = backupList;
			editor.putString("musicTag", "backup");
			editor.apply();
			playMusic(getSongPathFromView(view), currentPlayList);
			break;
		case R.id.musicFavListView:
			prePlayIndex = position;
			currentPlayList = favList;
			editor.putString("musicTag", "fav");
			editor.apply();
			playMusic(getSongPathFromView(view), currentPlayList);
			break;
		default:
			break;
		}
	}

	 private Set<String> mRootPaths = null;
	private String mCurrentDir = null;
	/**
	 * A back entry moves up one folder, or to the top level ("") when the current folder is one of
	 * the roots. Any other folder entry moves into its path. The new folder is then requested and
	 * shown in the header. For example, "/mnt/a/b" becomes "/mnt/a".
	 */
	public void goBackPathMethod(HashMap<String, Object> itemMap) {
		Object isBack = itemMap.get("isBack");
		if (isBack != null) {
			if (mRootPaths != null && mRootPaths.contains(mCurrentDir)) {
				mCurrentDir = "";
			} else {
				mCurrentDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
			}
		} else {
			mCurrentDir = itemMap.get("path").toString();
		}
		mController.getMusicInPath(mCurrentDir);
		musicSongNumbers.setText(mCurrentDir);
	}

	/**
	 * Reads the song map that the row's playMusicItemName TextView holds as its tag, and returns
	 * its SONG_PATH; if the view or the tag is missing, it returns "".
	 */
	private String getSongPathFromView(View view) {
		String musicPath = "";
		TextView musicNameView = (TextView) view.findViewById(R.id.playMusicItemName);
		if (musicNameView != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> tagMap = (HashMap<String, Object>) musicNameView.getTag();
			if (tagMap != null) {
				musicPath = (String) tagMap.get("SONG_PATH");
			}
		}
		return musicPath;
	}

	/**
	 * Sends the path, prePlayIndex and the whole list to the service as MUSIC_PLAY_URL, then shows
	 * the pause icon. An empty path sends nothing but still clears the resume path.
	 */
	public void playMusic(String musicPath, List<HashMap<String, Object>> playList) {
		preMusicPath = "";
		if (!musicPath.equals("")) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("SONG_PATH", musicPath);
			bundle.putInt("SONG_NUM", prePlayIndex);
			// The list goes in the bundle as a Serializable; it works because the lists are
			// ArrayLists of HashMaps with serializable values.
			bundle.putSerializable("SONG_LIST", (Serializable) playList);
			currentPlayList = playList;
			intent.putExtras(bundle);
			intent.setAction("fenvofen.intent.action.MUSIC_PLAY_URL");
			mContext.sendBroadcast(intent);
			isPlaying = true;
			musicPlayImage.setImageResource(R.drawable.sign_music_select_pause);
		}
	}

	/**
	 * Shows the song's name and time; the path is saved under the key SONG_NUM.
	 */
	private void updatePlayMusicUI(String musicInfoStr, String musicTimeStr, String songPath) {
		musicInfo.setText(musicInfoStr);
		musicTime.setText(musicTimeStr);
		editor.putString("SONG_NUM", songPath);
		editor.apply();
	}

	/**
	 * Hands the current list to MusicControlActivity, together with the index of the song whose
	 * path is saved as SONG_PATH and the seek bar progress, then pauses local playback. The button
	 * and the sensor's air-show gesture both call it. An empty list only shows a toast.
	 */
	private void airShow() {
		if (currentPlayList != null && currentPlayList.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra("musicPlayList", (Serializable) currentPlayList);
			int playNumber = prePlayIndex;
			String musicPath = preferences.getString("SONG_PATH", "");
			if (!musicPath.equals("")) {
				int mCurrentPlayListSize = currentPlayList.size();
				// The loop does not break, so if a path appears twice the last match wins; with no
				// match the index stays prePlayIndex.
				for (int i = 0; i < mCurrentPlayListSize; i++) {
					HashMap<String, Object> map = currentPlayList.get(i);
					if (map != null && map.get("SONG_PATH").equals(musicPath)) {
						playNumber = i;
					}
				}
			}
			intent.putExtra("musicNumber", playNumber);
			intent.putExtra("musicSeek", musicSeekBar.getProgress());
			intent.setClass(mContext, MusicControlActivity.class);
			startActivity(intent);
			Intent pauseIntent = new Intent();
			Bundle bundle = new Bundle();
			isPlaying = false;
			musicPlayImage.setImageResource(R.drawable.sign_music_select_play);
			pauseIntent.putExtras(bundle);
			pauseIntent.setAction("fenvofen.intent.action.MUSIC_PAUSE");
			mContext.sendBroadcast(pauseIntent);
		} else {
			Toast.makeText(mContext, R.string.no_music_hint, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The air-show gesture runs airShow and reports it handled; the mobile-show gesture is not
	 * handled here.
	 */
	private SparkSensorListener mSparkSensorListener = new SparkSensorListener() {
		@Override
		public boolean onAirShow() {
			airShow();
			return true;
		}

		@Override
		public boolean onMobileShow() {
			return false;
		}
	};

	@Override
	protected void onPause() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		intent.setAction("fenvofen.intent.action.MUSIC_SAVE_DATA");
		mContext.sendBroadcast(intent);
		mSensorUtil.unregisterSensorService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mSensorUtil.registerSensorService();
		super.onResume();
	}

	/**
	 * Switches the favourite icon to the checked image and animates it from (x, y) to the target
	 * set in onWindowFocusChanged.
	 */
	public void moveFavImage(int x, int y, int resource) {
		musicFavImageView.setImageResource(R.drawable.sign_check_hl);
		SparkAnimHelper.getHelper().moveFavView(musicFavImageView, x, y);
	}

	@SuppressLint("HandlerLeak")
	private Handler updateMusicNameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int songNumber = 0;
			if (preTag.equals("phone")) {
				currentPlayList = phoneList;
			} else if (preTag.equals("fav")) {
				currentPlayList = favList;
			} else if (preTag.equals("tv")) {
				// If the TV listing has not arrived, a one-song list is rebuilt from the info
				// saved under "tv" plus the path.
				if (tvMusicList == null || tvMusicList.size() == 0) {
					String info = preferences.getString("tv" + preMusicPath, "");
					HashMap<String, Object> map = StringsUtil.setMusicFavInfo(info);
					tvMusicList = new ArrayList<HashMap<String, Object>>();
					tvMusicList.add(map);
				}
				currentPlayList = tvMusicList;

			}

			if (currentPlayList != null && currentPlayList.size() > 0) {
				HashMap<String, Object> songMap = null;
				if (!preMusicPath.equals("")) {
					int size = currentPlayList.size();
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> tempMap = currentPlayList.get(i);
						if (tempMap != null) {
							if (preMusicPath.equals(tempMap.get("SONG_PATH"))) {
								songMap = tempMap;
								songNumber = i;
								break;
							}
						}
					}
				}
				if (songMap == null) {
					songMap = currentPlayList.get(0);
				}
				if (songMap != null) {
					updatePlayMusicUI("" + songMap.get("SONG_NAME"), "" + songMap.get("SONG_TIME"), preMusicPath);
				} else {
					Toast.makeText(mContext, "No history play !", Toast.LENGTH_SHORT).show();
				}
			}
			// MUSIC_LIST_INIT is sent even when the list is empty; songNumber then stays 0.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("SONG_NUM", songNumber);
			bundle.putSerializable("SONG_LIST", (Serializable) currentPlayList);
			intent.putExtras(bundle);
			intent.setAction("fenvofen.intent.action.MUSIC_LIST_INIT");
			mContext.sendBroadcast(intent);
			super.handleMessage(msg);
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The favourites tab (child 3) is only laid out once the window has focus, so its
			// position is read here. The fly animation targets a point a third of the icon's width
			// in and a quarter of its height above it.
			ImageView controlTabItemImage = (ImageView) myTabhost.getTabWidget().getChildAt(3).findViewById(R.id.controlTabItemImage);
			if (controlTabItemImage != null) {
				int[] animLocation = new int[2];
				controlTabItemImage.getLocationOnScreen(animLocation);
				SparkAnimHelper.getHelper().setFavTargetCoordinate(animLocation[0] + controlTabItemImage.getWidth() / 3,
						animLocation[1] - controlTabItemImage.getHeight() / 4);
			}
			// The resting y is captured once, and only while the bar is on screen (y below the
			// screen height), so a hidden bar's y is never taken as its rest position.
			if (isActivityInit) {
				if (musicBottomParent.getY() < maxY)
					initY = musicBottomParent.getY();
				isActivityInit = false;
			}

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		// The threshold follows the filter slider live, with the same scaling as in setUpViews;
		// cancelling the dialog restores it through onDismiss.
		case R.id.musicFilterSeekBar:
			musicFilterSize = (int) (progress * maxFilterSize / 100f);
			minMusicFilerSize = musicFilterSize * 1024;
			musicFilterMinSize.setText(musicFilterSize + " KB");
			break;
		case R.id.musicSeekBar:
			musicProgress = progress;
			break;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.e(TAG, "onStartTrackingTouch========");
		switch (seekBar.getId()) {
		case R.id.musicSeekBar:
			Intent seekStartIntent = new Intent();
			Bundle bundle = new Bundle();
			seekStartIntent.putExtras(bundle);
			seekStartIntent.setAction("fenvofen.intent.action.MUSIC_SEEK_START");
			mContext.sendBroadcast(seekStartIntent);
			break;
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.musicSeekBar:
			Intent seekStopIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("progress", musicProgress);
			bundle.putBoolean("isPlaying", isPlaying);
			seekStopIntent.putExtras(bundle);
			seekStopIntent.setAction("fenvofen.intent.action.MUSIC_SEEK_STOP");
			mContext.sendBroadcast(seekStopIntent);
			break;
		}
	}

	/**
	 * Lists the folder entries in the hide dialog; each row shows the fileName, with a hide icon
	 * when isSelect is true and a show icon when it is false. It edits the maps of musicFilterList
	 * directly, which the confirm button then reads.
	 */
	public class MusicFilterAdapter extends BaseAdapter {

		private Context mContext = null;
		private List<HashMap<String, Object>> mContentList = new ArrayList<HashMap<String, Object>>();
		private LayoutInflater mInflater = null;

		public MusicFilterAdapter(Context context, List<HashMap<String, Object>> mCotentList) {

			this.mContentList = mCotentList;
			this.mContext = context;
			this.mInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mContentList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mContentList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public List<HashMap<String, Object>> getmContentList() {
			return mContentList;
		}

		public void setmContentList(List<HashMap<String, Object>> mContentList) {
			this.mContentList = mContentList;
		}

		private class CellHolder {
			private ImageView musicFilterSelectImage;
			private TextView musicFilterFileName;
		}

		/**
		 * Reuses recycled rows through the CellHolder tag. The click listener is replaced on every
		 * bind, so a recycled row toggles the map for its current position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellHolder cellHolder;
			if (convertView == null) {
				cellHolder = new CellHolder();
				convertView = mInflater.inflate(R.layout.music_filter_item, parent, false);
				cellHolder.musicFilterSelectImage = (ImageView) convertView.findViewById(R.id.musicFilterSelectImage);
				cellHolder.musicFilterFileName = (TextView) convertView.findViewById(R.id.musicFilterFileName);
				convertView.setTag(cellHolder);
			} else {
				cellHolder = (CellHolder) convertView.getTag();
			}
			final HashMap<String, Object> dataMap = mContentList.get(position);
			String fileName = String.valueOf(dataMap.get("fileName"));
			cellHolder.musicFilterFileName.setText(fileName);
			boolean isSelected = (Boolean) dataMap.get("isSelect");
			if (isSelected) {
				cellHolder.musicFilterSelectImage.setImageResource(R.drawable.sign_hide);
			} else {
				cellHolder.musicFilterSelectImage.setImageResource(R.drawable.sign_show);
			}
			final CellHolder holder = cellHolder;
			cellHolder.musicFilterSelectImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Changes the flag and the icon directly, without notifyDataSetChanged, so the
					// list does not redraw.
					boolean isTempSelected = (Boolean) dataMap.get("isSelect");
					if (isTempSelected) {
						dataMap.put("isSelect", false);
						holder.musicFilterSelectImage.setImageResource(R.drawable.sign_show);
					} else {
						dataMap.put("isSelect", true);
						holder.musicFilterSelectImage.setImageResource(R.drawable.sign_hide);
					}
				}
			});
			return convertView;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	Handler handler = new Handler();

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			handler.postDelayed(runnable, 2000);
		} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			handler.removeCallbacks(runnable);
			moveBottomLayout("down");
		}
	}

	/**
	 * Shows the bar only if it is fully transparent, so an idle event arriving while the bar is
	 * already visible does nothing.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (musicBottomParent.getAlpha() == 0) {
				moveBottomLayout("up");
				handler.removeCallbacks(runnable);
			}

		}
	};

	/**
	 * Animates the bottom bar's alpha and y together over 300 ms: "up" goes to alpha 1 at initY,
	 * and "down" goes to alpha 0 at maxY. Any other value animates to alpha 0 at y 0.
	 */
	private void moveBottomLayout(String dir) {
		float alpha = 0f, y = 0f;
		if (dir.equals("up")) {
			alpha = 1f;
			y = initY;
		} else if (dir.equals("down")) {
			alpha = 0f;
			y = maxY;
		}
		PropertyValuesHolder alpPvhX = PropertyValuesHolder.ofFloat("alpha", alpha);
		PropertyValuesHolder movePvhY = PropertyValuesHolder.ofFloat("y", y);
		// The running animation is cancelled first, so a quick hide-then-show cannot leave two
		// animators on the same view.
		if (moveBottomVpa != null) {
			moveBottomVpa.cancel();
			musicBottomParent.clearAnimation();
			moveBottomVpa = null;
		}
		moveBottomVpa = ObjectAnimator.ofPropertyValuesHolder(musicBottomParent, alpPvhX, movePvhY);
		moveBottomVpa.setInterpolator(interpolator);
		moveBottomVpa.setDuration(300);
		moveBottomVpa.start();
	}

	/**
	 * Returns true, so the long press is consumed and no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return showFilterMusicDialog();

	}

	@Override
	public boolean onLongClick(View v) {
		return showFilterMusicDialog();
	}

	/**
	 * Vibrates, then shows the dialog in normal state or hides it in edit state, flips the state,
	 * and updates the action bar icon to match.
	 */
	private boolean showFilterMusicDialog() {
		TipHelper.Vibrate((Activity) mContext, 300);
		boolean isEditTemp = isNormalState;
		if (!isEditTemp) {
			optDialog.hide();
		} else {
			optDialog.show();
		}
		isNormalState = !isNormalState;
		showOrHideMusic();
		return true;
	}

	/**
	 * In edit state the action bar shows the hide icon as its menu; in normal state the menu icon
	 * is cleared.
	 */
	private void showOrHideMusic() {
		if (!isNormalState) {
			musicActionBar.setMenuBarResource(R.drawable.sign_hide);
		} else {
			musicActionBar.setMenuBarResource(0);
		}
	}
}
