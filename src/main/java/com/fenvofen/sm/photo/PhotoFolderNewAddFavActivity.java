/*
 * Lets the user pick photo folders from three sources (phone, TV and backup disk), each shown as a
 * grid in its own tab, and add their pictures to one named favorite collection. getData reads the
 * "photo" preferences and the intent extras, loads the phone folders at once through
 * SparkController, and builds two callbacks whose JSON replies fill the TV and backup grids
 * through covertPhotoFileData. Finish, or a non-zero result from PhotoImagesAddFavActivity, calls
 * addNewFav, which starts ProgressThread to gather the pictures of every selected folder and skip
 * those already listed in oldDataMap. TV and backup folder contents come back later through the
 * same callbacks, and the shared counter addFavCount decides which path saves them and closes the
 * activity. The static addFavList is read when the activity is built and cleared when it is
 * destroyed.
 */
package com.fenvofen.sm.photo;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Receives action bar clicks; a back click closes the activity only while no save is running.
 */
public class PhotoFolderNewAddFavActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {

	private final String TAG = "PhotoFolderNewAddFavActivity";

	private TabHost myTabhost;
	private Context mContext;
	private ViewGroup mRootView;
	private List<LinearLayout> menuItemList;
	private GridView photoFilePhoneListView, photoFileTvListView, photoFileBackupListView;
	// 相片文件手机列表
	private PhotoFileAdapter phoneFileAdapter;
	// 电视
	private PhotoFileAdapter tvFileAdapter;
	// 备份盘
	private PhotoFileAdapter backupFileAdapter;
	private SparkController mController;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * photoFilesPath holds folder paths that getNormalList marks as hidden and leaves out of the
	 * normal grids.
	 */
	private Set<String> photoFilesPath = null, photoFavPaths = null;
	public RelativeLayout photoBottomLayout;
	public LinearLayout photoBottomLinear;
	/**
	 * The all* lists hold each parsed folder list in full, while phoneFileList, tvFileList and
	 * backupFileList are the lists the adapters hold, so they are only refilled in place.
	 * addFavFileList collects the pictures to save and also serves as the lock for addFavCount.
	 */
	private List<HashMap<String, Object>> phoneFileList = new ArrayList<HashMap<String, Object>>(),
			tvFileList = new ArrayList<HashMap<String, Object>>(),
			backupFileList = new ArrayList<HashMap<String, Object>>(), allPhoneFileList = new ArrayList<HashMap<String, Object>>(),
			allTvFileList = new ArrayList<HashMap<String, Object>>(), allBackupFileList = new ArrayList<HashMap<String, Object>>(),
			addFavFileList = new ArrayList<HashMap<String, Object>>();
	IntentFilter photoFilter;
	private MultiMediaCallback.GetImageListCallback getRemoteCallback = null;
	private BackupMultiMediaCallback.GetImageListCallback getBackupCallback = null;
	private Intent intent;
	private List<HashMap<String, Object>> currentPhotoList = null;
	/**
	 * getNormalList treats STATE_NORMAL as "drop hidden folders"; any other value keeps every
	 * folder.
	 */
	private int isNormalState = 0, STATE_NORMAL = 0, STATE_HIDE = 1;
	private SparkMobileActionBar photoActionBar = null;
	private String newFavText = "", newFavTextSecond = "";
	/**
	 * addFavCount counts pending work during a save, and favCount starts as the collection's
	 * picture count from the intent and grows by the number of pictures saved.
	 */
	private int addFavCount = 0, favCount, addFavCountRun = 0;
	private LoadImage loadImage;
	private LinearLayout loadingImg;
	private Handler mHandler;
	/**
	 * While true, back, Cancel and a second addNewFav do nothing, so the activity cannot close or
	 * start a second save halfway.
	 */
	private Boolean isAdding = false;
	/**
	 * Keyed by the fileImage of every addFavList entry present when the activity was built; a
	 * gathered picture whose fileImage is a key is skipped as already in the collection.
	 */
	private HashMap<String, Object> oldDataMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_newlist_fav_main);
		setUpViews();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		Log.i(TAG, "startActivityForResult");
	}

	/**
	 * Any result code other than 0 (RESULT_CANCELED) starts the save, and requestCode is not
	 * checked, so a successful return from the picture picker adds the selection at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 0) {
			addNewFav();
		}
	}

	private void setUpViews() {
		mContext = PhotoFolderNewAddFavActivity.this;
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		loadImage.setFutureMaxSize(10);
		photoActionBar = (SparkMobileActionBar) findViewById(R.id.photoActionBar);
		photoActionBar.setViewResource(getString(R.string.photo_add_fav), 0);

		photoBottomLayout = (RelativeLayout) findViewById(R.id.photoBottomLayoutFav);
		photoBottomLinear = (LinearLayout) findViewById(R.id.photoBottomLinearFav);
		menuItemList = new ArrayList<LinearLayout>();
		myTabhost = (TabHost) findViewById(R.id.tabhost);
		myTabhost.setup();
		mRootView = myTabhost.getTabContentView();
		// Tab tags are the localized strings; onTabChanged compares against the same getString
		// values, so tag and comparison must change together.
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_video_phone))
				.setIndicator(getMenuItem(R.drawable.sgin_tab_phone, R.drawable.tab_left_round_selector))
				.setContent(R.id.photoFilePhoneListViewFav));
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_video_tv))
				.setIndicator(getMenuItem(R.drawable.sgin_tab_tv, R.drawable.tab_center_round_selector))
				.setContent(R.id.photoFileTvListViewFav));
		myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_video_backup))
				.setIndicator(getMenuItem(R.drawable.sgin_tab_backup, R.drawable.tab_right_round_selector))
				.setContent(R.id.photoFileBackupListViewFav));
		myTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Restarting the loader drops thumbnail loads still queued for the tab being left.
				if (loadImage != null) {
					loadImage.shutdownLoadImage();
					loadImage.reStartLoadImage();
				}
				// currentPhotoList stays null until the first tab change; the thumbnail click then
				// falls back to phoneFileList, the first tab.
				if (tabId.equals(getString(R.string.video_tab_video_phone))) {
					currentPhotoList = phoneFileList;
				} else if (tabId.equals(getString(R.string.video_tab_video_tv))) {
					currentPhotoList = tvFileList;
				} else if (tabId.equals(getString(R.string.video_tab_video_backup))) {
					currentPhotoList = backupFileList;
				}
			}
		});

		loadingImg = (LinearLayout) findViewById(R.id.photoFavLoadingImg);
		loadingImg.setVisibility(View.INVISIBLE);
		// 初始化加载各各listview控件
		photoFilePhoneListView = (GridView) mRootView.findViewById(R.id.photoFilePhoneListViewFav);
		phoneFileAdapter = new PhotoFileAdapter(mContext, phoneFileList, photoFilePhoneListView);
		photoFilePhoneListView.setAdapter(phoneFileAdapter);
		photoFileTvListView = (GridView) mRootView.findViewById(R.id.photoFileTvListViewFav);
		tvFileAdapter = new PhotoFileAdapter(mContext, tvFileList, photoFileTvListView);
		photoFileTvListView.setAdapter(tvFileAdapter);
		photoFileBackupListView = (GridView) mRootView.findViewById(R.id.photoFileBackupListViewFav);
		backupFileAdapter = new PhotoFileAdapter(mContext, backupFileList, photoFileBackupListView);
		photoFileBackupListView.setAdapter(backupFileAdapter);
		getData();
		// Built after getData, so the phone grid is loaded before the set of existing pictures is
		// known; only ProgressThread and covertPhotoFileData consult it.
		oldDataMap = new HashMap<String, Object>();
		for (int i = 0; i < addFavList.size(); i++) {
			String favurl = (String) addFavList.get(i).get("fileImage");
			oldDataMap.put(favurl, "yes");
		}
	}

	private void getData() {
		preferences = mContext.getSharedPreferences("photo", MODE_PRIVATE);
		editor = preferences.edit();// 存入数据
		photoFavPaths = preferences.getStringSet("photoFavPaths", new HashSet<String>());
		photoFilesPath = preferences.getStringSet("photoFilesPath", new HashSet<String>());
		intent = getIntent();
		newFavTextSecond = intent.getStringExtra("newFavName");
		// favCount must arrive as a numeric string; a missing or non-numeric extra makes parseInt
		// throw and onCreate fail.
		favCount = Integer.parseInt(intent.getStringExtra("favCount"));

		photoBottomLinear.removeAllViews();
		photoBottomLayout.setVisibility(View.VISIBLE);
		addBtn("Finish");
		addBtn("Cancel");

		// Without a controller no list is loaded and both callbacks stay null; onPause and
		// onResume make the same null check.
		if (mController != null) {
			getLoaclData();
			getRemoteCallback = new MultiMediaCallback.GetImageListCallback() {

				@Override
				public void handleException(int retCode) {

				}

				@Override
				public void getImageListCallback(String data) {
					// Replies of four characters or fewer, such as "[]", are ignored. A longer
					// reply that StringUtil.isListFolder rejects is taken as one folder's picture
					// list for a pending save; otherwise it replaces the TV folder grid.
					int length = data.length();

					// A parse failure is swallowed, leaving the TV grid as it was.
					try {
						if (length > 4) {
							JSONArray jsonAry = new JSONArray(data);
							if (!StringUtil.isListFolder(data) && !data.trim().equals("[]")) {
								covertPhotoFileData(jsonAry, "Tv", true);
							} else {
								covertPhotoFileData(jsonAry, "Tv", false);
							}
						}
					} catch (Exception e) {

					}
				}
			};

			getBackupCallback = new BackupMultiMediaCallback.GetImageListCallback() {

				@Override
				public void handleException(int retCode) {

				}

				@Override
				public void getImageListCallback(String data) {
					// Same rule as the TV callback: a short reply is dropped, and otherwise the
					// reply feeds either the backup grid or a pending save.
					if (data.length() > 4) {
						JSONArray jsonAry;
						try {
							jsonAry = new JSONArray(data);
							if (!StringUtil.isListFolder(data) && !data.trim().equals("[]")) {
								covertPhotoFileData(jsonAry, "Backup", true);
							} else {
								covertPhotoFileData(jsonAry, "Backup", false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			// These callbacks are registered with the controller in onResume, not here.
			getRemoteData();
		}
	}

	private void getLoaclData() {
		// The no-argument call feeds the phone grid with isAddFav false; ProgressThread uses the
		// three-argument form to list the pictures inside one folder.
		JSONArray jsonAry = mController.getLocalImageListForLocal();
		try {
			covertPhotoFileData(jsonAry, "Phone", false);
		} catch (Exception e) {
			Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "error===" + e.getMessage());
		}
	}

	private void getRemoteData() {
		// Replies go to getRemoteCallback and getBackupCallback respectively.
		mController.getRemoteImageList();
		mController.getBackupMultiMediaList(2043);
	}

	@Override
	public void onActionBarBackViewClick() {
		if(isAdding == false){
			finish();
		}
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	/**
	 * 获取不同状态显示的的列表
	 * 
	 * @param allFileList
	 * @param normalState
	 * @return
	 */
	private List<HashMap<String, Object>> getNormalList(List<HashMap<String, Object>> allFileList, int normalState) {
		// Writes isHide into every map in place, so the shared maps keep the flag, and returns a
		// new list. Example: A and B with B's path in photoFilesPath gives [A] for STATE_NORMAL
		// and [A, B], B flagged, for any other state.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> fileMap : allFileList) {
			boolean isHide = false;
			String filePath = (String) fileMap.get("filePath");
			if (photoFilesPath.contains(filePath)) {
				isHide = true;
			} else {
				isHide = false;
			}
			fileMap.put("isHide", isHide);
			if (normalState == STATE_NORMAL) {
				if (!isHide) {
					list.add(fileMap);
				}
			} else {
				list.add(fileMap);
			}
		}
		return list;
	}

	/**
	 * 获取tab选项卡
	 * 
	 * @param imgResource
	 * @param bgResource
	 * @return
	 */
	public View getMenuItem(int imgResource, int bgResource) {
		// Draws the icon over the position-specific round selector; menuItemList keeps each
		// indicator in the order the tabs were added.
		LinearLayout tabwidgetll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.control_tab_item, null);
		ImageView controlTabItemImage = (ImageView) tabwidgetll.findViewById(R.id.controlTabItemImage);
		controlTabItemImage.setBackgroundResource(bgResource);
		controlTabItemImage.setImageResource(imgResource);
		menuItemList.add(tabwidgetll);
		return tabwidgetll;
	}

	/**
	 * 添加按钮
	 * 
	 * @param text
	 */
	public void addBtn(String text) {
		// Both buttons get weight 1, so Finish and Cancel share the bottom row equally; any other
		// text yields a button with no listener.
		Button newButton = new Button(mContext);
		newButton.setTextColor(Color.LTGRAY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		lp.setMargins(10, 0, 10, 10);
		if (text.equals("Finish")) {
			newButton.setText(R.string.btn_finish);
			newButton.setBackgroundResource(R.drawable.green_btn_selector);
			newButton.setOnClickListener(new MyFinishOnClickListener());
		} else if (text.equals("Cancel")) {
			newButton.setText(R.string.cancel);
			newButton.setBackgroundResource(R.drawable.green_btn_selector);
			newButton.setOnClickListener(new MyCancelOnClickListener());
		}
		photoBottomLinear.addView(newButton, lp);
	}

	public class MyFinishOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Starts the save even with nothing selected; ProgressThread then gathers nothing and
			// closes the activity through message 1.
			addNewFav();
		}
	}

	public class MyCancelOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(isAdding == false){
				finish();
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (loadImage != null) {
			loadImage.shutdownLoadImage();
			loadImage.destoryLoadImageCache();
		}
		if (mController != null) {
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		// Emptying the static list means the next instance builds an empty oldDataMap.
		addFavList.clear();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mController != null) {
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		// loadImage is created in onCreate, which always runs before onPause and onResume.
		loadImage.shutdownLoadImage();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mController != null) {
			// Paired with the removal in onPause, so the callbacks are registered only while the
			// activity is in the foreground.
			mController.setCallbacks(getRemoteCallback);
			mController.setCallbacks(getBackupCallback);
		}
		loadImage.reStartLoadImage();
	}

	public void addNewFav() {
		if (isAdding) {
			return;
		}
		// One count is held by ProgressThread itself until it has sent all requests.
		addFavCount = 1;
		loadingImg.setVisibility(View.VISIBLE);
		isAdding = true;
		// Created here on the UI thread (addNewFav runs from a click or onActivityResult), so
		// handleMessage, and with it finish(), runs there even when ProgressThread or a callback
		// sends the message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 成功
					// Clearing the flag before finish() keeps the back key and Cancel from being
					// blocked while the activity closes.
					isAdding = false;
					PhotoFolderNewAddFavActivity.this.finish();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		new ProgressThread(addFavList,oldDataMap, newFavText).start();
	}

	/**
	 * Worker that gathers the pictures to save off the UI thread: new addFavList entries, phone
	 * folders read in place, and requests for TV and backup folders whose replies arrive later.
	 */
	class ProgressThread extends Thread {
		private List<HashMap<String, Object>> list;
		private String favName = "";
		private HashMap<String, Object> oldmap;

		public ProgressThread(List<HashMap<String, Object>> data, HashMap<String, Object> map, String text) {
			this.list = data;
			this.oldmap = map;
			this.favName = text;
		}

		public void run() {

			Message message = new Message();
			message.what = 1;
			try {

				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}

			// Gathering starts from an empty list on every run.
			addFavFileList.clear();
			// addFavList is searched only when it has grown past favCount. Example: favCount 3 and
			// three entries at creation, all in oldDataMap; two more are added, size 5 > 3, and
			// only those two are gathered.
			if (addFavList.size() > favCount) {
				for(int a = 0; a<addFavList.size();a++){
					HashMap<String, Object> nowMap = addFavList.get(a);
					String favurl = (String) nowMap.get("fileImage");
					String url = (String) oldDataMap.get(favurl);
					if(url == null){
							addFavFileList.add(nowMap);
					}
				}
			}

			// Phone folders are listed synchronously and filtered against oldDataMap the same way.
			for (int i = 0; i < phoneFileList.size(); i++) {
				HashMap<String, Object> dataMap = phoneFileList.get(i);
				Boolean isFav = (Boolean) dataMap.get("isSelect");
				if (isFav) {

					int listCount = (int) dataMap.get("fileListCount");
					String filePath = (String) dataMap.get("filePath");
					JSONArray jsonAry = mController.getLocalImageListForLocal(filePath, listCount, 0);
					try {
						List<HashMap<String, Object>> dataList = PhotoGetListClass.getDataList(jsonAry);
						for(int a = 0; a<dataList.size();a++){
							HashMap<String, Object> nowMap = dataList.get(a);
							String favurl = (String) nowMap.get("fileImage");
							String url = (String) oldDataMap.get(favurl);
							if(url == null){
									addFavFileList.add(nowMap);
							}
						}
					} catch (final Exception e) {
						// Toast needs the UI thread; the folder is still deselected below.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}

					// Deselecting keeps a repeated save from gathering this folder again and shows
					// the unselected icon when the cell is next drawn.
					dataMap.remove("isSelect");
					dataMap.put("isSelect", false);
				}
			}

			for (int i = 0; i < tvFileList.size(); i++) {
				HashMap<String, Object> dataMap = tvFileList.get(i);
				Boolean isFav = (Boolean) dataMap.get("isSelect");
				if (isFav) {
					int listCount = (int) dataMap.get("fileListCount");
					String filePath = (String) dataMap.get("filePath");
					// The reply comes back through getRemoteCallback into covertPhotoFileData with
					// isAddFav true; each request adds one to the pending count.
					mController.getRemoteImageList(filePath, listCount, 0);
					dataMap.remove("isSelect");
					dataMap.put("isSelect", false);
					acquireAddFavCount();
				}
			}

			for (int i = 0; i < backupFileList.size(); i++) {
				HashMap<String, Object> dataMap = backupFileList.get(i);
				Boolean isFav = (Boolean) dataMap.get("isSelect");
				if (isFav) {
					int listCount = (int) dataMap.get("fileListCount");
					String filePath = (String) dataMap.get("filePath");
					// Same as the TV request, with the reply coming through getBackupCallback.
					mController.getBackupMultiMediaList(2043, filePath, listCount, 0);
					dataMap.remove("isSelect");
					dataMap.put("isSelect", false);
					acquireAddFavCount();
				}
			}
			Log.i(TAG, "addFavFileList.size() = " + addFavFileList.size());

			// When TV or backup folder replies are still pending, saving waits for the last of
			// them in covertPhotoFileData (addNewFav already shows loadingImg). Otherwise everything
			// was gathered and is saved here; the activity closes on the UI thread
			// through mHandler.
			if (releaseAddFavCount()) {
				if (addFavFileList.size() > 0) {
					// Example: favCount 3 and four pictures gathered gives 7, which goes into the
					// collection's info string.
					favCount += addFavFileList.size();
					HashMap<String, Object> photoMap = addFavFileList.get(0);
					String photoInfo = StringsUtil.getPhotoFileFavInfo(photoMap, newFavTextSecond, favCount);
					// The collection's entry in the "photo" preferences, keyed by its name, is
					// replaced with the info built from the first gathered picture.
					editor.remove(newFavTextSecond);
					editor.putString(newFavTextSecond, photoInfo);
					editor.apply();
					PhotoGetListClass.saveNewFavData(addFavFileList, newFavTextSecond, mContext);
					mHandler.sendMessage(message);
				} else {
					// Nothing new was gathered; the activity still closes.
					mHandler.sendMessage(message);
				}
			}
		}
	}

	private void acquireAddFavCount() {
		// Shares the lock that covertPhotoFileData holds while adding to addFavFileList, so the
		// count and the list change under one monitor.
		synchronized (addFavFileList) {
			addFavCount++;
		}
	}

	private boolean releaseAddFavCount() {
		// Only the decrement that reaches zero returns true. Example: ProgressThread's 1 plus two
		// folders makes 3; ProgressThread's release leaves 2, the replies leave 1 and then 0, and
		// the second reply saves.
		synchronized (addFavFileList) {
			addFavCount--;
			return addFavCount == 0;
		}
	}

	/**
	 * With isAddFav false, rebuilds the grid for the given source; with it true, adds one folder's
	 * pictures to a pending save.
	 */
	private void covertPhotoFileData(JSONArray jsonAry, String type, boolean isAddFav) throws Exception {
		if (!isAddFav) {
			if (type.equals("Phone")) {
				// The parsed list replaces allPhoneFileList, while phoneFileList is cleared and
				// refilled in place because the adapter holds that reference.
				allPhoneFileList.clear();
				allPhoneFileList = PhotoGetListClass.getFileList(jsonAry, type, photoFilesPath);
				phoneFileList.clear();
				phoneFileList.addAll(getNormalList(allPhoneFileList, STATE_NORMAL));
				phoneFileAdapter.notifyDataSetChanged();
			} else if (type.equals("Tv")) {
				

				allTvFileList.clear();
				allTvFileList = PhotoGetListClass.getFileList(jsonAry, type, photoFilesPath);
				tvFileList.clear();
				tvFileList.addAll(getNormalList(allTvFileList, STATE_NORMAL));
				tvFileAdapter.notifyDataSetChanged();
			} else if (type.equals("Backup")) {
				allBackupFileList.clear();
				allBackupFileList = PhotoGetListClass.getFileList(jsonAry, type, photoFilesPath);
				backupFileList.clear();
				backupFileList.addAll(getNormalList(allBackupFileList, STATE_NORMAL));
				backupFileAdapter.notifyDataSetChanged();
			}
		} else {
			// Keeps only pictures whose fileImage is not already in oldDataMap.
			List<HashMap<String, Object>> dataList = PhotoGetListClass.getDataList(jsonAry);
			for(int a = 0; a<dataList.size();a++){
				HashMap<String, Object> nowMap = dataList.get(a);
				String favurl = (String) nowMap.get("fileImage");
				String url = (String) oldDataMap.get(favurl);
				if(url == null){
						synchronized (addFavFileList) {
							addFavFileList.add(nowMap);
						}
				}
			}
			// Each selected TV or backup folder raised addFavCount by one in ProgressThread, and
			// each picture-list reply lowers it here; ProgressThread releases its own count once
			// all requests are sent. Whichever brings it to zero saves the collected pictures and
			// sends message 1, which closes the activity. With two folders requested, the first
			// reply after ProgressThread is done leaves 1 and only collects.
			if (releaseAddFavCount()) {
				if (addFavFileList.size() > 0) {
					favCount += addFavFileList.size();
					HashMap<String, Object> photoMap = addFavFileList.get(0);
					String photoInfo = StringsUtil.getPhotoFileFavInfo(photoMap, newFavTextSecond, favCount);
					editor.remove(newFavTextSecond);
					editor.putString(newFavTextSecond, photoInfo);
					editor.apply();
					PhotoGetListClass.saveNewFavData(addFavFileList, newFavTextSecond, mContext);
				}

				// Sent whether or not anything was saved, so the last reply always closes the
				// activity.
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Binds each folder map to a grid cell, reusing cells through the ViewHolder stored as the
	 * view's tag.
	 */
	public class PhotoFileAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> mContentList;
		private LayoutInflater mInflater;
		private Context mContext;
		int mCount = 0;

		public PhotoFileAdapter(Context mContext, List<HashMap<String, Object>> mContentList, GridView gridView) {
			this.mContentList = mContentList;
			this.mContext = mContext;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mContentList.size();
		}

		@Override
		public Object getItem(int position) {
			return mContentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final HashMap<String, Object> dataMap = mContentList.get(position);
			ViewHolder cellHolder;
			if (convertView == null) {
				cellHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.photo_newgrid_children, parent, false);
				cellHolder.rootView = (RelativeLayout) convertView;
				cellHolder.imgView = (ImageView) convertView.findViewById(R.id.photoChildImg);
				cellHolder.textLayout = (LinearLayout) convertView.findViewById(R.id.photoChildTextFather);
				cellHolder.fileName = (TextView) convertView.findViewById(R.id.photoChildText);
				cellHolder.fileCount = (TextView) convertView.findViewById(R.id.photoCountText);
				cellHolder.fileTypeImg = (ImageView) convertView.findViewById(R.id.photoFileImg);
				cellHolder.imgBtn = (ImageButton) convertView.findViewById(R.id.photoChildState);
				cellHolder.dataMap = dataMap;
				// 绑定作为view的tag, 以便后期使用
				convertView.setTag(cellHolder);

			} else {
				cellHolder = (ViewHolder) convertView.getTag();

			}
			final ViewHolder holder = cellHolder;
			int count = (int) dataMap.get("fileListCount");
			// Recycled cells keep their previous folder's listeners, so both are cleared first;
			// folders with one picture or fewer stay unclickable.
			cellHolder.imgView.setOnClickListener(null);
			cellHolder.imgBtn.setOnClickListener(null);
			if (count > 1) {
				cellHolder.imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HashMap<String, Object> dataMap;
						if (currentPhotoList != null) {
							// Looks the folder up in the current tab's list at click time by
							// position, then opens the picture picker; favCount goes out as a
							// string to match the parseInt in getData, and onActivityResult
							// handles the return.
							dataMap = currentPhotoList.get(position);
						} else {
							dataMap = phoneFileList.get(position);
						}
						if (dataMap != null) {
							Intent intent = new Intent();
							intent.putExtra("fileName", dataMap.get("fileName") + "");
							intent.putExtra("filePath", dataMap.get("filePath") + "");
							intent.putExtra("fromType", dataMap.get("fromType") + "");
							intent.putExtra("fileListCount", dataMap.get("fileListCount") + "");
							intent.putExtra("newFavName", newFavTextSecond);
							intent.putExtra("favCount", favCount + "");
							intent.setClass(mContext, PhotoImagesAddFavActivity.class);
							startActivityForResult(intent, 0);
						}
					}

				});
			}

			String fileName = dataMap.get("fileName") + "";
			String realName = fileName;
			// The stored placeholder name is shown as the localized default folder name.
			if (fileName.equals(mContext.getString(R.string.defalut_file_name_value))) {
				realName = mContext.getString(R.string.defalut_file_name);
			}
			cellHolder.fileName.setText(realName);
			cellHolder.fileCount.setText(dataMap.get("fileListCount") + "");
			if (dataMap.get("fromType") != null) {
				cellHolder.fileTypeImg.setVisibility(View.VISIBLE);
				String from = (String) dataMap.get("fromType");
				// Each of the three source values picks its icon.
				if (from.equals("Tv")) {
					cellHolder.fileTypeImg.setImageResource(R.drawable.multimedia_source_tv);
				} else if (from.equals("Phone")) {
					cellHolder.fileTypeImg.setImageResource(R.drawable.multimedia_source_mobile);
				} else if (from.equals("Backup")) {
					cellHolder.fileTypeImg.setImageResource(R.drawable.sgin_tab_backup);
				}
			}

			// The select toggle appears only for entries that carry isSelect and hold more than
			// one picture; it writes into the shared map that ProgressThread reads.
			if (dataMap.get("isSelect") != null) {
				if (count > 1) {
					cellHolder.imgBtn.setVisibility(View.VISIBLE);
					Boolean isSelect = (Boolean) dataMap.get("isSelect");
					if (isSelect) {
						cellHolder.imgBtn.setImageResource(R.drawable.sign_music_fav_hl);
					} else {
						cellHolder.imgBtn.setImageResource(R.drawable.sign_music_fav_def);
					}
					cellHolder.imgBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reads the map at click time, not the value seen when the cell was
							// bound.
							Boolean nowIsSelect = (Boolean) dataMap.get("isSelect");
							if (nowIsSelect) {
								holder.imgBtn.setImageResource(R.drawable.sign_music_fav_def);
								dataMap.put("isSelect", false);
							} else {
								holder.imgBtn.setImageResource(R.drawable.sign_music_fav_hl);
								dataMap.put("isSelect", true);
							}
						}

					});
				}

			}

			// The image tag holds the URL last loaded into this view, so a recycled cell reloads
			// only when its URL differs.
			String url = (String) dataMap.get("fileImage");
			Object tag = cellHolder.imgView.getTag();
			if (tag == null || !tag.equals(url)) {
				loadImage(url, cellHolder.imgView);
			}
			return convertView;
		}

		private void loadImage(String url, ImageView imageView) {
			// Blanking first keeps the recycled cell's old thumbnail from showing, and the tag is
			// set before loading so the check above sees the new URL.
			imageView.setImageResource(R.color.transparent);
			imageView.setTag(url);
			// Any URL containing "http" goes to the network loader; all others load as local photo
			// files.
			if (url.indexOf("http") > -1) {
				loadImage.loadImage(url, imageView);
			} else {
				loadImage.loadImage(url, imageView, "local", "photo");
			}
		}

		/**
		 * Caches the child views of one cell as its tag so getView skips findViewById on reuse.
		 */
		public final class ViewHolder {
			// 该列表项的填充者的type
			public boolean type;
			// 该列表项所在行的位置
			public int position;
			public RelativeLayout rootView;
			public LinearLayout textLayout;
			// 该列表项对应的dataMap引用
			public HashMap<String, Object> dataMap;
			public ImageView imgView, fileTypeImg;
			public ImageButton imgBtn;
			public TextView fileName, fileCount;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a save is running the back key is consumed and the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isAdding == false) {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (loadImage != null) {
			// TRIM_MEMORY_MODERATE (60) and above clears the whole image cache, BACKGROUND (40) up
			// to that clears half, and lower levels such as UI_HIDDEN (20) clear nothing.
			if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
				loadImage.cleanAllMemory();
			} else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
				loadImage.cleanHalfMemory();
			}
		}
	}
	/**
	 * Static and public, so it outlives each instance and other classes can reach it; this class
	 * reads it to build oldDataMap and in ProgressThread, and clears it in onDestroy.
	 */
	public static List<HashMap<String, Object>> addFavList = new ArrayList<HashMap<String, Object>>();

}
