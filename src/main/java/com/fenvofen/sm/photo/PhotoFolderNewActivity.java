/*
 * Shows photo folders from four sources in one tabbed screen: the phone, the TV, a backup store
 * and a user-made favourites list. The phone list is read straight from the controller; the TV and
 * backup lists arrive later through two callbacks, which are attached in onResume and detached in
 * onPause and onDestroy. Each source is parsed into an unfiltered list and then copied into the
 * display list its adapter holds, leaving out folders whose paths are saved as hidden in the
 * "photo" preferences. Hide mode shows every folder with a hide/show toggle, and edit mode on the
 * favourites tab lets folders be selected for deletion. Favourite names are kept as a string set,
 * with one info string stored per name.
 */
package com.fenvofen.sm.photo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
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
import com.fenvofen.sm.util.TipHelper;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class PhotoFolderNewActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	
	private final String TAG = PhotoFolderNewActivity.class.getSimpleName();

	private Context mContext;
	
	private TabHost myTabhost; // tab栏
    private ViewGroup mRootView;//tab容纳的布局

    public LinearLayout photoBottomLinear;// 按钮设置显示
	public RelativeLayout photoBottomLayout; 
	
	IntentFilter photoFilter;
	
	/**
	 * Read from the "photo" preferences in getData; getNormalList tests each folder path against
	 * it, and the hide toggle copies it before every change.
	 */
	private Set<String> photoFilesPath = null; // 设置过隐藏的文件路径

   	/**
   	 * Each name in this set is also a key in the same preferences, and that key holds the
   	 * favourite's info string.
   	 */
   	private Set<String> photoFavPaths = null; // 加入收藏的路径
   	
   	/**
   	 * Opened in getData; the single editor is shared by every write in this class and is committed
   	 * again in onDestroy.
   	 */
   	private SharedPreferences preferences;
   	private SharedPreferences.Editor editor;
   	/**
   	 * getFavData always puts the add-button entry at index 0, so loops over real favourites start
   	 * at 1 and edit mode drops index 0.
   	 */
   	private List<HashMap<String, Object>> favFileList = new ArrayList<HashMap<String, Object>>();
   	
   	/**
   	 * Collects each tab indicator that getMenuItem inflates.
   	 */
   	private List<LinearLayout> menuItemList;// Tab的控制组件
   	
   	private CustomAlertDialog dialog; 
   	private LoadImage loadImage;
   	
    /**
     * The adapters hold these exact list objects, so they are only cleared and refilled, never
     * reassigned; onDestroy empties them.
     */
    public static List<HashMap<String, Object>> phoneFileList = new ArrayList<HashMap<String, Object>>();
    static public List<HashMap<String, Object>> tvFileList = new ArrayList<HashMap<String, Object>>();
    public static List<HashMap<String, Object>> backupFileList = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Unfiltered per-source lists, hidden folders included; covertPhotoFileData replaces each one
     * whole, and changeFileHideState filters them again.
     */
    private List<HashMap<String, Object>> allPhoneFileList = new ArrayList<HashMap<String, Object>>();
    private List<HashMap<String, Object>> allTvFileList = new ArrayList<HashMap<String, Object>>();
    private List<HashMap<String, Object>> allBackupFileList = new ArrayList<HashMap<String, Object>>();
    /**
     * Favourites minus the add entry, used only in edit mode; it holds the same map objects as
     * favFileList, so isSelect flags set in edit mode are visible through both lists.
     */
    private List<HashMap<String, Object>> delFavFileList = new ArrayList<HashMap<String, Object>>();
   	
    // 这里需要显示四个GridView
    private GridView photoFavListView; // 收藏列表
   	private GridView photoFilePhoneListView; // 手机列表
   	private GridView photoFileTvListView; // Tv列表
   	private GridView photoFileBackupListView; // Backup列表
   	
   	private PhotoFileAdapter favFileAdapter;// 收藏的适配器
   	private PhotoFileAdapter phoneFileAdapter;// 手机的适配器
   	private PhotoFileAdapter tvFileAdapter;// Tv的适配器
   	private PhotoFileAdapter backupFileAdapter;// Backup的适配器
   	
   	/**
   	 * Created in getData only when a controller exists; they stay null otherwise.
   	 */
   	private MultiMediaCallback.GetImageListCallback  getRemoteCallback = null;
   	private BackupMultiMediaCallback.GetImageListCallback  getBackupCallback = null;

   	private SparkMobileActionBar photoActionBar = null;
   	
   	private SparkController mController;
   	
	/**
	 * Set only by the tab listener; its default of 0 matches the phone tab, which is shown first.
	 * The folder click handler uses it to decide whether an empty folder may open.
	 */
	private int nowSelect ;  // 0:手机， 1：Tv, 2: Backup, 3:收藏
	/**
	 * Adapters read this when a tile is bound, so a change shows only after a data notification or
	 * a new adapter.
	 */
	private int isNormalState = 0; // 0 正常，1 隐藏，3 设置
	private int STATE_NORMAL = 0, STATE_HIDE = 1, STATE_DEL = 3;
	
	/**
	 * Shared by the tab host and every folder image, so a long press on either toggles hide mode.
	 */
	private OnLongClickListener longClickListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_newlist_main);
		setUpViews();
	}

	/**
	 * Only delegates to the superclass.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Order matters: the controller is fetched before getData, and all four adapters exist before
	 * getData because covertPhotoFileData calls notifyDataSetChanged on them.
	 */
	private void setUpViews() {
		
		Log.i(TAG,"setUpViews");
		
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		
		loadImage = new LoadImage(mContext);
		loadImage.setFutureMaxSize(10);
		
		photoActionBar = (SparkMobileActionBar)findViewById(R.id.photoActionBar);
		photoActionBar.setViewResource(R.drawable.sign_title_home, getString(R.string.home_photos), R.drawable.sign_show);
		
		photoBottomLayout = (RelativeLayout)findViewById(R.id.photoBottomLayout);
		photoBottomLinear = (LinearLayout)findViewById(R.id.photoBottomLinear);

    	menuItemList = new ArrayList<LinearLayout>();
    	
		myTabhost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost used outside a TabActivity needs setup() before addTab.
		myTabhost.setup();
		mRootView = myTabhost.getTabContentView();
		
		// Tabs are added as phone, tv, backup and fav, matching nowSelect values 0 to 3; these
		// tags are compared as strings in the tab listener and in onResume.
		myTabhost.addTab(myTabhost
				.newTabSpec("phone")
				.setIndicator(getMenuItem(R.drawable.sgin_tab_phone,
						R.drawable.tab_left_round_selector))
				.setContent(R.id.photoFilePhoneListView));

		myTabhost.addTab(myTabhost
				.newTabSpec("tv")
				.setIndicator(getMenuItem(R.drawable.sgin_tab_tv,
						R.drawable.tab_center_round_selector))
				.setContent(R.id.photoFileTvListView));
		
		myTabhost.addTab(myTabhost
				.newTabSpec("backup")
				.setIndicator(getMenuItem(R.drawable.sgin_tab_backup,
						R.drawable.tab_center_round_selector))
				.setContent(R.id.photoFileBackupListView));
		
		myTabhost.addTab(myTabhost
				.newTabSpec("fav")
		        .setIndicator(getMenuItem(R.drawable.sign_music_tab_playlist,		
		        		R.drawable.tab_right_round_selector))
		        .setContent(R.id.photoFavListView));
		
		// 点击监听事件
		myTabhost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				
				// Each switch shuts down and restarts the shared loader before the new tab's grid
				// asks it for images.
				if(loadImage != null) {
					loadImage.shutdownLoadImage();
					loadImage.reStartLoadImage();
				}
				
				// The favourites tab shows the bottom bar with an Edit button and rebuilds its
				// list; getFavData(false) calls setFavEditBtn again, but removeAllViews keeps the
				// bar at one button.
				if (tabId.equals("fav")){ // 收藏
					setFavEditBtn();
					getFavData(false);
					nowSelect = 3;
				} else if (tabId.equals("phone")){// 手机
					// Every other tab hides the bottom bar.
					photoBottomLayout.setVisibility(View.GONE);
					nowSelect = 0;
				} else if (tabId.equals("tv")) {// TV
					photoBottomLayout.setVisibility(View.GONE);
					nowSelect = 1;
				} else if (tabId.equals("backup")) {// Backup
					photoBottomLayout.setVisibility(View.GONE);
					nowSelect = 2;
				}
			}
		});
		
		// 加载布局
		photoFavListView = (GridView) mRootView.findViewById(R.id.photoFavListView);
		// getFavData later replaces this adapter with a new one on every refresh.
		favFileAdapter = new PhotoFileAdapter(mContext, favFileList, photoFavListView);
		photoFavListView.setAdapter(favFileAdapter);
		
		photoFilePhoneListView = (GridView) mRootView.findViewById(R.id.photoFilePhoneListView);
		phoneFileAdapter = new PhotoFileAdapter(mContext, phoneFileList, photoFilePhoneListView);
		photoFilePhoneListView.setAdapter(phoneFileAdapter);
		
		photoFileTvListView = (GridView) mRootView.findViewById(R.id.photoFileTvListView);
		tvFileAdapter = new PhotoFileAdapter(mContext, tvFileList, photoFileTvListView);
		photoFileTvListView.setAdapter(tvFileAdapter);
		
		photoFileBackupListView = (GridView) mRootView.findViewById(R.id.photoFileBackupListView);
		backupFileAdapter = new PhotoFileAdapter(mContext, backupFileList, photoFileBackupListView);
		photoFileBackupListView.setAdapter(backupFileAdapter);
		
		// In normal state a long press vibrates for 300 ms and enters hide mode; in hide mode it
		// returns to normal; in edit state it does nothing. Returning false reports the press as
		// not consumed.
		longClickListener = new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// Saved first because changeFileHideState rewrites isNormalState, so the branch is
				// chosen from the state before the press.
				int isNormalStateTemp = isNormalState;
				
				if (isNormalStateTemp == STATE_NORMAL) { // 长按，震动，显示图钉
					TipHelper.Vibrate((Activity)mContext, 300);
					photoActionBar.setMenuBarResource(R.drawable.sign_hide);
					changeFileHideState(STATE_HIDE);
				} else if (isNormalStateTemp == STATE_HIDE) { // 设置隐藏
					photoActionBar.setMenuBarResource(0);
					changeFileHideState(STATE_NORMAL);
					photoActionBar.setMenuBarResource(R.drawable.sign_show);
				}
				return false;
			}
		};
		
		myTabhost.setOnLongClickListener(longClickListener);
		myTabhost.setLongClickable(true);
		
		
		getData();
		
		initDialog();
		
	}
	
	/**
	 * Builds the add-favourite dialog once; the add tile shows it, but only in normal state.
	 */
	private void initDialog() {
		
		CustomAlertDialog.Builder editBuilder = new CustomAlertDialog(mContext).getInstance();
		
		// 设置它的ContentView
		final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		
		// Both button listeners reach the EditText through this one layout, and they clear it so
		// the dialog reopens empty.
		final View layout = layoutInflater.inflate(R.layout.common_edit_dialog_content, null);
		
		editBuilder.setTitle(getString(R.string.photo_add_fav))
		.setContentView(layout)
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Cancel rebuilds the favourites and the bottom bar without saving anything.
            	getFavData(false);
            	setFavEditBtn();
            	((EditText) layout.findViewById(R.id.commonEditDialog)).setText("");
                dialog.dismiss();
            }
        })
        .setPositiveButton(getString(R.string.photo_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	EditText newEditText = (EditText) layout.findViewById(R.id.commonEditDialog);
        		String newFileName = newEditText.getEditableText().toString(); // 得到输入的名称
        		// The name is trimmed, and a blank result returns without saving.
        		newFileName = newFileName.trim();
        		
        		// check new name
        		if (newFileName.length() == 0) return ;
        		else {
        			// Starts at 1 to skip the add entry, and compares exactly, so only favourites
        			// currently listed (those for the current box) count; with "Trip" already
        			// listed, "Trip" shows a toast and nothing is saved.
        			for (int i = 1; i < favFileList.size(); i++) {
            			String name = (String)favFileList.get(i).get("fileName");
            			if (name.equals(newFileName)) {
            				Toast.makeText(getApplicationContext(), R.string.photo_already_exists, Toast.LENGTH_SHORT).show();
            				return ;
            			}
            		}
        		}
        		
        		// A minimal map, with fileImage "no" and a count of 0, is turned into the info
        		// string by StringsUtil.
        		HashMap<String, Object> photoMap = new HashMap<String, Object>();
        		photoMap.put("fileImage", "no");
        		String photoInfo = StringsUtil.getPhotoFileFavInfo(photoMap,newFileName, 0);
        		
        		// The name goes into the set, and the info goes under the name as its own key;
        		// commit writes synchronously before PhotoFolderNewAddFavActivity starts.
        		photoFavPaths.add(newFileName);
        		editor.putStringSet("photoFavPaths", photoFavPaths);
        		editor.putString(newFileName, photoInfo);
        		editor.commit();
        		newEditText.setText("");
            	
        		dialog.dismiss();
        		
        		// The count is passed as the String "0", not as an int.
        		Intent intent = new Intent();  
                intent.putExtra("newFavName", newFileName);  
                intent.putExtra("favCount", "0"); 
                intent.setClass(mContext, PhotoFolderNewAddFavActivity.class);
                startActivity(intent); 
            }
        });
		
		dialog = editBuilder.create();
	}
	
	/**
	 * Loads both preference sets first; without a controller nothing more is loaded, the lists
	 * stay empty and the callbacks stay null.
	 */
	private void getData() {
		
		preferences = mContext.getSharedPreferences("photo", Context.MODE_PRIVATE); 
    	editor = preferences.edit(); 
		photoFavPaths = preferences.getStringSet("photoFavPaths", new HashSet<String>());
		
		photoFilesPath = preferences.getStringSet("photoFilesPath", new HashSet<String>());
		
		if(null != mController) {
			getLoaclData();
	    	
			getRemoteCallback = new MultiMediaCallback.GetImageListCallback() {
		    	
		    	@Override
		        public void handleException(int retCode) {
		        	
		        }

		        @Override
		        public void getImageListCallback(final String data) {
		        	
		        	// A reply passes this check only if StringUtil.isListFolder accepts it or it
		        	// is exactly "[]" after trimming; the length check then drops anything of 4
		        	// characters or fewer, so "[]" (2 characters) also returns here and the TV
		        	// list keeps its previous contents.
		        	if(!StringUtil.isListFolder(data) && !data.trim().equals("[]"))
		        		return;
		        	
		        	if(data.length() <= 4)
		        		return;
		        	
		        	try {
		        		// Parse or conversion errors show as a toast carrying the exception
		        		// message.
		        		JSONArray jsonAry = new JSONArray(data);
        				
        				covertPhotoFileData(jsonAry, "Tv");
        				
					} catch (Exception e) {
						
						Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
						
					}
		        }
		    };
		    
		    // Same filtering as the TV callback; accepted data is tagged "Backup".
		    getBackupCallback = new BackupMultiMediaCallback.GetImageListCallback() {
		    	
		    	@Override
		        public void handleException(int retCode) {
		        	
		        }

		        @Override
		        public void getImageListCallback(final String data) {
		        	
		        	if(!StringUtil.isListFolder(data) && !data.trim().equals("[]"))
		        		return;
		        	
		        	if(data.length() <= 4)
		        		return;
		        	
		        	try {
		        		JSONArray jsonAry = new JSONArray(data);
        				
        				covertPhotoFileData(jsonAry, "Backup");
        				
					} catch (Exception e) {
						
						Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
						
					}
		        }
		    };
			
			// Requests go out here, but the callbacks are attached to the controller in onResume,
			// not here.
			getRemoteData();
			
			// isFirst skips the bottom bar, since the phone tab is shown first.
			getFavData(true);
		}
		
	}

	/**
	 * Reads the local list synchronously and tags it "Phone"; failures are shown as a toast and
	 * logged.
	 */
	private void getLoaclData() {
		
		JSONArray jsonAry = mController.getLocalImageListForLocal();
		
		try {
			covertPhotoFileData(jsonAry, "Phone");
		} catch (Exception e) {
			Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "error===" + e.getMessage());
		}
		
	}
	
	/**
	 * Answers come back through the two callbacks.
	 */
	private void getRemoteData() {
		
		mController.getRemoteImageList();
		mController.getBackupMultiMediaList(2043);
	}
	
	/**
	 * For a known type, builds the full list from the JSON and the hidden paths, then refills that
	 * source's display list with the folders that are not hidden; any other type string does
	 * nothing.
	 */
	private void covertPhotoFileData(JSONArray jsonAry, String type) throws Exception {
		
		if (type.equals("Phone")) {// phone
			
			allPhoneFileList.clear();
			allPhoneFileList = PhotoGetListClass.getFileList(jsonAry, type, photoFilesPath);
			
			phoneFileList.clear();
			phoneFileList.addAll(getNormalList(allPhoneFileList, STATE_NORMAL));
			phoneFileAdapter.notifyDataSetChanged();
			
		} else if (type.equals("Tv")) {// tv
			
			allTvFileList.clear();
			allTvFileList = PhotoGetListClass.getFileList(jsonAry, type, photoFilesPath);
			
			tvFileList.clear();
			tvFileList.addAll(getNormalList(allTvFileList, STATE_NORMAL));
			tvFileAdapter.notifyDataSetChanged();
			
		} else if (type.equals("Backup")) {// backup
			
			allBackupFileList.clear();
			allBackupFileList = PhotoGetListClass.getFileList(jsonAry, type, photoFilesPath);
			
			backupFileList.clear();
			backupFileList.addAll(getNormalList(allBackupFileList, STATE_NORMAL));
			backupFileAdapter.notifyDataSetChanged();
		}
		
	}
	
	// ActionBar点击返回事件
	@Override
	public void onActionBarBackViewClick() {
		PhotoFolderNewActivity.this.finish();
	}

	// actionAbar 点击眼睛事件
	@Override
	public void onActionBarMenuViewClick() {

		if (isNormalState == STATE_HIDE) {
			
			photoActionBar.setMenuBarResource(R.drawable.sign_show);
			
			changeFileHideState(STATE_NORMAL);
			isNormalState = STATE_NORMAL;
			
		} else {
			
			photoActionBar.setMenuBarResource(R.drawable.sign_hide);
			
			changeFileHideState(STATE_HIDE);
			isNormalState = STATE_HIDE;
			
		}
		
	}
	
	// 设置所有照片文件隐藏和现实的状态
	private void changeFileHideState(int normal) {
		
		isNormalState = normal;
		
		phoneFileList.clear();
		tvFileList.clear();
		backupFileList.clear();
		
		// phone
		phoneFileList.addAll(getNormalList(allPhoneFileList, isNormalState));
		
		// tv
		tvFileList.addAll(getNormalList(allTvFileList, isNormalState));
		
		//Backup
		backupFileList.addAll(getNormalList(allBackupFileList, isNormalState));
		
		phoneFileAdapter.notifyDataSetChanged();
		tvFileAdapter.notifyDataSetChanged();
		backupFileAdapter.notifyDataSetChanged();

	}
	
	// 根据状态显示显示的列表
	private List<HashMap<String, Object>> getNormalList(List<HashMap<String, Object>> allFileList, int normalState) {
		
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		for (HashMap<String, Object> fileMap: allFileList) {
			
			String filePath = (String) fileMap.get("filePath");
			boolean isHide = true;
			
			if (!photoFilesPath.contains(filePath)) {
				isHide = false;
			}
			
			fileMap.put("isHide", isHide); // 设置状态，是否需要隐藏
			
			if (normalState == STATE_NORMAL) {// 正常显示
				if (!isHide) list.add(fileMap);
			} else { // 设置显示所有文件信息
				list.add(fileMap);
			}
			
		}
		
		return list;
		
	}

	// 设置收藏夹数据，添加的图标
	private void getFavData(boolean isFirst) {
		
		favFileList.clear();
		
		HashMap<String, Object> plusBtnMap = new HashMap<String, Object>();
        plusBtnMap.put("favAddBtn", true);
        favFileList.add(plusBtnMap);
        
		photoFavPaths = preferences.getStringSet("photoFavPaths", new HashSet<String>());
		
		if (photoFavPaths.size() > 0) {
			
			for (String photoPath: photoFavPaths) {
				
				String photoInfo = preferences.getString(photoPath, "");
				HashMap<String, Object> itemMap = StringsUtil.setPhotoFavInfo(photoInfo);
				if (itemMap != null &&
						itemMap.get("stbMacAddr").equals(SparkRemoteControlService.stbMacAddr)) {
					
					// An empty fromType makes getView hide the source icon, and isSelect starts
					// false so edit mode begins with nothing selected.
					itemMap.put("fromType", "");
					itemMap.put("isSelect", false);
		            
					favFileList.add(itemMap);
				}
			}
		}

		// A new adapter over favFileList also replaces any edit-mode adapter over delFavFileList.
		favFileAdapter = new PhotoFileAdapter(mContext, favFileList, photoFavListView);
        photoFavListView.setAdapter(favFileAdapter);
		
        if (!isFirst) setFavEditBtn();
        
	}
	
	// 设置收藏按钮
	private void setFavEditBtn() {
		
		photoBottomLinear.removeAllViews(); // 清除以前所有按钮
		photoBottomLayout.setVisibility(View.VISIBLE);
		
		addBtn("EDIT");
				
	}
	
	/**
	 * Inflates a tab indicator with the icon over a selector background, and also keeps it in
	 * menuItemList.
	 */
	public View getMenuItem(final int imgResource, final int bgResource) {

		final LinearLayout tabwidgetll = (LinearLayout) LayoutInflater.from(
				mContext).inflate(R.layout.control_tab_item, null);
		final ImageView controlTabItemImage = (ImageView) tabwidgetll
				.findViewById(R.id.controlTabItemImage);
		controlTabItemImage.setBackgroundResource(bgResource);
		controlTabItemImage.setImageResource(imgResource);
		menuItemList.add(tabwidgetll);
		return tabwidgetll;
	}

	// 动态设置按钮
	public void addBtn(String text) {
		
		Button newButton = new Button(mContext); // 实例化一个组建对象
		newButton.setTextColor(Color.LTGRAY);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    lp.weight = 1;
	    lp.setMargins(10, 0, 10, 10);
	    
	    if (text.equals("EDIT")) {
	    	newButton.setText(R.string.photo_edit);
	    	newButton.setBackgroundResource(R.drawable.green_btn_selector);
	        newButton.setOnClickListener(new MyEditOnClickListener());
		} else if (text.equals("Finish")) {
			newButton.setText(R.string.btn_finish);
	    	newButton.setBackgroundResource(R.drawable.green_btn_selector);
	        newButton.setOnClickListener(new MyFinishOnClickListener());
	    } else if (text.equals("AIR SHOW")) {
	    	newButton.setText(R.string.photo_airshow);
	    	newButton.setBackgroundResource(R.drawable.green_btn_selector);
	    } else if (text.equals("Cancel")) {
	    	newButton.setText(R.string.cancel);
	    	newButton.setBackgroundResource(R.drawable.green_btn_selector);
	        newButton.setOnClickListener(new MyCancelOnClickListener());
	    }
	    	
	    photoBottomLinear.addView(newButton, lp);
	    
	}
	
	
	/**
	 * Enters edit state and shows delFavFileList in a new adapter, so no add tile appears; Edit is
	 * replaced by Finish and Cancel.
	 */
	public class MyEditOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			isNormalState = STATE_DEL;
			
			delFavFileList.clear();
			delFavFileList.addAll(favFileList);
			delFavFileList.remove(0);
			
			favFileAdapter = new PhotoFileAdapter(mContext, delFavFileList, photoFavListView);
	        photoFavListView.setAdapter(favFileAdapter);
			
			photoBottomLinear.removeAllViews(); // 清除以前所有按钮
			photoBottomLayout.setVisibility(View.VISIBLE);
			
			addBtn("Finish");

			addBtn("Cancel");
			
		}
		
	}
	
	/**
	 * Clears every selection and returns to normal state with the Edit button; since the maps are
	 * shared, delFavFileList's entries are cleared too.
	 */
	public class MyCancelOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			for (int i = 1; i < favFileList.size(); i++) {
				HashMap<String, Object> dataMap = favFileList.get(i);
				boolean isFav = (Boolean) dataMap.get("isSelect");
				
				if (isFav) {
					dataMap.remove("isSelect");
					dataMap.put("isSelect", false);
				}
			}
			
			isNormalState = STATE_NORMAL;
			
			setFavEditBtn();
			
			favFileAdapter = new PhotoFileAdapter(mContext, favFileList, photoFavListView);
	        photoFavListView.setAdapter(favFileAdapter);
			
		}
	}
	
	/**
	 * Acts only in edit state; nothing happens otherwise.
	 */
	public class MyFinishOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			int selectCon = 0;

			if (isNormalState == STATE_DEL) {
				// Runs from the end of the list. For a selected "Trip" it removes the name from
				// the set, removes the "Trip" info key, and clears the separate preferences file
				// "PhotoBeFond_Trip".
				for (int i = delFavFileList.size()-1; i > -1; i--) {
					
					HashMap<String, Object> dataMap = delFavFileList.get(i);
					boolean isSelect = (Boolean) dataMap.get("isSelect");
					
					if(isSelect) {
						
						selectCon ++;
						
						String name = (String)dataMap.get("fileName");
						
						photoFavPaths.remove(name);
						
						editor.putStringSet("photoFavPaths", photoFavPaths);
						editor.remove(name);
						
						String fileName =  "PhotoBeFond_" + name;
						SharedPreferences preferencesFileName = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
						preferencesFileName.edit().clear().commit();
					}

				}
				
				isNormalState = STATE_NORMAL;

				// The removals are applied before getFavData reads the preferences again.
				if(selectCon != 0)
					editor.apply();

				// Runs even when nothing was selected, which leaves edit mode through the new
				// adapter.
				getFavData(false);
			}
			
			
		}

	}
	
	
	/**
	 * Stops the loader and frees its cache, commits pending edits, empties the static lists and
	 * detaches both callbacks.
	 */
	@Override
	protected void onDestroy() {
		
		if(loadImage != null){
			loadImage.shutdownLoadImage();
			loadImage.destoryLoadImageCache();
		}
		
		if(editor != null)
			editor.commit();
		
		phoneFileList.clear();
		tvFileList.clear();
		backupFileList.clear();
		
		if(mController != null) {
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		
		getRemoteCallback = null;
		getBackupCallback = null;
		
		dialog = null;

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		if(mController != null) {
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
			
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		loadImage.reStartLoadImage();
		
		if(mController != null) {
			mController.setCallbacks(getRemoteCallback);
			mController.setCallbacks(getBackupCallback);
		}
		
		// Reloading here picks up favourites saved while another activity was in front.
		if (myTabhost.getCurrentTabTag().equals("fav")) { // 如果页面是收藏的，重新刷新一下页面
			
			getFavData(false);			
		} 

	}
	
	// add statistics : onStart
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	// add statistics  : onStop
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	// 低内存回收
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		if(null != loadImage) {
			if(level >= 60)
				loadImage.cleanAllMemory();
				
			else if(level >= 40)
				loadImage.cleanHalfMemory();
		}
	}

	/**
	 * One adapter class serves all four grids. A map holding favAddBtn is drawn as the add tile
	 * and any other map as a folder tile, with the outer activity's isNormalState deciding which
	 * controls show.
	 */
	public class PhotoFileAdapter extends BaseAdapter{
		
		int		mCount = 0;
		
		private LayoutInflater	mInflater;
		
		/**
		 * Shadows the activity's field of the same name inside this class.
		 */
		private Context	mContext;
		
		private List<HashMap<String, Object>> mContentList;
		
		public PhotoFileAdapter(Context context, 
				List<HashMap<String, Object>> contentList, GridView gridView) {
			
			mContentList = contentList;
			
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		/**
		 * getView reads only the view references from it; each row's data comes from the list on
		 * every call.
		 */
		public final class ViewHolder{
			
			public RelativeLayout rootView;
			public LinearLayout textLayout;
			public ImageView imgView;
			public ImageView imgViewPlus;// 设置图片
			public TextView fileName;
			public TextView fileCount;
			public ImageView fileTypeImg;
			public ImageButton imgBtn;// 恢复，隐藏按钮
			public HashMap<String, Object> dataMap; //	数据
			public int position;
			public boolean type;
			
		}
		
		public int getCount() {
			return mContentList.size();
		}

		public Object getItem(int position) {
			return mContentList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			
			final HashMap<String, Object> dataMap = mContentList.get(position);
			
			if(convertView == null) {
				
				holder = new ViewHolder();  
				
				convertView = mInflater.inflate(R.layout.photo_newgrid_children, parent, false);
				
				holder.rootView = (RelativeLayout)convertView;
				holder.imgView = (ImageView) convertView.findViewById(R.id.photoChildImg);
				holder.imgViewPlus = (ImageView) convertView.findViewById(R.id.photoChildImgPlus);
				holder.textLayout = (LinearLayout) convertView.findViewById(R.id.photoChildTextFather);
				holder.fileName = (TextView)convertView.findViewById(R.id.photoChildText);
				holder.fileCount = (TextView)convertView.findViewById(R.id.photoCountText);
				holder.fileTypeImg = (ImageView)convertView.findViewById(R.id.photoFileImg);
				holder.imgBtn = (ImageButton) convertView.findViewById(R.id.photoChildState);
				holder.dataMap = dataMap;
				
				convertView.setTag(holder);  
				
			} else { // 转化已有的view  
				
				 holder = (ViewHolder)convertView.getTag();  

			}
			
			// 设置添加按钮
			if (dataMap.get("favAddBtn") != null) {
				
				// Resets the background and hides the folder parts, since a recycled view may have
				// shown a folder.
				holder.rootView.setBackgroundDrawable(null);
				holder.imgViewPlus.setVisibility(View.VISIBLE);
				holder.imgView.setVisibility(View.GONE);
				holder.textLayout.setVisibility(View.GONE);
				holder.imgBtn.setVisibility(View.GONE);
				
				// A recycled folder tile may still carry longClickListener.
				holder.imgView.setOnLongClickListener(null);
				holder.imgViewPlus.setOnClickListener(new View.OnClickListener() {
			         
			         @Override
			         public void onClick(View v) {
			        	 
			        	 if (isNormalState == STATE_NORMAL) {
			        		
			        		 dialog.show();
			        	 }
			        	 
			         }
			         
			    });
				
			} else {
				
				// Opens PhotoImagesActivity only in normal state. fileListCount may be a String or
				// an Integer. Outside favourites, a folder whose count is 0 does not open; on the
				// favourites tab every folder opens. Extras are built with + "", so a missing
				// value is sent as "null".
				holder.imgView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if (isNormalState == STATE_NORMAL) {
							
							Log.i(TAG, "nowSelect = " + nowSelect);
							
							// 得到点击处的视图 
				            HashMap<String, Object> dataMap = mContentList.get(position);
	
				            if(dataMap != null) {
				            	
				            	Object count = dataMap.get("fileListCount");
				            	int intCount = 0;
				            	if (count instanceof String) 
				            		intCount = Integer.parseInt((String) count);
				            	else
				            		intCount = (Integer) count;
				            	
				            	Intent intent = new Intent();  
				                intent.putExtra("fileName", dataMap.get("fileName") + "");  
				                intent.putExtra("filePath", dataMap.get("filePath") + "");  
				                intent.putExtra("fromType", dataMap.get("fromType") + "");  
				                intent.putExtra("fileListCount", dataMap.get("fileListCount") + "");  
				                intent.setClass(mContext, PhotoImagesActivity.class);

				                // 非收藏列表中空文件夹不打开
				                if (nowSelect != 3 && intCount != 0)
				                	startActivity(intent);
				                
				                if (nowSelect == 3)
				                	startActivity(intent);
				            }
	
						}
					}
				});
				
				// A long press on a folder toggles hide mode the same way the tab host does.
				holder.imgView.setOnLongClickListener(longClickListener);
				
				holder.textLayout.setVisibility(View.VISIBLE);
				holder.imgViewPlus.setVisibility(View.GONE);
				holder.imgView.setVisibility(View.VISIBLE);
				
				String realName = dataMap.get("fileName") + "";
	        	// The stored default name is swapped for its display string.
	        	if(realName.equals(mContext.getString(R.string.defalut_file_name_value)))
	        		realName = mContext.getString(R.string.defalut_file_name);
	        	holder.fileName.setText(realName);

	        	holder.fileCount.setText(dataMap.get("fileListCount") + "");
	
	        	holder.fileTypeImg.setVisibility(View.GONE);
	        	
	        	// Tv, Phone and Backup each get their own icon; any other value, including the
	        	// empty string that favourites carry, hides it.
	        	if(dataMap.get("fromType") != null) {
	        		
	        		holder.fileTypeImg.setVisibility(View.VISIBLE);
	        		String from = (String)dataMap.get("fromType");
	        		
		            if(from.equals("Tv")) {						
		            	holder.fileTypeImg.setImageResource(R.drawable.multimedia_source_tv);
	        		} else if(from.equals("Phone")) {
	        			holder.fileTypeImg.setImageResource(R.drawable.multimedia_source_mobile);
	        		} else if(from.equals("Backup")) {
	        			holder.fileTypeImg.setImageResource(R.drawable.sgin_tab_backup);
	        		} else {
	        			holder.fileTypeImg.setVisibility(View.GONE);
	        		}
	        		
	        	}
	        	
	        	// Only entries that getNormalList has marked with isHide get the toggle; hidden
	        	// folders are drawn at 30% opacity.
	        	if (isNormalState == STATE_HIDE) { // 设置隐藏
	        		if (dataMap.get("isHide") != null) {
	        			
	        			holder.imgBtn.setVisibility(View.VISIBLE);
	        			holder.imgBtn.setPadding(10, 10, 10, 10);
	        			
	        			boolean isHide = (Boolean)dataMap.get("isHide");

	        			if (isHide) {
	        				holder.imgBtn.setImageResource(R.drawable.sign_hide);
	        				holder.rootView.setAlpha((float) 0.3);
	        			} else {
	        				holder.imgBtn.setImageResource(R.drawable.sign_show);
	        				holder.rootView.setAlpha((float) 1);
	        			}
	        			
		        		holder.imgBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// Flips the stored flag. Hiding "/x" adds it to the set and dims
								// the tile, and once back in normal state getNormalList leaves
								// "/x" out.
								boolean isHide = (Boolean)dataMap.get("isHide");
								boolean isTempHide = true;
								
								if (!isHide) {
									isTempHide = true;
								} else {
									isTempHide = false;
								}
								
								String key = (String) dataMap.get("filePath");
								// The set is copied before editing, so changes never touch the
								// instance that getStringSet returned.
								photoFilesPath = new HashSet<String>(photoFilesPath);
								
								if (isTempHide) {
									holder.imgBtn.setImageResource(R.drawable.sign_hide);
									photoFilesPath.add(key);
									holder.rootView.setAlpha((float) 0.3); // 设置透明度
								} else {
									holder.imgBtn.setImageResource(R.drawable.sign_show);
									photoFilesPath.remove(key);
									holder.rootView.setAlpha((float) 1);
								}
								
								editor.putStringSet("photoFilesPath", photoFilesPath);
								editor.apply();
								
								// Kept in the map so that a rebind before the lists are rebuilt
								// shows the new state.
								dataMap.put("isHide", isTempHide);
								
							}
						});
		        		
	        		}
	        		
	        	} else if (isNormalState == STATE_DEL) { // 编辑界面设置
	        		
	        		// The button and the image both flip isSelect on the shared map, and
	        		// MyFinishOnClickListener reads that flag from delFavFileList.
	        		holder.imgBtn.setVisibility(View.VISIBLE);
	        		
	        			boolean isSelect = (Boolean)dataMap.get("isSelect");
	        			
		        		if (isSelect) {
		        			holder.imgBtn.setImageResource(R.drawable.photo_reduction_on);
		        		} else {
		        			holder.imgBtn.setImageResource(R.drawable.photo_reduction_off);
		        		}
		        		
		        		OnClickListener delOnClickListener = new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								boolean nowIsSelect = (Boolean)dataMap.get("isSelect");
								
								if (nowIsSelect) {
									holder.imgBtn.setImageResource(R.drawable.photo_reduction_off);
									dataMap.put("isSelect", false);
								} else {
									holder.imgBtn.setImageResource(R.drawable.photo_reduction_on);
									dataMap.put("isSelect", true);
								}
								
							}
						}
		        		
		        		;
		        		
		        		holder.imgBtn.setOnClickListener(delOnClickListener);
		        		holder.imgView.setOnClickListener(delOnClickListener);
	        	} else {
	        		// Resets the state button and the opacity left on recycled views from hide or
	        		// edit mode.
	        		holder.imgBtn.setVisibility(View.GONE);
	        		holder.rootView.setAlpha((float) 1);
	        	}
				
				String url = (String) dataMap.get("fileImage");
				
				// loadImage tags the view with its url, so rebinding the same url skips a reload.
				final Object tag = holder.imgView.getTag();
				
				if(tag == null || !tag.equals(url)) {
					loadImage(url, holder.imgView);
				}
				
			}
			
			return convertView;
			
		}
		
		private void loadImage(String url, ImageView imageView){
			// Clears the old picture first so a recycled view does not show it while the new one
			// loads.
			imageView.setImageResource(R.color.transparent);
			imageView.setTag(url);
			
			// Any url containing "http" takes the two-argument call; others, such as
			// "/sdcard/a.jpg", are loaded with "local" and "photo".
			if(url.indexOf("http") > -1)
				loadImage.loadImage(url, imageView);
			else
				loadImage.loadImage(url, imageView, "local", "photo");
			
		}

	}
	
}
