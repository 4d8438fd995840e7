/*
 * Shows a grid of photo thumbnails for one folder or favorite album, with the source chosen by the
 * "fromType" intent extra. "Phone" fetches local items from the controller in one call, "Tv" and
 * "Backup" page through remote lists whose JSON arrives in callbacks, and an empty type means a
 * favorite album. Each page goes through covertPhotoFileData, which appends it to myImageList and
 * requests the next page of 100 until the list reaches the count from the intent. A favorite album
 * keeps a placeholder "+" entry at index 0, so its counts are size minus one and click positions
 * shift by one. Its edit mode lets the user mark photos, and Finish writes the kept ones back to
 * SharedPreferences.
 */
package com.fenvofen.sm.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.CustomButton;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class PhotoImagesActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	private final String TAG = PhotoImagesActivity.class.getSimpleName();
	/**
	 * Pages for the Phone, Tv and Backup sources build up here; the adapter holds this same list,
	 * so notifyDataSetChanged shows appended items.
	 */
	private List<HashMap<String, Object>> myImageList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Favorite album entries; index 0 is always the placeholder map carrying "favAddBtn", both
	 * when loaded in onResume and when rebuilt in deleteFinish.
	 */
	private List<HashMap<String, Object>> fondImageList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> addFavFileList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Working copy used in edit mode, without the placeholder; each entry carries an "isSelect"
	 * Boolean, and after Finish it holds the kept photos.
	 */
	private List<HashMap<String, Object>> delFavFileList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> allFavFileList = new ArrayList<HashMap<String, Object>>();

	private GridView photoImageListView;
	public RelativeLayout photoBottomLayout;
	public LinearLayout photoBottomLinear;
	private PhotoFileAdapter photoImageAdapter;
	private SparkController mController;
	private Context mContext;
	private MultiMediaCallback.GetImageListCallback getRemoteCallback = null;
	private BackupMultiMediaCallback.GetImageListCallback getBackupCallback = null;
	private SparkMobileActionBar photoActionBar = null;
	private Intent intent;
	private LoadImage loadImage;
	private SensorUtil mSensorUtil;

	MyOnClickListener myOnClickListener;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private TextView photoNumbersView;

	/**
	 * Holds STATE_NORMAL or STATE_DEL; in STATE_DEL, taps on a cell toggle its selection instead
	 * of opening the browser.
	 */
	private int isNormalState = 0;
	private int STATE_NORMAL = 0;
	private int STATE_DEL = 3;

	/**
	 * One of "Phone", "Tv", "Backup" or empty for a favorite album; replaced by the intent extra
	 * in setUpViews.
	 */
	private String fromType="Tv";
	private String filePath = "";
	private String fileName = "";

	private ImageView fromTypeImage;

	IntentFilter photoFilter;

	/**
	 * Paging: all_count is the total expected, limit is the page size and offset moves up by limit
	 * after each page. With all_count 250, requests go out at offsets 0, 100 and 200, and the
	 * chain stops once 250 items are held.
	 */
	private int all_count = 0;
	private int limit = 100;
	private int offset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_imagelist_main);
		
		getRemoteCallback = new MultiMediaCallback.GetImageListCallback() {
			@Override
			public void getImageListCallback(String result) {
				Log.i(TAG, "getRemoteCallback = " + result);
				// Results of four characters or fewer are treated as carrying no data; parse
				// failures are logged and the page is dropped.
				if (result.length() > 4) {
					try {
						JSONArray jsonAry = new JSONArray(result);
						covertPhotoFileData(jsonAry);
					} catch (Exception e) {
						Log.e(TAG, "getRemoteCallback failed", e);
					}
				}
			}

			@Override
			public void handleException(int mTag) {
			}
		};
		// Tag 3 matches the first argument that this class passes to getRemoteImageList and
		// getBackupMultiMediaList.
		getRemoteCallback.settag(3);
		
		getBackupCallback = new BackupMultiMediaCallback.GetImageListCallback() {
			@Override
			public void getImageListCallback(String result) {
				Log.i(TAG, "getBackupCallback = " + result);
				if (result.length() > 4) {
					try {
						JSONArray jsonAry = new JSONArray(result);
						Log.i(TAG, "jsonAry.length() = " + jsonAry.length());
						covertPhotoFileData(jsonAry);
					} catch (Exception e) {
						Log.e(TAG, "getBackupCallback failed", e);
					}
				}
			}

			@Override
			public void handleException(int mTag) {
			}
		};
		getBackupCallback.settag(3);
		
		// mContext must be set before setUpViews, which builds LoadImage and reads strings through
		// it.
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		setUpViews();
	}

	/**
	 * Sensor hook: onAirShow starts the air show from position 0 and reports the event as handled;
	 * onMobileShow declines it.
	 */
	private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener() {

		@Override
		public boolean onMobileShow() {
			return false;
		}

		@Override
		public boolean onAirShow() {
			airShow();
			return true;
		}
	};

	/**
	 * Reads the intent extras and builds the bottom button bar; "fileListCount" must hold a
	 * numeric string, or parseInt throws.
	 */
	private void setUpViews() {
		loadImage = new LoadImage(mContext);
		loadImage.setFutureMaxSize(10);
		
		photoBottomLayout = (RelativeLayout) findViewById(R.id.photoBottomLayout);
		photoBottomLinear = (LinearLayout) findViewById(R.id.photoBottomLinear);
		photoImageListView = (GridView) findViewById(R.id.photoImageListView);

		intent = getIntent();
		fileName = intent.getStringExtra("fileName");
		all_count = Integer.parseInt(intent.getStringExtra("fileListCount"));

		fromTypeImage = (ImageView) findViewById(R.id.fromTypeImage);
		photoNumbersView = (TextView) findViewById(R.id.photoNumbersView);
		photoNumbersView.setText(all_count + "");
		fromType = intent.getStringExtra("fromType");
		filePath = intent.getStringExtra("filePath");

		ViewGroup.LayoutParams lparams = photoImageListView.getLayoutParams();
		LinearLayout.LayoutParams numberParams = (LinearLayout.LayoutParams) lparams;
		// Margins in LayoutParams are in pixels; the 100 keeps the last grid row clear of the
		// bottom button bar, and the cast needs the grid's parent to be a LinearLayout.
		numberParams.bottomMargin = 100;
		
		myOnClickListener = new MyOnClickListener();

		// A favorite album gets both AIR SHOW and EDIT; every other source gets only AIR SHOW.
		if (fromType.equals("")) {
			fromTypeImage.setImageResource(R.drawable.sign_music_tab_playlist);
			setFavEditBtn();
		} else {
			photoBottomLinear.removeAllViews();
			photoBottomLayout.setVisibility(View.VISIBLE);
			addBtn("AIR SHOW");
		}
		

		photoActionBar = (SparkMobileActionBar) findViewById(R.id.photoActionBar);
		String actionTitle = fileName;
		// The stored default folder name is swapped for its display string in the title.
		if (actionTitle.equals(mContext.getString(R.string.defalut_file_name_value))) {
			actionTitle = mContext.getString(R.string.defalut_file_name);
		}
		photoActionBar.setViewResource(actionTitle, 0);
		// The sensor is only created here; it is registered in onResume and unregistered in
		// onPause.
		mSensorUtil = new SensorUtil(getApplicationContext(), mSparkSensorListener);
	}

	/**
	 * Fetches up to all_count local items from offset 0 in one call. The list is cleared first, so
	 * calling this again on a later resume replaces the list instead of duplicating it. Errors are
	 * ignored, which leaves the grid empty.
	 */
	private void getLoaclData(){
		JSONArray jsonAry = mController.getLocalImageListForLocal(filePath, all_count, 0);
		myImageList.clear();
		try {
			covertPhotoFileData(jsonAry);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called once per page: it appends the items, creates the adapter on the first page and only
	 * notifies it after that. It then moves the offset forward and asks for the next Tv or Backup
	 * page, so each callback starts the next request until the size reaches all_count. For Phone
	 * neither branch matches, so no further request is made.
	 */
	private void covertPhotoFileData(JSONArray jsonAry) throws Exception {
		myImageList.addAll(PhotoGetListClass.getDataList(jsonAry));
		if (photoImageAdapter == null) {
			photoImageAdapter = new PhotoFileAdapter(mContext, myImageList);
			photoImageListView.setAdapter(photoImageAdapter);
		} else {
			photoImageAdapter.notifyDataSetChanged();
		}
		
		// The offset moves forward by limit whatever number of items the page actually held.
		offset = offset + limit;
		Log.i(TAG, "myImageList.size() = " + myImageList.size());
		Log.i(TAG, "all_count = " + all_count);
		if(myImageList.size() < all_count){
			/*when back from other page, call api directly, should be careful with this case*/
			if (fromType.equals("Tv")) {
				mController.getRemoteImageList(3, filePath, limit, offset);
			} else if(fromType.equals("Backup")){
				mController.getBackupMultiMediaList(3, 2043, filePath, limit, offset);
			}
		}
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	public void addBtn(String text) {
		CustomButton newButton = new CustomButton(mContext);
		newButton.setTextColor(Color.LTGRAY);
		
		// -1 is MATCH_PARENT in both directions; weight 1 shares the bar equally among the buttons
		// added, so two buttons each take half.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
		lp.weight = 1f;
		lp.setMargins(10, 10, 10, 10);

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
			newButton.setAirShow(true);
			newButton.setBackgroundResource(R.drawable.green_btn_selector);
			newButton.setOnClickListener(new MyAirShowOnClickListener());
		} else if (text.equals("Cancel")){
			newButton.setText(R.string.cancel);
			newButton.setBackgroundResource(R.drawable.green_btn_selector);
			newButton.setOnClickListener(new MyCancelOnClickListener());
		}
		photoBottomLayout.setVisibility(View.VISIBLE);
		photoBottomLinear.addView(newButton, lp);
	}

	@Override
	protected void onDestroy() {
		// Stops the loader and drops its cache before the activity goes, and detaches both
		// callbacks so the controller no longer calls into this instance.
		if(loadImage != null) {
			loadImage.shutdownLoadImage();
			loadImage.destoryLoadImageCache();
		}
		if(mController != null){
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Detaching here means pages that arrive while paused are not applied; onResume
		// re-attaches and asks again from the current offset if the list is incomplete.
		if(mController != null){
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		loadImage.shutdownLoadImage();
		super.onPause();
		mSensorUtil.unregisterSensorService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorUtil.registerSensorService();
		loadImage.reStartLoadImage();
		if(mController != null){
			mController.setCallbacks(getRemoteCallback);
			mController.setCallbacks(getBackupCallback);
		}
		// A favorite album is reloaded on every resume, so returning from the add screen shows the
		// current contents; the count leaves out the placeholder.
		if (fromType.equals("")) {
			fondImageList = PhotoGetListClass.setFondData(fileName, mContext);
			all_count = fondImageList.size() - 1;
			photoNumbersView.setText(all_count + "");
			photoImageAdapter = new PhotoFileAdapter(mContext, fondImageList);
			photoImageListView.setAdapter(photoImageAdapter);
		} else {
			// Requests only while the list is short of all_count, so returning from the browser
			// does not fetch a full list again.
			if(myImageList.size() < all_count){
				/*when back from other page, call api directly, should be careful with this case*/
				if (fromType.equals("Phone")) {		
					getLoaclData();
					fromTypeImage.setImageResource(R.drawable.sgin_tab_phone);
				} else if (fromType.equals("Tv")) {
					fromTypeImage.setImageResource(R.drawable.sgin_tab_tv);
					mController.getRemoteImageList(3, filePath, limit, offset);
				} else if (fromType.equals("Backup")) {
					fromTypeImage.setImageResource(R.drawable.sgin_tab_backup);
					mController.getBackupMultiMediaList(3, 2043, filePath, limit, offset);
				}
			}
		}
	}

	/**
	 * Resets the bottom bar to the normal favorite-album buttons; used on start, on Cancel and
	 * after a delete.
	 */
	private void setFavEditBtn() {
		photoBottomLinear.removeAllViews();
		photoBottomLayout.setVisibility(View.VISIBLE);
		
		addBtn("AIR SHOW");
		addBtn("EDIT");
	}

	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (isNormalState == STATE_NORMAL) {
				// The ViewHolder is the tag of the grid cell root, two parents above the tapped
				// image view, so this depends on the cell layout's nesting.
				View parentView = (View) v.getParent().getParent();
				PhotoFileAdapter.ViewHolder vh = (PhotoFileAdapter.ViewHolder) parentView.getTag();
				int position = vh.position;
				Intent intent = new Intent();
				intent.putExtra("fileName", fileName);
				intent.putExtra("filePath", filePath);
				intent.putExtra("fromType", fromType);
				intent.putExtra("fileListCount", all_count);

				// Favorite albums subtract the placeholder so the position indexes real photos:
				// tapping grid cell 3 sends position 2.
				if (fromType.equals("")) {
					position = position - 1;
				}
				intent.putExtra("position", position);
				intent.setClass(mContext, BrowserActivity.class);
				startActivity(intent);
			} 
		}
	}

	private void airShow() {
		Intent intent = new Intent();
		intent.putExtra("fileName", fileName);
		intent.putExtra("filePath", filePath);
		intent.putExtra("fromType", fromType);
		intent.putExtra("fileListCount", all_count);
		intent.putExtra("position", 0);
		intent.setClass(mContext, BrowserAirShowActivity.class);
		startActivity(intent);
	}

	public class MyAirShowOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (fromType.equals("")) {// if myfavorite AIRSHOW
				// A size of 1 means only the placeholder is present, so the air show needs at
				// least one real photo.
				if (fondImageList.size() > 1) {// must != 0
					airShow();
				}
			} else {
				airShow();
			}
		}
	}

	public class MyEditOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Enters delete mode with a copy that leaves out the placeholder; getView then shows a
			// selection button on each cell and reads each item's "isSelect" Boolean.
			isNormalState = STATE_DEL;
			delFavFileList.clear();
			delFavFileList.addAll(fondImageList);
			delFavFileList.remove(0);

			photoImageAdapter = new PhotoFileAdapter(mContext, delFavFileList);
			photoImageListView.setAdapter(photoImageAdapter);

			photoBottomLinear.removeAllViews();
			photoBottomLayout.setVisibility(View.VISIBLE);
			
			addBtn("Finish");
			addBtn("Cancel");
		}
	}

	public class MyCancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Leaves delete mode without saving and shows the full album, placeholder included,
			// again.
			isNormalState = STATE_NORMAL;
			setFavEditBtn();
			photoImageAdapter = new PhotoFileAdapter(mContext, fondImageList);
			photoImageListView.setAdapter(photoImageAdapter);
		}
	}

	/**
	 * Rewrites one album in two preference files: "photo" keeps a summary string under the album
	 * name, and "PhotoBeFond_" plus the name keeps the item fields as strings with ",.," after
	 * each entry. With an empty list the summary gets "fileImage" "no" and a count of 0, and the
	 * item file is emptied.
	 */
	void delectFavData(List<HashMap<String, Object>> addList, final String name, boolean isAdd) {
		SharedPreferences preferencesFile = mContext.getSharedPreferences("photo", Context.MODE_PRIVATE);
		editor = preferencesFile.edit();

		String fileName = "PhotoBeFond_" + name;
		SharedPreferences spNew = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorNew = spNew.edit();
		String photoInfo = "";
		
		if (addList.size() == 0) {// select all del
			HashMap<String, Object> photoMap = new HashMap<String, Object>();
			photoMap.put("fileImage", "no");
			photoInfo = StringsUtil.getPhotoFileFavInfo(photoMap, name, 0);
			editor.putString(name, photoInfo);
			editor.apply();
			
			editorNew.clear();
			// commit writes synchronously, so the item file is already empty when deleteFinish
			// rebuilds the grid.
			editorNew.commit();
			deleteFinish();
		} else {
			String loadThumbs = "";
			String loadNames = "";
			String loadUrls = "";
			String size = "";
			String localThumbs = "";
			String localNames = "";
			String localUrls = "";
			// Only unselected items are written; when called from Finish, the selected ones were
			// already removed, so every item left passes.
			for (int f = 0; f < addList.size(); f++) {// only del none all
				HashMap<String, Object> nowMap = addList.get(f);
				boolean isSelect = (Boolean) nowMap.get("isSelect");
				if (!isSelect) {
					
					String bigSrc = (String)nowMap.get("bigSrc");
					// A bigSrc without "http:" goes into the local fields and any other into the
					// load fields; size gets one entry per item in list order across both groups.
					if (bigSrc.indexOf("http:") == -1) {
						localThumbs = localThumbs + nowMap.get("fileImage") + ",.,";
						localNames = localNames + nowMap.get("displayName") + ",.,";
						localUrls = localUrls + nowMap.get("bigSrc") + ",.,";
					} else {
						loadThumbs = loadThumbs + nowMap.get("fileImage") + ",.,";
						loadNames = loadNames + nowMap.get("displayName") + ",.,";
						loadUrls = loadUrls + nowMap.get("bigSrc") + ",.,";
					}

					size = size + nowMap.get("size") + ",.,";
				}
			}

			editorNew.putString("loadThumbs", loadThumbs);
			editorNew.putString("loadNames", loadNames);
			editorNew.putString("loadUrls", loadUrls);
			editorNew.putString("size", size);
			editorNew.putString("localThumbs", localThumbs);
			editorNew.putString("localNames", localNames);
			editorNew.putString("localUrls", localUrls);
			editorNew.apply();

			editor = preferencesFile.edit();
			// This branch runs only when the list is non-empty, and Finish passes delFavFileList
			// itself, so index 0 exists; its first item supplies the summary and its size is the
			// photo count.
			HashMap<String, Object> photoMap = delFavFileList.get(0);
			photoInfo = StringsUtil.getPhotoFileFavInfo(photoMap, name, delFavFileList.size());
			editor.putString(name, photoInfo);
			editor.apply();

			deleteFinish();
		}
	}

	/**
	 * Rebuilds the album as the placeholder followed by the kept photos: with 5 kept the list
	 * holds 6 entries and the counter shows 5.
	 */
	private void deleteFinish() {
		isNormalState = STATE_NORMAL;
		setFavEditBtn();

		fondImageList.clear();
		HashMap<String, Object> plusBtnMap = new HashMap<String, Object>();
		plusBtnMap.put("favAddBtn", true);
		fondImageList.add(plusBtnMap);
		fondImageList.addAll(delFavFileList);

		photoImageAdapter = new PhotoFileAdapter(mContext, fondImageList);
		photoImageListView.setAdapter(photoImageAdapter);

		all_count = fondImageList.size() - 1;
		photoNumbersView.setText(all_count + "");
	}

	public class MyFinishOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isNormalState == STATE_DEL) {
				// Walking backward keeps each removal from shifting indices not yet visited;
				// removing index 2 of 4 leaves indices 0 and 1 where they were.
				for (int i = delFavFileList.size() - 1; i > -1; i--) {
					boolean nowIsSelect = (Boolean) delFavFileList.get(i).get("isSelect");
					if (nowIsSelect) {
						delFavFileList.remove(i);
					}
				}
				delectFavData(delFavFileList, fileName, false);
			} 
		}
	}

	/**
	 * Renders each entry either as the "+" cell, for the placeholder map, or as a thumbnail cell;
	 * in delete mode it adds a selection toggle. getItemId returns 0 for every row.
	 */
	public class PhotoFileAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mContentList;

		public PhotoFileAdapter(Context context, List<HashMap<String, Object>> mContentList) {
			this.mContentList = mContentList;
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final HashMap<String, Object> dataMap = mContentList.get(position);
			
			ViewHolder cellHolder;
			if (convertView == null) {
				cellHolder = new ViewHolder();			
				convertView = mInflater.inflate(R.layout.photo_newgrid_children_infolder, parent, false);
				cellHolder.rootView = (RelativeLayout) convertView;
				cellHolder.imgView = (ImageView) convertView.findViewById(R.id.photoChildImg);
				cellHolder.imgViewPlus = (ImageView) convertView.findViewById(R.id.photoChildImgPlus);
				cellHolder.imgBtn = (ImageButton) convertView.findViewById(R.id.photoChildState);
				convertView.setTag(cellHolder);
			} else {
				cellHolder = (ViewHolder) convertView.getTag();
			}
			
			// Set on every bind because a recycled cell can show a different position, and
			// MyOnClickListener reads this value.
			cellHolder.position = position;
			
			if (dataMap.get("favAddBtn") != null) {
				cellHolder.imgViewPlus.setVisibility(View.VISIBLE);
				cellHolder.imgView.setVisibility(View.GONE);
				cellHolder.imgBtn.setVisibility(View.GONE);
				// The "+" tap passes the album name and its photo count, drops the placeholder and
				// appends the remaining entries to the add screen's static addFavList; onResume
				// reloads fondImageList on return.
				cellHolder.imgViewPlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("newFavName", fileName);
						intent.putExtra("favCount", (fondImageList.size() - 1) + "");
						fondImageList.remove(0);
						PhotoFolderNewAddFavActivity.addFavList.addAll(fondImageList);
						intent.setClass(mContext, PhotoFolderNewAddFavActivity.class);
						startActivity(intent);
					}
				});
			} else {
				cellHolder.imgViewPlus.setVisibility(View.GONE);
				cellHolder.imgView.setVisibility(View.VISIBLE);
				cellHolder.imgView.setOnClickListener(myOnClickListener);
				
				String url = (String) dataMap.get("fileImage");
				// The image view's tag holds the URL last requested for it, so a recycled cell
				// that already shows the same URL is not loaded again.
				Object tag = cellHolder.imgView.getTag();
				// reload only when the view shows a different image
				if (tag == null || !tag.equals(url)) {
					loadImage(url, cellHolder.imgView);
				}
				
				// Hidden first so a recycled cell from delete mode does not keep its button in
				// normal mode.
				cellHolder.imgBtn.setVisibility(View.GONE);
				if (isNormalState == STATE_DEL) {
					cellHolder.imgBtn.setVisibility(View.VISIBLE);

					boolean isSelect = (Boolean) dataMap.get("isSelect");
					if (isSelect) {
						cellHolder.imgBtn.setImageResource(R.drawable.photo_reduction_on);
					} else {
						cellHolder.imgBtn.setImageResource(R.drawable.photo_reduction_off);
					}

					final ViewHolder holder = cellHolder;
					// The toggle writes "isSelect" into the item's own map, which is shared with
					// delFavFileList, so Finish sees the choice; it also replaces
					// myOnClickListener on the image.
					View.OnClickListener delOnClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean nowIsSelect = (Boolean) dataMap.get("isSelect");
							if (nowIsSelect) {
								holder.imgBtn.setImageResource(R.drawable.photo_reduction_off);
								dataMap.put("isSelect", false);
							} else {
								holder.imgBtn.setImageResource(R.drawable.photo_reduction_on);
								dataMap.put("isSelect", true);
							}
						}
					};
					cellHolder.imgView.setOnClickListener(delOnClickListener);
					cellHolder.imgBtn.setOnClickListener(delOnClickListener);

				} 
			}
			return convertView;
		}
		
		/**
		 * Clears the view to transparent first so a recycled cell does not show the old picture
		 * while the new one loads. A URL containing "http" anywhere uses the web loader, and any
		 * other uses the local variant with "local" and "photo".
		 */
		private void loadImage(String url, ImageView imageView) {
			imageView.setImageResource(R.color.transparent);
			imageView.setTag(url);
			if (url.indexOf("http") > -1) {
				loadImage.loadImage(url, imageView);
			} else {
				loadImage.loadImage(url, imageView, "local", "photo");
			}
		}

		/**
		 * Cached child views of one grid cell, stored as the cell root's tag.
		 */
		public final class ViewHolder {
			public RelativeLayout rootView;
			public TextView fileName;
			public ImageView imgView;
			public ImageView imgViewPlus;
			public ImageButton imgBtn;
			public boolean type;
			public int position;
		}
	}


	@Override
	public void onActionBarMenuViewClick() {
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		if (loadImage != null) {
			// TRIM_MEMORY_MODERATE and the higher levels clear the whole image cache, levels from
			// TRIM_MEMORY_BACKGROUND up to it clear half, and lower levels leave it alone.
			if (level >= TRIM_MEMORY_MODERATE) {// clean all
				loadImage.cleanAllMemory();
			} else if (level >= TRIM_MEMORY_BACKGROUND) {// clean half
				loadImage.cleanHalfMemory();
			}
		}
	}
}
