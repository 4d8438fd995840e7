/*
 * Lets the user pick photos from one folder, grouped by date, and passes the picked ones to
 * BackupUtil for upload into a target path. onCreate reads the folder, title, total and target
 * path from the launching intent and builds one group per date with placeholder children, shown in
 * a list whose groups stay expanded. onResume replaces each group's children with real photo
 * entries from the controller and clears every selection, while onPause and onResume switch the
 * global auto-backup flag. Tick changes from the child adapters arrive as handler messages that
 * keep selectNumber, the group flags and the select-all box in step. BackupUtil then calls
 * afterEdit to drop the handled photos, or afterBackupFinish to close the screen with flag 1.
 */
package com.fenvofen.sm.backup.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.backup.adapter.BackupPhotoDataAdapter;
import com.fenvofen.backup.adapter.MyExpandableListViewAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.BackupUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackUpPhotoSelectActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener, android.view.View.OnClickListener, BackupUtil.BackupUtilInterface {

	private final String TAG = "photofile";

	private Context mContext = null;
	private SparkMobileActionBar backUpActionBar = null;

	private CheckBox backupSelectAllBtn;
	private View finishBackupBtn ;
	
	private TextView backupDataNumber;
	private TextView backupSelectNumber;
	
	private ExpandableListView backupMainListView;
	
	private BackupUtil backupUtil;
	private MyExpandableListViewAdapter backupAdapter;

	/**
	 * One map per date group, with keys backupAddTime, backupItemDataCount, itemList and
	 * backupItemSelect; the order matches mChildList and childAdapterList.
	 */
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the same list objects as each group's "itemList" at the same index, so a flag set
	 * through one is seen through the other; getLocalPhotoByTime clears and refills these lists in
	 * place to keep that sharing.
	 */
	private List<List<HashMap<String, Object>>> mChildList = new ArrayList<List<HashMap<String, Object>>>();

	private SparkController mController;
	private LoadImage loadImage;
	private Handler myHandler;
	/**
	 * One child adapter per group, in group order, each wrapping that group's list from
	 * mChildList.
	 */
	List<BackupPhotoDataAdapter> childAdapterList;
	private Intent intent;
	/**
	 * Destination path from the "fileName" extra, passed to postBackUp.
	 */
	private String addToFilePath;
	private String titleName = "";
	private String folder;
	/**
	 * Counts across all groups. dataCount is the folder total and selectNumber is how many are
	 * ticked. The select-all box is checked once every listed photo is ticked.
	 */
	private int dataCount = 0;
	private int selectNumber = 0;
	private int control = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_select_layout);
		setUpViews();
	}

	private void setUpViews() {
		mContext = this;

		intent = this.getIntent();
		addToFilePath = intent.getStringExtra("fileName");

		mController = SparkRemoteControlService.getController(mContext);
		
		loadImage = new LoadImage(mContext);
		
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
		backUpActionBar.setViewResource( getString(R.string.backup_photo_file_title), 0);
		
		backupMainListView = (ExpandableListView) findViewById(R.id.backupMainListView);
		backupMainListView.setGroupIndicator(null);
		
		backupDataNumber = (TextView) findViewById(R.id.backupDataNumber);
		backupSelectNumber = (TextView) findViewById(R.id.backupSelectNumber);
		
		finishBackupBtn = findViewById(R.id.finishBackupBtn);
		finishBackupBtn.setOnClickListener(this);
		
		titleName = intent.getStringExtra("backupItemName");
		// The extra must be a decimal string; a missing or non-numeric value makes parseInt throw
		// and onCreate fail.
		dataCount = Integer.parseInt(intent.getStringExtra("backupItemDataCount"));
        loadImage.setFutureMaxSize(dataCount);
		backupDataNumber.setText( titleName+ " (" + dataCount + ")");
		backupSelectNumber.setText( selectNumber + " " + getString(R.string.photo_backup_select));
		
		myHandler = new BackUpEditHandler();
		
		// Creates backupAdapter, which the select-all listener below calls; it stays null when the
		// controller returns no groups.
		getData();
		
		backupSelectAllBtn = (CheckBox) findViewById(R.id.backupSelectAllBtn);
		backupSelectAllBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The box has already toggled when the click arrives, so this is the new state.
				boolean isChecked = ((CheckBox)v).isChecked();
				if (backUpDataList != null && backUpDataList.size() > 0) {
					int size = backUpDataList.size();
					// Sets the group flag and every child flag of each group, so the group headers
					// and the rows follow the box together.
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> map = backUpDataList.get(i);
						Log.i(TAG,"isCkecked===" + isChecked);
						map.put("backupItemSelect", isChecked);
						List<HashMap<String, Object>> itemList = mChildList.get(i);
						if (itemList != null) {
							for (int j = 0; j < itemList.size(); j++) {
								itemList.get(j).put("backupItemSelect", isChecked);
							}
						}
					}
				}
				
				if (isChecked) {
					// The count follows the listed photos, so the counter matches them even when
					// fewer than dataCount were listed.
					selectNumber = itemCount();
				} else {
					selectNumber = 0;
				}
				backupAdapter.notifyDataSetChanged();
				backupSelectNumber.setText( selectNumber + " " + getString(R.string.photo_backup_select));
			}
		});
		
		// Groups stay expanded; clicking a group header does nothing
		backupMainListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

		// "image" selects the media type, and this activity receives the afterEdit and
		// afterBackupFinish callbacks.
		backupUtil = new BackupUtil(mContext,mController,"image",this);
	}
	
	/**
	 * Each date entry from the controller gives one group with "count" placeholder children that
	 * have an empty image and dir and are unticked; real entries come later in onResume. A missing
	 * "date" or "count", or an entry that is not an object, is caught and shown as a toast; groups
	 * added before the failure stay, but no adapter is set.
	 */
	private void getData() {
		folder = intent.getStringExtra("backupItemDir");
		JSONArray jsonAry = mController.getLocalImageListForLocalGroupByDate(folder);
		if (jsonAry != null) {
			try {
				if (jsonAry != null && jsonAry.length() > 0) {
					int len = jsonAry.length();
					for (int i = 0; i < len; i++) {
						Object jsonObj = jsonAry.opt(i);
						if (jsonObj!= null) {
							JSONObject jsonObject2 = (JSONObject) jsonObj;
							if (jsonObject2 != null) {
								HashMap<String, Object> dataMap = new HashMap<String, Object>();
								String time = jsonObject2.getString("date");
								dataMap.put("backupAddTime", time);
								int count = jsonObject2.getInt("count");
								dataMap.put("backupItemDataCount", count);
								List<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
								for (int j = 0; j < count; j++) {
									HashMap<String, Object> itemMap = new HashMap<String, Object>();
									itemMap.put("backupItemImage", "");
									itemMap.put("backupItemAddTime", time);
									itemMap.put("backupItemDir", "");
									itemMap.put("backupItemSelect", false);
									itemList.add(itemMap);
								}
								dataMap.put("itemList", itemList);
								dataMap.put("backupItemSelect", false);
								backUpDataList.add(dataMap);
								
								mChildList.add(itemList);
							}
						}
					}
					
					childAdapterList = new ArrayList<BackupPhotoDataAdapter>();
					for (int i = 0; i < mChildList.size(); i++) {
						childAdapterList.add(new BackupPhotoDataAdapter(
								mContext, mChildList.get(i), loadImage, mController, "photo",myHandler));
					}
					
					backupAdapter = new MyExpandableListViewAdapter(mContext, backUpDataList, childAdapterList,loadImage,mController,myHandler);
					backupMainListView.setAdapter(backupAdapter);
					
					// Right after setAdapter every group is collapsed, so the flat item count
					// equals the number of groups.
					int groupCount = backupMainListView.getCount();
					for (int i = 0; i < groupCount; i++) {
						backupMainListView.expandGroup(i);
					}
				}
			} catch (Exception e) {
				Toast.makeText(mContext, "error="+e.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e(TAG,"error===" + e.getMessage());
			}
		}
	}
	
	/**
	 * For each group, asks the controller for that date's photos, then clears the shared child
	 * list and refills it with name, path, size and an unticked flag; the path fills both
	 * backupItemImage and backupItemDir. If the controller returns null or an empty array, the
	 * group keeps an empty list. backupItemDataCount is not changed here. A missing key throws
	 * JSONException out of the loop, leaving that group partly filled and later groups as they
	 * were.
	 */
	private void getLocalPhotoByTime(String folder) throws JSONException {
		Log.i(TAG, "time ===" + new Date());
		if (backUpDataList != null && backUpDataList.size() > 0) {
			for (int i = 0; i < backUpDataList.size(); i++) {
				HashMap<String, Object> map = backUpDataList.get(i);
				String date = (String) map.get("backupAddTime");
				map.put("backupItemSelect", false);
				// One controller query per group, made each time the screen resumes.
				JSONArray itemJsonAry = mController.getLocalImageListForLocalGroupByDate(folder, date);
				List<HashMap<String, Object>> itemList = mChildList.get(i);
				itemList.clear();
				if (itemJsonAry != null && itemJsonAry.length() > 0) {
					int len = itemJsonAry.length();
					for (int j = 0; j < len; j++) {
						Object jsonObj = itemJsonAry.opt(j);
						if (jsonObj != null) {
							JSONObject jsonObject2 = (JSONObject) jsonObj;
							if (jsonObject2 != null) {
								HashMap<String, Object> itemMap = new HashMap<String, Object>();
								itemMap.put("backupItemName", jsonObject2.getString("displayName"));
								itemMap.put("backupItemAddTime", date);
								itemMap.put("backupItemImage", jsonObject2.getString("data"));
								itemMap.put("backupItemSize", jsonObject2.getInt("size"));
								itemMap.put("backupItemDir", jsonObject2.getString("data"));
								itemMap.put("backupItemSelect", false);
								itemList.add(itemMap);
							}
						}
					}
					map.put("itemList", itemList);
				}
			}
		}
	}

	@Override
	public void onActionBarBackViewClick() {
		finishActivityByFlag(0);
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	//按回退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivityByFlag(0);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The result is always RESULT_OK; flag 0 means back or every group removed, and 1 means the
	 * backup finished. The header text, "title (count)", goes back so the caller sees the updated
	 * total.
	 */
	private void finishActivityByFlag(int flag) {
		Intent it = new Intent();
		it.putExtra("flag", flag);
		it.putExtra("backupItemName", backupDataNumber.getText());
		setResult(Activity.RESULT_OK, it);
		finish();
	}

	@Override
	protected void onDestroy() {
		
		backupUtil.onDestroyEditHelp();
		if (loadImage != null) {
			loadImage.destoryLoadImageCache();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Refilling the groups also sets every child flag to false, so the counter and the
		// select-all box are reset to match; any selection made before leaving the screen is lost.
		loadImage.reStartLoadImage();
		// Auto backup is off while this screen is visible, and onPause turns it back on.
		Controller.isGlobalAutoBackup = false;
		try {
			getLocalPhotoByTime(folder);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		selectNumber = 0;
		backupSelectAllBtn.setChecked(false);
		backupSelectNumber.setText( selectNumber + " " + getString(R.string.photo_backup_select));
		if (backupAdapter != null) {
			backupAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Controller.isGlobalAutoBackup = true;
		loadImage.shutdownLoadImage();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.finishBackupBtn:
			// selectNumber is the only guard; the picked items are collected from each group's
			// "itemList", the same lists the child adapters change.
			if (selectNumber == 0) {
				Toast.makeText(mContext, getString(R.string.photo_backup_select_hint), Toast.LENGTH_SHORT).show();
			} else {
				List<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();
				if (backUpDataList != null && backUpDataList.size() > 0) {
					for (int i = 0; i < backUpDataList.size(); i++) {
						List<HashMap<String, Object>> itemList = (List<HashMap<String, Object>>) backUpDataList.get(i).get("itemList");
						for (int j = 0; j < itemList.size(); j++) {
							HashMap<String, Object> itemMap = itemList.get(j);
							if ((boolean) itemMap.get("backupItemSelect")) {
								backupList.add(itemMap);
							}
						}
					}
				}
				// Blocks a second postBackUp while one is running; afterEdit enables the button
				// again, and afterBackupFinish closes the screen instead.
				finishBackupBtn.setFocusable(false);
				finishBackupBtn.setClickable(false);
				backupUtil.postBackUp(backupList,addToFilePath);
			}
			break;
		}
	}

	/**
	 * Receives messages from the child adapters, which were given myHandler. what 0 and 1 are one
	 * photo unticked or ticked, with its map under "item". what 2 and 3 are a whole group ticked
	 * or unticked, with "group" as the index and "size" as the count. Each message ends by
	 * redrawing the counter.
	 */
	private class BackUpEditHandler extends Handler {
		
		public void handleMessage(Message msg) { 
			super.handleMessage(msg);
			Bundle data = msg.getData();
			switch(msg.what) {
			case 0:
				selectNumber--;
				if (selectNumber !=dataCount ) {
					backupSelectAllBtn.setChecked(false);
				}
				HashMap<String, Object> deleteItemData = (HashMap<String, Object>) data.get("item");
				//从子项点击取消按钮，更新数据
				String backupItemAddTime = (String) deleteItemData.get("backupItemAddTime");
				int dataListSize = backUpDataList.size();
				for (int i = 0; i < dataListSize; i++) {
					HashMap<String, Object> map = backUpDataList.get(i);
					// Groups are matched by their date string; unticking one photo clears the
					// group flag, which redraws the header.
					if (map.get("backupAddTime").equals(backupItemAddTime)) {
						if ((boolean) map.get("backupItemSelect")) {
							map.put("backupItemSelect", false);
							backupAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 1:
				selectNumber++;
				if (selectNumber == itemCount()) {
					backupSelectAllBtn.setChecked(true);
				}
				
				//从子项点击选择按钮，更新数据
				HashMap<String, Object> addItemData = (HashMap<String, Object>) data.get("item");
				String itemAddTime = (String) addItemData.get("backupItemAddTime");
				int listSize = backUpDataList.size();
				for (int i = 0; i < listSize; i++) {
					HashMap<String, Object> map = backUpDataList.get(i);
					// Counts the child flags as they stand now; for example, with 2 of 3 photos
					// ticked and the third just ticked, nowSelects is 3, which equals dataSize, so
					// the group flag is set.
					if (map.get("backupAddTime").equals(itemAddTime) && !((boolean) map.get("backupItemSelect"))) {
						List<HashMap<String, Object>> dataList = mChildList.get(i);
						if (dataList != null && dataList.size() > 0) {
							int dataSize = dataList.size() ;
							int nowSelects = 0;
							for (int j = 0; j < dataSize; j++) {
								HashMap<String, Object> itemMap = dataList.get(j);
								if ((boolean) itemMap.get("backupItemSelect")) {
									nowSelects++;
								}
							}
							if (nowSelects == dataSize) {
								map.put("backupItemSelect", true);
								backupAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 2:
				// Example: with 10 photos listed and 2 ticked, ticking a group of 4 gives 6, and
				// select-all is checked only at 10.
				selectNumber += data.getInt("size");
				if (selectNumber == itemCount()) {
					backupSelectAllBtn.setChecked(true);
				}
				
				//更新数据
				List<HashMap<String, Object>> addList = mChildList.get(data.getInt("group"));
				for (int i = 0 ;i < addList.size(); i++) {
					HashMap<String, Object> map = addList.get(i);
					if (map != null) {
						map.put("backupItemSelect", true);
					}
				}
				backupAdapter.notifyDataSetChanged();
				break;
			case 3:
				selectNumber -= data.getInt("size");
				if (selectNumber != dataCount ) {
					backupSelectAllBtn.setChecked(false);
				
					//更新数据
					int group = data.getInt("group");
					// The group's child flags are cleared only inside the same check that unticks
					// the select-all box.
					List<HashMap<String, Object>> deleteList = mChildList.get(group);
					for (int i = 0 ;i < deleteList.size(); i++) {
						HashMap<String, Object> map = deleteList.get(i);
						if (map != null) {
							map.put("backupItemSelect", false);
						}
					}
					backupAdapter.notifyDataSetChanged();
				}
				break;
			default:
			}
			backupSelectNumber.setText(selectNumber + " " + getString(R.string.photo_backup_select));
		}
	};

	/** The number of photos listed in all groups. */
	private int itemCount() {
		int count = 0;
		for (List<HashMap<String, Object>> itemList : mChildList) {
			count += itemList.size();
		}
		return count;
	}

	@Override
	public void afterEdit(int isEditFlag) {
		finishBackupBtn.setFocusable(true);
		finishBackupBtn.setClickable(true);
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
		int removedCount = 0;
		if (backUpDataList != null && backUpDataList.size() > 0) {
			int size = backUpDataList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = backUpDataList.get(i);
				boolean isSelect = (boolean) map.get("backupItemSelect");
				map.put("backupItemSelect", false);
				List<HashMap<String, Object>> tempItemList = new ArrayList<HashMap<String,Object>>();
				List<HashMap<String, Object>> itemList = (List<HashMap<String, Object>>) map.get("itemList");
				for (int j = 0;j < itemList.size(); j++) {
					HashMap<String, Object> itemMap = itemList.get(j);
					if (!(boolean) itemMap.get("backupItemSelect")) {
						tempItemList.add(itemMap);
					}
					itemMap.put("backupItemSelect", false);
				}
				removedCount += isSelect ? itemList.size() : itemList.size() - tempItemList.size();
				if(!isSelect) {
					HashMap<String, Object> tempMap = new HashMap<String, Object>();
					// The group map is copied, so the new "itemList" and count do not touch the
					// old map. mChildList and the child adapters are rebuilt below when the
					// copies replace the groups.
					tempMap.putAll(map);
					tempMap.put("backupItemDataCount", tempItemList.size());
					tempMap.put("itemList", tempItemList);
					tempList.add(tempMap);
				}
			}
		}
		
		if (isEditFlag == 0) {
			backUpDataList.clear();
			backUpDataList.addAll(tempList);
			mChildList.clear();
			childAdapterList.clear();
			for (HashMap<String, Object> groupMap : backUpDataList) {
				List<HashMap<String, Object>> groupItems = (List<HashMap<String, Object>>) groupMap.get("itemList");
				// mChildList now holds the copies' lists, so the group indices in handler messages
				// line up with the new groups.
				mChildList.add(groupItems);
				childAdapterList.add(new BackupPhotoDataAdapter(
						mContext, groupItems, loadImage, mController, "photo",myHandler));
			}
			// Example: 10 listed, 2 removed, so the header shows 8.
			dataCount = dataCount - removedCount;
			backupDataNumber.setText( titleName+ " (" + dataCount + ")");
			// Closes with flag 0 when no group is left.
			if (tempList == null || tempList.size() == 0) {
				finishActivityByFlag(0);
			}
		}
		backupAdapter.notifyDataSetChanged();
		selectNumber = 0;
		backupSelectAllBtn.setChecked(false);
		backupSelectNumber.setText( selectNumber  + " " + getString(R.string.photo_backup_select));
	}

	@Override
	public void afterBackupFinish() {
		// Flag 1 tells the caller that the backup completed.
		finishActivityByFlag(1);
	}
}
