/*
 * Lists the local photo and video folders reported by the controller in two tabs, lets the user
 * mark which folders are auto-backed up, and starts a backup on demand. getData turns each folder
 * entry into a row map and marks it selected when its path is already in AutoBackupUtil's static
 * photo or video path set. A row tap flips that flag and its icon, then posts a message to
 * BackUpEditHandler. The handler updates the shared set for the current tab and writes it to the
 * "backup" preferences. AutoBackupUtil calls back through onBackupBtnAvailable and
 * onBackupBtnUnAvailable to enable or disable the backup button, and it receives this activity's
 * pause and resume calls.
 */
package com.fenvofen.sm.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvofen.backup.adapter.BackupDataAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.AutoBackupUtil;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地备份列表自动备份
 * 
 *
 */
public class BackUpAutoActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener, AdapterView.OnItemClickListener, AutoBackupUtil.AutoBackupInterface {

	private final String TAG = "backup";
	private Context mContext = null;
	private SparkController mController;
	private LoadImage loadImage;
	
	private SparkMobileActionBar autoBackUpActionBar;
	private TabHost myTabhost;
	private List<RelativeLayout> menuItemList;
	
	/**
	 * After getData this holds the same set object as AutoBackupUtil.backUpPhotoPath, so adds and
	 * removes made in the handler change that static set directly.
	 */
	private Set<String> backUpPhotoPath = null;
	/**
	 * Row maps built by covertData; the adapter holds this same list, so getData clears and
	 * refills it in place instead of replacing it.
	 */
	private List<HashMap<String, Object>> photoUrlList = new ArrayList<HashMap<String, Object>>();
	private BackupDataAdapter photoUrlAdapter = null;
	
	private Set<String> backUpVideoPath = null;
	private List<HashMap<String, Object>> videoUrlList = new ArrayList<HashMap<String, Object>>();
	private BackupDataAdapter videoUrlAdapter = null;
	
