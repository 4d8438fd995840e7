/*
 * Shows the backed-up photos of one folder, named by the "fileName" intent extra, in a paged grid,
 * and lets the user select photos and delete, download or mark them private. onResume asks the
 * controller for the item count, then for the first page. The count and list answers come back
 * through two callbacks built in getData, and later pages load from onScroll. Edit mode and
 * selection live in control, selectNumber, isChecked and isEditFlag, which the click handlers,
 * BackUpEditHandler and afterEdit all read and reset. Edits are sent through EditHelp, which
 * reports back by calling afterEdit.
 */
package com.fenvofen.sm.backup.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.backup.adapter.BackupPhotoDataAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.EditHelp;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own action-bar, click, EditHelp and scroll listener, so all the screen's
 * events meet in this one instance.
 */
public class BackUpPhotoActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener, View.OnClickListener, EditHelp.BackupHelpInterface, AbsListView.OnScrollListener {

	private final String TAG = "backupphoto";

	private BackupPhotoDataAdapter backupAdapter;
	
	private SparkController mController;
	
	private Context mContext = null;

	private SparkMobileActionBar backUpActionBar = null;
	
	private Button privacyBackupBtn;
	private Button delBackupBtn;
	private Button resumeBackupBtn;
	private Button addBackupBtn;
	
	private View addBackupBtnLayout;
	private View editBackupBtnLayout;
	
	private GridView backupMainListView;
	
	private ProgressBar backupProgressBar;
	
	private CheckBox backupSelectAllBtn;
	
	private TextView backupDataNumber;
	private TextView backupSelectNumber;
	
	/**
	 * Set as the controller's callback in onResume; it receives each page of items as a JSON array
	 * string.
	 */
	private BackupMultiMediaCallback.GetImageListCallback getBackUpListCallBack = null;
	
	/**
	 * store backup data
	 */
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
	
	private LoadImage loadImage;
	
	/**
	 * Select-all state. While true, every item counts as selected, including those on pages not
	 * yet loaded.
	 */
	private boolean isChecked = false;
	
	/**
	 * Edit waiting to run: 0 delete, 1 private, 2 download, -1 none, as mapped in
	 * excuteMethodByFlag.
	 */
	private int isEditFlag = -1;
	private EditHelp backupHelp;
	
	/**
	 * Screen mode: 0 normal, 1 edit, where items carry a "backupItemSelect" flag.
	 */
	private int control = 0;
	
	/**
	 * Number of selected items. It can exceed the loaded list size, because select-all sets it to
	 * totalCount.
	 */
	private int selectNumber = 0;


	private BackupMultiMediaCallback.GetMultiMediaCountCallback getDataCountCallBack = null;
	
	/**
	 * Server-side item count from the count callback; select-all and the checkbox sync compare
	 * against it.
	 */
	private int totalCount = 0;

	/**
	 * Page size; offset is the 1-based page number. Page n starts at item (n-1)*limit less
	 * removedCount, the items deleted from the loaded pages, so page 2 starts at 54 when none were
	 * deleted.
	 */
	private int limit = 54;
	private int offset = 1;
	private int removedCount = 0;

	/**
	 * Set by the count callback; onScroll stops requesting pages once offset reaches it.
	 */
	private int totalPageCount = 1;
	/**
	 * Set when an edit is asked for under select-all before every page is loaded; the list
	 * callback then reloads the whole list and runs the edit.
	 */
	private boolean pendingFullFetch = false;

