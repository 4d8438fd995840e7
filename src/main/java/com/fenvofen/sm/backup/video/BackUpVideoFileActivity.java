/*
 * Shows a list of local video folders available for backup, built from the JSON array the
 * controller returns, leaving out any path stored under "hideFilesPath" in the "video"
 * preferences. Tapping a row opens BackUpVideoSelectActivity with that row's name, directory and
 * count. Its result either relabels the row, removes it when the returned name is "0", or closes
 * this screen when the flag is 1. Image loading is stopped in onPause, restarted in onResume and
 * its cache released in onDestroy.
 */
package com.fenvofen.sm.backup.video;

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
 * 备份视频文件类型的列表
 * 
 */
public class BackUpVideoFileActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,AdapterView.OnItemClickListener{
	
	private final String TAG = "videofile";
	private Context mContext = null;
	private SparkMobileActionBar backUpActionBar = null;
	private ListView backupMainListView;
	/**
	 * The adapter reads this same list, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String,Object>>();
	private BackupDataAdapter backupAdapter;
	private SparkController mController;
	private LoadImage loadImage;
	/**
	 * Position of the last tapped row; onActivityResult applies the returned result to this row.
	 */
	private int preIndex = 0;
	/**
	 * Taken from the launching intent and only passed on unchanged to the selection screen.
	 */
	private String fileName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_file_layout);
		setUpViews();
	}
	
	/**
	 * 初始化相关数据
	 */
	private void setUpViews(){
		mContext = this;
		fileName = getIntent().getStringExtra("fileName");
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
		backUpActionBar.setViewResource(getString(R.string.backup_video_file_title), 0);
		backupMainListView = (ListView) findViewById(R.id.backupMainListView);
		backupAdapter = new BackupDataAdapter(mContext,backUpDataList,loadImage,mController,"video",R.layout.backup_file_data_list_item);
		backupMainListView.setAdapter(backupAdapter);
		backupMainListView.setOnItemClickListener(this);
		// Runs last because it needs mController and backupAdapter to be set already.
		getData();
	}
	
	private void getData(){
		SharedPreferences preferences = mContext.getSharedPreferences("video",0);
		// The empty default lets contains work when no hidden paths have been stored yet.
		Set<String> hideFilesPath = preferences.getStringSet("hideFilesPath",new HashSet<String>());
        JSONArray jsonAry = mController.getLocalVideoListForLocal();
        Log.i(TAG,"local ==="+jsonAry);
        if (jsonAry != null){
        	try {
	            if (jsonAry.length() > 0){
	            	int len = jsonAry.length();
	            	for (int i = 0; i < len; i++){
		            	Object jsonObj = jsonAry.opt(i);
		            	if (jsonObj != null){
		            		JSONObject jsonObject = (JSONObject)jsonObj;
		            		if(jsonObject != null){
			            		// getString throws if the key is missing; the catch below then
			            		// ends the whole loop, so entries after a bad one are not added.
			            		String path = jsonObject.getString("__original_data__");
			            		if(!hideFilesPath.contains(path)){
			            			HashMap<String, Object> dataMap = new HashMap<String, Object>();
					            	String count = jsonObject.getString("__data_count__");
					            	String fileName = StringsUtil.getFileNameByPath(path);
					            	// For example, if the extracted name is "Camera" and the count
					            	// is "12", the label is "Camera (12)". The bare name is kept
					            	// separately so the count suffix is not passed on.
					            	dataMap.put("backupItemName", fileName + " ("+ count + ")");
					            	dataMap.put("backupItemRealName", fileName);
					            	dataMap.put("backupItemImage", jsonObject.getString("data"));
					            	dataMap.put("backupItemDir", path);
					            	dataMap.put("backupItemSize", "");
					            	dataMap.put("backupItemDataCount", count);
					            	backUpDataList.add(dataMap);
			            		}
		            		}
		            		// Refreshes once per non-null entry, including entries skipped as
		            		// hidden.
		            		backupAdapter.notifyDataSetChanged();
		            	}
	            	}
	            }
        	} catch (Exception e) {
        		// The exception message is shown to the user as well as logged.
        		Toast.makeText(mContext, "error="+e.getMessage(), Toast.LENGTH_SHORT).show();
        		Log.e(TAG,"error==="+e.getMessage());
            }
        }
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}
	@Override
	public void onActionBarMenuViewClick() {
		
	}
	
	@Override
	protected void onDestroy() {
		if (loadImage != null){
			loadImage.destoryLoadImageCache();
		}
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Saved before launching so the returned result can be matched to this row.
		preIndex = position;
		HashMap<String, Object> dataMap = backUpDataList.get(position);
		if (dataMap != null){
			Intent intent = new Intent();
			intent.putExtra("fileName", fileName);
			intent.putExtra("backupItemName", dataMap.get("backupItemRealName")+"");
			intent.putExtra("backupItemDir", dataMap.get("backupItemDir")+"");
			intent.putExtra("backupItemDataCount", dataMap.get("backupItemDataCount")+"");
			intent.setClass(mContext, BackUpVideoSelectActivity.class);
			// Request code 0; onActivityResult branches only on the result code.
			startActivityForResult(intent, 0);
		}
		
	}
	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, so loading restarts every time the screen comes
		// to the front.
		loadImage.reStartLoadImage();
		super.onResume();
	}
	@Override
	protected void onPause() {
		// 图片停止载入
		loadImage.shutdownLoadImage();
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			// A missing flag defaults to 0 and is treated as a row update.
			int flag = data.getIntExtra("flag", 0);
			if(flag == 0){
				int dataSize = backUpDataList.size();
				// Checks that the saved position still falls inside the list before reading it.
				if(dataSize > preIndex){
					HashMap<String, Object> updateMap = backUpDataList.get(preIndex);
					if(updateMap != null){
						String name = data.getStringExtra("backupItemName");
						// A returned name of "0" removes the row; any other value replaces the
						// displayed label.
						if(name.equals("0")){
							backUpDataList.remove(preIndex);
						}else{
							updateMap.put("backupItemName", name);
						}
					}
					backupAdapter.notifyDataSetChanged();
				}
			}else if(flag == 1){
				// Flag 1 closes this list as well, returning past it.
				finish();
			}
			break;
		// Results other than RESULT_OK leave the list unchanged.
		default:break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
