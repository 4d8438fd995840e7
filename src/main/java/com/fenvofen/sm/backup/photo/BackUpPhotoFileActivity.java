/*
 * Shows the photo folders that can be backed up and lets the user open one. On creation it reads a
 * JSON list of local image folders from the controller and drops any folder whose path is stored
 * as hidden in the "photo" preferences. It turns each remaining entry into a map row for the
 * shared list adapter. A tapped row opens the photo selection screen for that folder, and the
 * result from that screen either renames or removes the row, or closes this screen too.
 */
package com.fenvofen.sm.backup.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvofen.backup.adapter.BackupDataAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机备份图片主页面
 */
public class BackUpPhotoFileActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,
		AdapterView.OnItemClickListener {
	private final String TAG = "videofile";
	private Context mContext = null;
	private SparkMobileActionBar backUpActionBar = null;
	private ListView backupMainListView;
	private BackupDataAdapter backupAdapter;
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
	private SparkController mController;
	private LoadImage loadImage;
	/**
	 * Position of the last tapped row, kept so onActivityResult knows which row the returned
	 * result applies to.
	 */
	private int preIndex = 0;
	/**
	 * File name passed in by the starting intent and forwarded unchanged to the selection screen.
	 */
	private String fileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_file_layout);
		setUpViews();
	}
	
	private void setUpViews() {
		mContext = this;
		fileName = this.getIntent().getStringExtra("fileName");
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
		backUpActionBar.setViewResource(getString(R.string.backup_photo_file_title), 0);
		backupMainListView = (ListView) findViewById(R.id.backupMainListView);
		// The adapter holds a reference to backUpDataList, so later edits to that list only show
		// after notifyDataSetChanged.
		backupAdapter = new BackupDataAdapter(mContext,backUpDataList, loadImage,mController,"photo",R.layout.backup_file_data_list_item);
		backupMainListView.setAdapter(backupAdapter);
		backupMainListView.setOnItemClickListener(this);
		getData();
	}
	
	private void getData() {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"photo", 0);
		// Folder paths stored here are hidden, and the default empty set means every folder is
		// listed.
		Set<String> hideFilesPath = preferences.getStringSet("photoFilesPath",
				new HashSet<String>());
		if (mController != null) {
			JSONArray jsonAry =  mController.getLocalImageListForLocal();
			Log.i(TAG,"local ==="+jsonAry);
			if (jsonAry != null) {
				try {
					if (jsonAry.length() > 0) {
						int len = jsonAry.length();
						for (int i = 0; i < len; i++) {
							Object jsonObj = jsonAry.opt(i);
							if (jsonObj != null) {
								JSONObject jsonObject = (JSONObject) jsonObj;
								if (jsonObject != null) {
									// The folder path is both the hide-set key and the row's
									// directory.
									String path = jsonObject
											.getString("__original_data__");
									if (!hideFilesPath.contains(path)) {
										HashMap<String, Object> dataMap = new HashMap<String, Object>();
										String count = jsonObject
												.getString("__data_count__");
										// This local variable only names the row, and the fileName
										// field keeps its value.
										String fileName = StringsUtil
												.getFileNameByPath(path);
										// The shown label adds the image count, so a folder name
										// "X" with count "12" becomes "X (12)". The bare name is
										// kept separately for the next screen.
										dataMap.put("backupItemName",
												fileName + " (" + count + ")");
										dataMap.put(
												"backupItemRealName",
												fileName);
										dataMap.put("backupItemImage",
												jsonObject.getString("data"));
										dataMap.put("backupItemDir", path);
										dataMap.put("backupItemSize", "");
										dataMap.put(
												"backupItemDataCount",
												count);
										backUpDataList.add(dataMap);
									}
								}
							}
						}
						// This runs only when the whole loop finishes. If an entry throws, the
						// rows added before it stay in the list but the adapter is not told here.
						backupAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "error="+e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.e(TAG, "error===" +e.getMessage());
				}
				
			}
		}
	}
	
	@Override
	public void onActionBarBackViewClick() {
		this.finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
	}

	@Override
	protected void onDestroy() {
		if (loadImage != null) {
			loadImage.destoryLoadImageCache();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The loader is created in onCreate, which runs before onResume, so it is not null here.
		loadImage.reStartLoadImage();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Image loading stops while the screen is hidden and starts again in onResume.
		loadImage.shutdownLoadImage();
		super.onPause();
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Saved before launching so the result can find this row again.
		preIndex = position;
		HashMap<String, Object> dataMap = backUpDataList.get(position);
		if (dataMap != null) {
			Intent intent = new Intent();
			// Values go out as strings, so a missing map entry arrives as "null".
			intent.putExtra("backupItemName", dataMap.get("backupItemRealName") + "");
			intent.putExtra("backupItemDir", dataMap.get("backupItemDir") + "");
			intent.putExtra("backupItemDataCount",dataMap.get("backupItemDataCount")+"");
			intent.putExtra("fileName", fileName);
			intent.setClass(mContext, BackUpPhotoSelectActivity.class);
			// Request code 1 is not checked on return, and only resultCode and the "flag" extra
			// choose what happens.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			int flag = data.getIntExtra("flag", 0);
			// With flag 0 the row is updated, with flag 1 this screen also closes, and any other
			// flag does nothing.
			if(flag==0){
				int dataSize = backUpDataList.size();
				// The check guards against preIndex pointing past the end of the list.
				if (dataSize > preIndex) {
					HashMap<String, Object> updateMap = backUpDataList
							.get(preIndex);
					if (updateMap != null) {
						String name = data.getStringExtra("backupItemName");
						// A returned name of "0" removes the row. Any other value replaces the
						// shown label, including its count, while the real name stays the same.
						if(name.equals("0")){
							backUpDataList.remove(preIndex);
						}else{
							updateMap.put("backupItemName", name);
						}
					}
					backupAdapter.notifyDataSetChanged();
				}
			}else if(flag==1){
				this.finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	
}