	/**
	 * Folder whose items are shown; list answers for any other folder are ignored.
	 */
	private String fileName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_photo_main_layout);
		
		setUpViews();
	}
	
	private void setUpViews() {
		mContext = this;
		mController=SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);

		fileName = getIntent().getStringExtra("fileName");
		
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
		// The default folder value is shown under its display-name string instead of its raw name.
		if (fileName.equals(mContext.getString(R.string.defalut_file_name_value))) {
			backUpActionBar.setViewResource(mContext.getString(R.string.defalut_file_name), R.drawable.sign_title_edit);
		}else{
			backUpActionBar.setViewResource(fileName, R.drawable.sign_title_edit);
		}

		backupMainListView = (GridView) findViewById(R.id.backupMainListView);
		
		// The adapter shares backUpDataList, so changes to the maps show after
		// notifyDataSetChanged. It sends selection changes to BackUpEditHandler.
		backupAdapter = new BackupPhotoDataAdapter(mContext, backUpDataList,loadImage,mController,"photo", new BackUpEditHandler());
		
		backupMainListView.setAdapter(backupAdapter);

		backupMainListView.setOnScrollListener(this);
		
		addBackupBtnLayout = findViewById(R.id.addBackupBtnLayout);
		addBackupBtnLayout.setVisibility(View.VISIBLE);
		addBackupBtn = (Button) findViewById(R.id.addBackupBtn);
		
		editBackupBtnLayout = findViewById(R.id.editBackupBtnLayout);
		delBackupBtn = (Button) findViewById(R.id.delBackupBtn);
		
		resumeBackupBtn = (Button) findViewById(R.id.resumeBackupBtn);
		privacyBackupBtn = (Button) findViewById(R.id.privacyBackupBtn);
		
		addBackupBtn.setOnClickListener(this);
		delBackupBtn.setOnClickListener(this);
		resumeBackupBtn.setOnClickListener(this);
		privacyBackupBtn.setOnClickListener(this);
		
		backupProgressBar = (ProgressBar) findViewById(R.id.backupProgressBar);
		
		backupDataNumber = (TextView) findViewById(R.id.backupDataNumber);
		
		backupSelectNumber = (TextView) findViewById(R.id.backupSelectNumber);
		
		backupSelectNumber.setText(selectNumber + " " + getString(R.string.photo_backup_select));
		
		backupDataNumber.setText("0 "+getString(R.string.photo_backup_number));
		// Only builds the callbacks; the requests are sent in onResume, which runs after onCreate.
		getData();
		
		backupSelectAllBtn=(CheckBox)findViewById(R.id.backupSelectAllBtn);
		backupSelectAllBtn.setVisibility(View.INVISIBLE);
		// Marks every loaded item with the new state and sets selectNumber to the full count. For
		// example, with 120 items and 54 loaded, selecting all gives 120 while only 54 maps are
		// marked; later pages pick up the state in the list callback.
		backupSelectAllBtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v){
				isChecked = !isChecked;
				backupSelectAllBtn.setChecked(isChecked);
				if (backUpDataList != null && backUpDataList.size()>0) {
					int size = backUpDataList.size();
					for (int i=0;i<size;i++) {
						HashMap<String, Object> map = backUpDataList.get(i);
						map.put("backupItemSelect",isChecked);
					}
				}

				if (isChecked) {
					selectNumber = totalCount;
				}else {
					selectNumber = 0;
				}
				backupAdapter.notifyDataSetChanged();
				backupSelectNumber.setText(selectNumber + " " + getString(R.string.photo_backup_select));
			}
			
		});
	}
	/**
	 * Creates the two controller callbacks and sends no request itself.
	 */
	private void getData(){
		getDataCountCallBack = new BackupMultiMediaCallback.GetMultiMediaCountCallback() {
			@Override
			public void handleException(int retCode) {
				
			}
			@Override
			public void getMultiMediaCountCallback(int count) {
				totalCount = count;
				// Rounds up to whole pages. For example, 120 items at 54 per page gives 3 pages,
				// and 108 items gives 2. Items deleted from the loaded pages still count, as the
				// pages after them start that many items earlier.
				if((totalCount+removedCount)%limit==0)
					totalPageCount = (totalCount+removedCount)/limit;
				else
					totalPageCount = (totalCount+removedCount)/limit+1;
				backupDataNumber.setText(totalCount + " " + getString(R.string.photo_backup_number));
				Log.i(TAG, "totalCount==" + totalCount + " totalPageCount==" + totalPageCount);
			}
			
		};
		
		
		
		getBackUpListCallBack = new BackupMultiMediaCallback.GetImageListCallback() {
			@Override
			public void getImageListCallback(final String data) {
				// Adds one page of items to the list. In full-fetch mode it replaces the list and
				// then runs the pending edit.
				Log.i(TAG, "get backup data===" + data);
				
				// With the full fetch for select-all pending, the list is being reloaded in full.
				// The old pages are cleared first so no item is added twice.
				if (!pendingFullFetch) {
					// An ordinary page answer also ends the loading spinner that onScroll shows.
					backupProgressBar.setVisibility(View.GONE);
					if (backupMainListView.getVisibility() == View.GONE) {
						backupMainListView.setVisibility(View.VISIBLE);
					}
				}else {
					backUpDataList.clear();
				}
				
				if (data!=null && !data.equals("")) {
					// The answer's folder, with one trailing slash removed, must equal fileName or
					// end in "/" + fileName. For example, "photos/trip/" becomes "photos/trip" and
					// matches fileName "trip". A null folder is accepted.
					String dataFileName = StringUtil.getQueryFolder(data);
					String folder = dataFileName == null ? null : dataFileName.replaceFirst("/$", "");
					if (folder == null || folder.equals(fileName) || folder.endsWith("/" + fileName)) {
						try {
							JSONArray jsonAry = new JSONArray(data);
							if (jsonAry != null && jsonAry.length()>0) {
								int len = jsonAry.length();
								for (int i=0;i<len;i++) {
									Object jsonObj = jsonAry.opt(i);
									if (jsonObj != null) {
										// Each element must be an object with title, _id, privacy,
										// microthumb, link, __original_data__ and size. A missing
										// key or a non-object throws, and the catch below stops
										// the loop, keeping the items already added.
										JSONObject jsonObject2 = (JSONObject) jsonObj;
										if (jsonObject2 != null) {
											HashMap<String, Object> dataMap = new HashMap<String, Object>();
											
											Log.e(TAG, "title===" + jsonObject2.getString("__original_data__"));
											
											dataMap.put("backupItemName", jsonObject2.getString("title"));
											dataMap.put("backupItemId", jsonObject2.getString("_id"));
											dataMap.put("backupItemPrivacy", jsonObject2.getBoolean("privacy"));
											dataMap.put("backupItemImage", jsonObject2.getString("microthumb"));
											dataMap.put("backupItemUrl", jsonObject2.getString("link"));
											dataMap.put("backupItemDir", jsonObject2.getString("__original_data__"));
											dataMap.put("backupItemSize", jsonObject2.getString("size"));
											
											// In edit mode, new items take the select-all state so
											// they agree with selectNumber.
											if (control == 1) {
												dataMap.put("backupItemSelect",isChecked);
											}
											dataMap.put("backupItemDataCount", 0);
											
											backUpDataList.add(dataMap);
										}
									}
								}
								
								backupAdapter.notifyDataSetChanged();
								if (pendingFullFetch) {
									pendingFullFetch = false;
									excuteMethodByFlag(isEditFlag);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			}

			@Override
			public void handleException(int errorcode) {

			}
		};

	}
	
	
	/**
	 * In normal mode, back closes the screen. In the edit states it leaves edit mode without
	 * changing any privacy flag.
	 */
	public void onActionBarBackViewClick() {
		int flag = control;
		switch (flag) {
		case 0://normal
			finish();
			break;
		case 1://edit
		case 2:
		case 3:
			goToNormalStatu(-1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * isEdit 0 marks selected items private and 1 marks them public; -1 changes nothing. The
	 * select flag is then removed from every item and the selection state is reset.
	 */
	private void goToNormalStatu(int isEdit){
		backUpActionBar.setMenuBarResource(R.drawable.sign_title_edit);
		
		if (backUpDataList != null && backUpDataList.size() > 0) {
			int size = backUpDataList.size();
			for (int i=0;i<size;i++) {
				HashMap<String, Object> map = backUpDataList.get(i);
				Object isSelect = map.get("backupItemSelect");
				if (isSelect != null) {
					if ((Boolean)isSelect && isEdit != -1) {
						if (isEdit == 0) {
							map.put("backupItemPrivacy", true);
						}else if(isEdit == 1){
							map.put("backupItemPrivacy", false);
						}
					}
					
					map.remove("backupItemSelect");
				}
				
			}
		}
		selectNumber = 0;
		isEditFlag = -1;
		isChecked = false;
		backupSelectAllBtn.setChecked(isChecked);
		backupSelectAllBtn.setVisibility(View.INVISIBLE);
		backupSelectNumber.setVisibility(View.GONE);
		backupSelectNumber.setText(selectNumber + " " + getString(R.string.photo_backup_select));
		backupAdapter.notifyDataSetChanged();
		control = 0;
		
		editBackupBtnLayout.setVisibility(View.GONE);
		addBackupBtn.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Toggles edit mode, but only when something is loaded. Entering edit mode marks every loaded
	 * item unselected. control is written after the switch, so the new mode holds even though
	 * goToNormalStatu also sets it.
	 */
	public void onActionBarMenuViewClick() {
		if (backUpDataList == null || backUpDataList.size() == 0) {
			Toast.makeText(mContext,
					mContext.getString(R.string.toast_info_add_photo_first),
					Toast.LENGTH_SHORT).show();
		}else {
			
			int flag = control;
			switch (flag) {
			case 0://normal
				backUpActionBar.setMenuBarResource(R.drawable.sign_title_cancel);
				if (backUpDataList != null && backUpDataList.size()>0) {
					int size = backUpDataList.size();
					for (int i=0;i<size;i++) {
						HashMap<String, Object> map = backUpDataList.get(i);
						map.put("backupItemSelect", false);
					}
				}
				selectNumber = 0;
				flag = 1;
				isChecked = false;
				backupSelectAllBtn.setChecked(isChecked);;
				backupSelectAllBtn.setVisibility(View.VISIBLE);
				editBackupBtnLayout.setVisibility(View.VISIBLE);
				addBackupBtn.setVisibility(View.GONE);
				backupSelectNumber.setVisibility(View.VISIBLE);
				break;
			case 1://edit
				goToNormalStatu(-1);
				flag = 0;
				break;
			default:
				break;
			}
			backupAdapter.notifyDataSetChanged();
			control = flag;
			Log.i(TAG, "flag==" + flag);
		}
	}
	@Override
	protected void onResume(){

		// EditHelp is rebuilt on each resume because onPause destroys it.
		backupHelp = new EditHelp(mContext, mController, "image",this);
		loadImage.reStartLoadImage();
		mController.setCallbacks(getDataCountCallBack);
		// Paging is reset before the count request, so the count callback computes totalPageCount
		// with no deletions. The list is cleared and the first page is requested from item 0, so
		// returning from the add screen reloads from the start.
		removedCount = 0;
		mController.getBackupMultiMediaListCount(2057,fileName);
		offset = 1;
		pendingFullFetch = false;
		backUpDataList.clear();
		mController.setCallbacks(getBackUpListCallBack);
		mController.getBackupMultiMediaList(2057, fileName, limit, (offset-1)*limit);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Both callbacks are removed so answers that arrive while paused do not reach this screen;
		// onResume registers them again.
		mController.removeCallbacks(getBackUpListCallBack);
		mController.removeCallbacks(getDataCountCallBack);
		backupHelp.onDestroyEditHelp();
		loadImage.shutdownLoadImage();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (loadImage!=null){
			// The image cache is freed only here, while onPause just shuts the loader down.
			loadImage.destoryLoadImageCache();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the picker screen for the same folder; onResume reloads the list on return.
		case R.id.addBackupBtn:
			Intent intent = new Intent();
			intent.putExtra("fileName", fileName);
			intent.setClass(mContext, BackUpPhotoFileActivity.class);
			startActivity(intent);
			break;
		case R.id.delBackupBtn://delete
			// Each edit button needs at least one selected item. The pressed button is disabled
			// until afterEdit enables it again, so an edit cannot be sent twice.
			if(selectNumber == 0){
				Toast.makeText(mContext, getString(R.string.photo_backup_select_hint), Toast.LENGTH_SHORT).show();
			}else{
				v.setFocusable(false);
				v.setClickable(false);
	  		  excuteMethod(0);
			}
			break;
		case R.id.resumeBackupBtn://download
			if(selectNumber == 0){
				Toast.makeText(mContext, getString(R.string.photo_backup_select_hint), Toast.LENGTH_SHORT).show();
			}else{
				v.setFocusable(false);
				v.setClickable(false);
	  		  excuteMethod(2);
			}
			break;
		case R.id.privacyBackupBtn://private
			if(selectNumber == 0){
				Toast.makeText(mContext, getString(R.string.photo_backup_select_hint), Toast.LENGTH_SHORT).show();
			}else{
				v.setFocusable(false);
				v.setClickable(false);
    		  excuteMethod(1);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Without select-all, the edit acts on the loaded list as it is. With select-all and pages
	 * missing, it first requests all totalCount items from item 0; for example, with 120 items and
	 * 54 loaded, it asks for 120 starting at 0.
	 */
	private void excuteMethod(int method){
		isEditFlag = method;
		if (!isChecked) {
			 excuteMethodByFlag(isEditFlag);
		}else {
			
			if (backUpDataList.size() != totalCount) {
				// load the whole list first; the list callback then runs the edit
				offset = totalPageCount;
				pendingFullFetch = true;
				mController.getBackupMultiMediaList(2057, fileName, totalCount, 0);
			}else{
				excuteMethodByFlag(isEditFlag);
			}
		}
	}

	/**
	 * Each EditHelp call gets the whole loaded list, with each map carrying its own
	 * "backupItemSelect" flag.
	 */
	private void excuteMethodByFlag(int flag){
		switch (flag) {
		case 0:
			backupHelp.postDelete(backUpDataList);
			break;
		case 1:
			backupHelp.postPrivate(backUpDataList);
			break;
		case 2:
			backupHelp.postDownLoad(backUpDataList);
			break;
		default:
			break;
		}
	}

	/**
	 * Called by EditHelp after an edit. popupPosition 1 follows a download, 2 a delete and 3 a
	 * privacy change, judged by the button each case enables again.
	 */
	@Override
	public void afterEdit(int popupPosition,int isEditFlag) {
		switch (popupPosition) {
		case 1:
			resumeBackupBtn.setFocusable(true);
			resumeBackupBtn.setClickable(true);
			goToNormalStatu(-1);
			break;
		case 2:
			delBackupBtn.setFocusable(true);
			delBackupBtn.setClickable(true);
			// A new count request makes the count callback reset totalCount and totalPageCount,
			// counting the removed items in removedCount.
			mController.getBackupMultiMediaListCount(2057, fileName);
			
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();		
			
			int size = backUpDataList.size();
			for (int i=0;i<size;i++) {
				HashMap<String, Object> itemMap = backUpDataList.get(i);
				if (itemMap != null) {
					boolean isSelect = (Boolean) itemMap.get("backupItemSelect");
					if (!isSelect) {
						tempList.add(itemMap);
					}
				}
			}
			
			// The removed items are added to removedCount so later page requests start earlier.
			// For example, deleting 5 from the first 54 makes page 2 start at 54 - 5 = 49.
			removedCount = removedCount + (size - tempList.size());
			backUpDataList.clear();
			backUpDataList.addAll(tempList);
			
			// Shows the count held now; the count callback updates it when the new count arrives.
			backupDataNumber.setText(totalCount + " " + getString(R.string.photo_backup_number));
			goToNormalStatu(-1);

			break;
		case 3:
			privacyBackupBtn.setFocusable(true);
			privacyBackupBtn.setClickable(true);
			// Passes EditHelp's flag so the selected items' privacy is updated locally without a
			// reload.
			goToNormalStatu(isEditFlag);
			
			break;
		default:
			break;
		}
	}
	

	
	/**
	 * Counts selection changes from the adapter: what 1 means selected, 0 means deselected. It
	 * keeps the select-all box in step; for example, with 3 items, selecting the third checks it
	 * and deselecting one clears it.
	 */
	private class BackUpEditHandler extends Handler {


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:
				selectNumber -- ;
				
				if(selectNumber < totalCount && isChecked){
					isChecked = false;
					backupSelectAllBtn.setChecked(isChecked);
				}
				break;
			case 1:
				selectNumber ++ ;
				
				if (selectNumber == totalCount && !isChecked) {
					isChecked = true;
					backupSelectAllBtn.setChecked(isChecked);
				}
				
				break;
			default:
				break;
			}
			
			backupSelectNumber.setText(selectNumber + " " + getString(R.string.photo_backup_select));
			
		}
		
		
		
	}

	/**
	 * Last scroll state, recorded by onScrollStateChanged and read in onScroll.
	 */
	private int mCcrollState;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		int position = firstVisibleItem+visibleItemCount;
		Log.i(TAG, "mCcrollState=" + mCcrollState + 
				" position==" + position + " totalPageCount="+totalPageCount+" currentpage="+offset);
		// Loads the next page when the last loaded item is visible, the grid is moving and pages
		// remain. offset is raised before the start is worked out; for example, offset 1 becomes
		// 2, giving start 54 - removedCount.
		if(position==backUpDataList.size()&&mCcrollState!=SCROLL_STATE_IDLE&&offset<totalPageCount) {
			backupProgressBar.setVisibility(View.VISIBLE);
			Log.d(TAG, "取数据 currentpage="+offset);
			offset++;
			mController.getBackupMultiMediaList(2057, fileName, limit, (offset-1)*limit - removedCount);
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored so onScroll can skip loading while the grid is idle.
		mCcrollState = scrollState;
		
	}

}