	/**
	 * Editor for the "backup" preferences file; it is created in getData, which must run before
	 * any button press or handler message uses it.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor defEditor;
	private SharedPreferences preferences;
	
	private BackUpEditHandler editHandler;
	private Button autoBackUpBtn = null;
	JSONArray jsonAry =new JSONArray();
    /**
     * Built with this activity as its callback, so it can switch the backup button on and off.
     */
    private AutoBackupUtil backupUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_backup_layout);
		setUpViews();
	}
	
	private void setUpViews(){
		mContext = this;
		backupUtil = new AutoBackupUtil(mContext,this);
		mController = SparkRemoteControlService.getController(mContext);
	    loadImage = new LoadImage(mContext);
	    autoBackUpActionBar = (SparkMobileActionBar)findViewById(R.id.autoBackUpActionBar);
	    autoBackUpActionBar.setViewResource(
	    		getString(R.string.backup_dir_title), 0);
	    // One handler shared by onItemClick and both adapters; it must exist before the adapters
	    // are built because they receive it.
	    editHandler = new BackUpEditHandler();
	    
	    ListView photoUrlListView = (ListView)findViewById(R.id.photoUrlsListView);
	    photoUrlAdapter = new BackupDataAdapter
	    		(mContext, photoUrlList, loadImage, mController, "photo", editHandler,R.layout.backup_file_data_list_item);
	    photoUrlListView.setAdapter(photoUrlAdapter);
	    photoUrlListView.setOnItemClickListener(this);
	    
	    ListView videoUrlListView = (ListView)findViewById(R.id.videoUrlsListView);
	    videoUrlAdapter = new BackupDataAdapter
	    		(mContext, videoUrlList, loadImage, mController, "video", editHandler,R.layout.backup_file_data_list_item);
	    videoUrlListView.setAdapter(videoUrlAdapter);
	    videoUrlListView.setOnItemClickListener(this);
	    autoBackUpBtn  = (Button)findViewById(R.id.autoBackUpBtn);
	    menuItemList = new ArrayList<>();
        myTabhost = (TabHost) findViewById(android.R.id.tabhost);
        myTabhost = (TabHost) findViewById(R.id.tabhost);
        // setup() is required before addTab when the TabHost is taken from the layout rather than
        // from a TabActivity.
        myTabhost.setup();
        // Tab tags are the localized tab titles; BackUpEditHandler compares getCurrentTabTag
        // against these same strings to decide between the photo and video sets.
        myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.backup_dir_tab_photo))
        		.setIndicator(getMenuItem(R.drawable.tab_left_round_selector, getString(R.string.backup_dir_tab_photo)))
        		 .setContent(R.id.photoUrlsListView));
        
        myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.backup_dir_tab_video))
        		.setIndicator(getMenuItem(R.drawable.tab_right_round_selector, getString(R.string.backup_dir_tab_video)))
        		.setContent(R.id.videoUrlsListView));
        autoBackUpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Starts a backup with false as its argument, then stores the current time in
			    // milliseconds as lastBackupTime; apply writes asynchronously.
			    backupUtil.goToBackUp(false);
			    editor.putLong("lastBackupTime", new Date().getTime());
			    editor.apply();
			}
		});
		// Runs last so that both adapters and the button listener exist before the lists are
		// filled.
		getData();
	}
	private void  getData(){
	    SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(mContext);
	    defEditor = pref.edit();
	    // Mode 0 is Context.MODE_PRIVATE.
	    preferences = mContext.getSharedPreferences("backup", 0);  
	    editor = preferences.edit();  
		backUpPhotoPath = AutoBackupUtil.backUpPhotoPath;
		backUpVideoPath = AutoBackupUtil.backUpVideoPath;
		Log.i(TAG,"backUpPhotoPath=" + backUpPhotoPath);
		Log.i(TAG,"backUpVideoPath=" + backUpVideoPath);
		
		JSONArray photoJsonAry = mController.getLocalImageListForLocal();
		JSONArray videoJsonAry = mController.getLocalVideoListForLocal();
		// Both lists share one try block, so a JSONException while converting photos leaves the
		// photo list cleared and the video list unrefreshed.
		try {
		    photoUrlList.clear();
            photoUrlList.addAll(covertData(photoJsonAry,"photo"));
            photoUrlAdapter.notifyDataSetChanged();
			videoUrlList.clear();
			videoUrlList.addAll(covertData(videoJsonAry,"video"));
			videoUrlAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Turns each folder entry into a row map. Null elements are skipped, and an entry lacking
	 * __data_count__, __original_data__ or data makes getString throw JSONException. For example,
	 * a folder whose file name resolves to F with a count of 12 is displayed as "F (12)".
	 */
	private List<HashMap<String, Object>>  covertData(JSONArray jsonAry,String type) throws JSONException{ 
        List<HashMap<String, Object>> urlList = new ArrayList<>();
        if (jsonAry != null && jsonAry.length() > 0) {    
            int len = jsonAry.length();            
            for (int i = 0; i < len; i++) {  
                Object jsonObj = jsonAry.opt(i);
                
                if (jsonObj != null) {  
                    JSONObject jsonObject = (JSONObject)jsonObj;
                    JSONObject jsonObject2 = jsonObject;
                    if (jsonObject2 != null) {
                        HashMap<String,Object> dataMap = new HashMap<>();
                        String count = jsonObject2.getString("__data_count__");
                        String path = jsonObject2.getString("__original_data__");
                        String fileName = StringsUtil.getFileNameByPath(path);
                        dataMap.put("backupItemName", fileName +" ("  + count + ")");
                        dataMap.put("backupItemRealName", fileName);
                        dataMap.put("backupItemImage",jsonObject2.getString("data"));
                        dataMap.put("backupItemDir", path);
                        // Folder rows carry no size, so an empty string is stored.
                        dataMap.put("backupItemSize", "");
                        // A row starts selected only when its path is already in the shared set
                        // for its type; any type other than "photo" or "video" leaves it
                        // unselected.
                        boolean isSelect = false;
                        if (type.equals("photo")) {
                            if (backUpPhotoPath.contains(path)) {
                                isSelect = true;
                            }
                        } else if (type.equals("video")) {
                            if (backUpVideoPath.contains(path)) {
                                isSelect = true;
                            }
                        }
                        dataMap.put("backupItemSelect", isSelect);
                        dataMap.put("backupItemDataCount",count);
                        urlList.add(dataMap);
                    }
                }
                        
            }             
        } 
        return urlList;
    }
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Toggles one folder's backup mark. The flag is flipped in the row map itself so the adapter
	 * sees the new state, and msg.what carries the direction: 0 means the folder was deselected, 1
	 * means it was selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {		
		List<HashMap<String, Object>> mContentList = null;
		int id = listView.getId();
		if(id == R.id.photoUrlsListView) {
			mContentList = photoUrlList;
		}else if(id == R.id.videoUrlsListView) {
			mContentList = videoUrlList;
		}
		HashMap<String, Object> dataMap = mContentList.get(position);
		if(dataMap != null) {
			// If the row view has no select icon, nothing is toggled and no message is sent.
			ImageView backupItemSelectView = (ImageView)view.findViewById(R.id.backupItemSelectView);
			if(backupItemSelectView != null) {
				boolean isSelect = (Boolean) dataMap.get("backupItemSelect");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				if(isSelect) {
					msg.what = 0;
					backupItemSelectView.setImageResource(R.drawable.sign_unselected);
				} else {
					msg.what = 1;
					backupItemSelectView.setImageResource(R.drawable.sign_selected);
				}
				dataMap.put("backupItemSelect", !isSelect);
				bundle.putSerializable("item", dataMap);
				// The list size travels with the message, but BackUpEditHandler reads only the
				// item.
				bundle.putSerializable("size",mContentList.size());
				msg.setData(bundle);
				editHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Inflates a tab indicator with the given background and title, and keeps it in menuItemList.
	 */
	public View getMenuItem(int bgResource, String text) {
		RelativeLayout tabwidgetll = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.video_tab_item, null);
		ImageView controlTabItemImage = (ImageView)tabwidgetll.findViewById(R.id.controlTabItemImage);
		TextView controlTabItemText = (TextView)tabwidgetll.findViewById(R.id.controlTabItemText);
		controlTabItemImage.setBackgroundResource(bgResource);
		controlTabItemText.setText(text);
		menuItemList.add(tabwidgetll);
		return tabwidgetll;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
		// Stops image loading while the screen is hidden; onResume restarts it.
		loadImage.shutdownLoadImage();
		backupUtil.onPause();
		
	}
	@Override
	protected void onResume() {
	    // Sets the global auto-backup flag before image loading and the backup helper resume.
	    Controller.isGlobalAutoBackup = true;
	    loadImage.reStartLoadImage();
	    backupUtil.onResume();
	    super.onResume();
	}
	
	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {}
	
    /**
     * Created on the UI thread, so messages are handled later on the same thread. The folder set
     * is chosen by the current tab tag, not by which list sent the message.
     */
    private class BackUpEditHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String url = (String)((HashMap<String, Object>)msg.getData().get("item")).get("backupItemDir");
			String tabTag = myTabhost.getCurrentTabTag();
			if(tabTag.equals(getString(R.string.backup_dir_tab_photo))) {
				switch(msg.what) {
				case 0:
					backUpPhotoPath.remove(url);
					// Besides removing the path from the set, this deletes any preference whose
					// key is that folder path.
					editor.remove(url);
					break;
				case 1:
					backUpPhotoPath.add(url);
					break;
				default:break;
				}
				// The whole set is rewritten under the backUpPhotoPath key after each change.
				editor.putStringSet("backUpPhotoPath", backUpPhotoPath);
				photoUrlAdapter.notifyDataSetChanged();
			}else if(tabTag.equals(getString(R.string.backup_dir_tab_video))) {
				videoUrlAdapter.notifyDataSetChanged();
				switch(msg.what) {
				case 0:
					backUpVideoPath.remove(url);
					editor.remove(url);
					break;
				case 1:
					backUpVideoPath.add(url);
					break;
				default:break;
				}				
				editor.putStringSet("backUpVideoPath", backUpVideoPath);
			}
			// A single apply writes both the set and any key removed for either tab.
			editor.apply();
		}
    }

    @Override
    public void onBackupBtnAvailable() {
        // Called by AutoBackupUtil to let the backup button accept clicks again.
        autoBackUpBtn.setFocusable(true);
        autoBackUpBtn.setClickable(true);
        
    }

    @Override
    public void onBackupBtnUnAvailable() {
        autoBackUpBtn.setFocusable(false);
        autoBackUpBtn.setClickable(false);
    }
    
}
