/*
 * Shows the images of one folder in a grid so the user can mark which ones join a favourite list,
 * keeping the marks in the static addFavList of PhotoFolderNewAddFavActivity. The fromType extra
 * picks the source: Phone images are read synchronously in one call, while Tv and Backup images
 * are requested in pages of up to 50 and arrive through callbacks. Every page passes through
 * covertPhotoFileData, which appends to myImageList, the list the grid adapter renders. Callbacks
 * are registered in onResume and dropped in onPause, and Finish returns result code 1 only when a
 * loaded image is selected.
 */
package com.fenvofen.sm.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class PhotoImagesAddFavActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener{
	private final String TAG = "PhotoFolderNewActivity";
	private Context mContext;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private SparkMobileActionBar photoActionBar;
	IntentFilter photoFilter;
	private SparkController mController;
	/**
	 * Backing list for the grid; the adapter holds this same object, so appended pages appear once
	 * the adapter is notified.
	 */
	private List<HashMap<String, Object>> myImageList = new ArrayList<HashMap<String, Object>>();
	private GridView photoImageListView;
	private PhotoFileAdapter photoImageAdapter;
	private LoadImage loadImage;
	private MultiMediaCallback.GetImageListCallback getRemoteCallback = null;
	private BackupMultiMediaCallback.GetImageListCallback getBackupCallback = null;

	public RelativeLayout photoBottomLayout;
	public LinearLayout photoBottomLinear;
	private Set<String> photoFavPaths = null;
	private String fromType = "Tv";
	private String filePath = "";
	private Intent intent;
	private String fileName ="";
	/**
	 * Total number of images in the folder, from the fileListCount extra; paging stops once limit
	 * reaches it.
	 */
	private int all_count = 0;
	/**
	 * Count of images requested so far, which is also the offset of the next page; it grows by 50
	 * per page and can pass all_count after the last one.
	 */
	private int limit = 0;
	private String newFavText = "";
	private int favCount;
	private int resultCount = 0;
	private TextView photoNumbersView;
	private ImageView fromTypeImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_imagelist_fav_main);
		setUpViews();
	}

	private void setUpViews() {
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		loadImage.setFutureMaxSize(10);
		photoBottomLayout = (RelativeLayout) this.findViewById(R.id.photoBottomLayoutFav);
		photoBottomLinear = (LinearLayout) this.findViewById(R.id.photoBottomLinearFav);
		photoImageListView = (GridView) this.findViewById(R.id.photoImageListViewFav);
		intent =getIntent();
		fileName =intent.getStringExtra("fileName");
		// fileListCount must hold a decimal integer string, or Integer.parseInt throws and
		// onCreate fails; favCount below has the same requirement.
		all_count =Integer.parseInt(intent.getStringExtra("fileListCount"));
		fromTypeImage = (ImageView) this.findViewById(R.id.fromTypeImage);
		photoNumbersView = (TextView) this.findViewById(R.id.photoNumbersView);
		photoNumbersView.setText(all_count+ "");
		fromTypeImage.setImageResource(R.drawable.sign_music_tab_playlist);
		// first page holds at most 50 images
		if(all_count >50)
			limit = 50;
		else
			limit = all_count;
		fromType= intent.getStringExtra("fromType");
		filePath= intent.getStringExtra("filePath");   
		newFavText = intent.getStringExtra("newFavName");    
		favCount = Integer.parseInt(intent.getStringExtra("favCount"));
		// Result code 0 (RESULT_CANCELED) stays unless the Finish button replaces it with 1.
		setResult(resultCount);
		// The grid's existing params object is changed in place; because this runs in onCreate
		// before the first layout pass, the 100 pixel bottom margin takes effect without
		// setLayoutParams.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoImageListView.getLayoutParams();
		layoutParams.bottomMargin = 100;	
		// getData relies on limit, fromType and filePath being set above, since the first request
		// uses them.
		getData();		  		
		// Clearing first leaves the bar holding exactly the Finish and Cancel buttons added next.
		photoBottomLinear.removeAllViews();
		photoBottomLayout.setVisibility(View.VISIBLE);          
		addBtn("Finish");
		addBtn("Cancel");
		photoActionBar = (SparkMobileActionBar) this.findViewById(R.id.photoActionBar);
		photoActionBar.setViewResource(this.getString(R.string.photo_add_fav),0);
		
	}

	private void getData(){
		if (mController != null) {
			preferences = mContext.getSharedPreferences("photo",0);
			editor = preferences.edit();
			photoFavPaths = preferences.getStringSet("photoFavPaths", new HashSet<String>());
			
			// fromType must not be null; a value other than Phone, Tv or Backup loads nothing,
			// though the scroll listener is still attached.
			if (fromType.equals("Phone")) {
				getLoaclData();
				fromTypeImage.setImageResource(R.drawable.sgin_tab_phone);
			} else if (fromType.equals("Tv")) {
				fromTypeImage.setImageResource(R.drawable.sgin_tab_tv);
				getRemoteCallback = new MultiMediaCallback.GetImageListCallback() {		
					@Override
					public void handleException(int retCode) {
					}
					
					@Override
					public void getImageListCallback(String data) {					
						// Replies of four characters or fewer are skipped, and parse errors are
						// swallowed, so a bad page simply adds no items.
						if (data.length() > 4) {
							try {
								JSONArray jsonAry = new JSONArray(data);
								covertPhotoFileData(jsonAry);
							} catch (Exception e) {				
							}
						}
					}
				};
				// The tag is the same 5 passed as the first argument of the request below.
				getRemoteCallback.settag(5);
				// First page: limit images starting at offset 0.
				mController.getRemoteImageList(5, filePath, limit, 0);					
			}else if (fromType.equals("Backup")) {
				fromTypeImage.setImageResource(R.drawable.sgin_tab_backup);
				getBackupCallback = new BackupMultiMediaCallback.GetImageListCallback() {		
					@Override
					public void handleException(int retCode) {
					}
					
					@Override
					public void getImageListCallback(String data) {					
						if (data.length() > 4) {
							try {
								JSONArray jsonAry = new JSONArray(data);
								covertPhotoFileData(jsonAry);
							} catch (Exception e) {				
							}
						}
					}
				};
				getBackupCallback.settag(5);					
				mController.getBackupMultiMediaList(5, 2043, filePath, limit,0);	
			}
			// load the next page of 50 when scrolled to the end
			photoImageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				 @Override
				    public void onScrollStateChanged(AbsListView view, int scrollState) {
				        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				            // Fires only when scrolling has stopped with the last grid item
				            // visible; Phone data is never paged here because it was loaded in
				            // full.
				            if (view.getLastVisiblePosition() == (view.getCount() -1)) {
				            	if(fromType.equals("Tv")){	
				            		// limit is raised as soon as the request is sent rather than
				            		// when the reply arrives, so a second stop at the end does not
				            		// repeat an offset. With all_count 120: the first request
				            		// covers 50, then 50 from offset 50 (limit 100), then 50 from
				            		// offset 100 (limit 150), after which 150 < 120 fails and
				            		// nothing more is sent.
				            		if(limit < all_count){
				        				mController.getRemoteImageList(5, filePath, 50, limit);
				        				limit+=50;
				        			}
				            	}else if(fromType.equals("Backup")){
				            		if(limit < all_count){
				        				mController.getBackupMultiMediaList(5, 2043, filePath, 50, limit);
				        				limit+=50;
				        			}
				            	}
				            	
				            }
				        }
				    }
				    
				    @Override
				    public void onScroll(AbsListView view, int firstVisibleItem,
				            int visibleItemCount, int totalItemCount) {
				    }
			});
		}
	}

	private void getLoaclData() {
		// One synchronous call asks for all all_count entries from offset 0, so this source needs
		// no callback.
		JSONArray jsonAry = mController.getLocalImageListForLocal(filePath,all_count,0);
		try {
			covertPhotoFileData(jsonAry);
		} catch (Exception e) {
			Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void covertPhotoFileData(JSONArray jsonAry) throws Exception {
		// Appends rather than replaces, so each remote page adds to the pages already shown.
		myImageList.addAll(PhotoGetListClass.getDataList(jsonAry));
		// The adapter is created on the first page only; later pages just notify it, since it
		// shares myImageList.
		if (photoImageAdapter == null) {
			photoImageAdapter = new PhotoFileAdapter(mContext, myImageList);
			photoImageListView.setAdapter(photoImageAdapter);
		} else {
			photoImageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
	}

	public class MyFinishOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Counts selections only among loaded items of this folder; with none selected the
			// click does nothing and the activity stays open.
			int onSelect = 0;
			for(int i=0;i<myImageList.size();i++){
				HashMap<String, Object> item=myImageList.get(i);
				Boolean isSelect = (Boolean) item.get("isSelect");
				if(isSelect){
					onSelect ++;			          
				}
			}
			if(onSelect > 0){
				Intent mIntent = new Intent(); 
				// The intent carries no data; the chosen images are already in addFavList.
				setResult(1, mIntent);
				finish();
			}				
		}
	}
	
	public class MyCancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Result stays 0, but toggles made in the grid have already changed addFavList.
			finish();
		}
	}

	public void addBtn(String text) {
		Button newButton = new Button(mContext);
		newButton.setTextColor(Color.LTGRAY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 on each button splits the bar's width equally between Finish and Cancel.
		lp.weight =1;
		lp.setMargins(10, 10, 10, 10);
		// Any other text yields a button with no label or listener.
		if (text.equals("Finish")) {
			newButton.setText(R.string.btn_finish);
			newButton.setBackgroundResource(R.drawable.green_btn_selector);
			newButton.setOnClickListener(new MyFinishOnClickListener());
		}else if (text.equals("Cancel")) {
			newButton.setText(R.string.cancel);
			newButton.setBackgroundResource(R.drawable.green_btn_selector);
			newButton.setOnClickListener(new MyCancelOnClickListener());
		}
		photoBottomLayout.setVisibility(View.VISIBLE);
		photoBottomLinear.addView(newButton,lp);
	}

	@Override
	protected void onDestroy() {
		if (loadImage != null) {
			loadImage.shutdownLoadImage();
			loadImage.destoryLoadImageCache();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mController != null){
			// While paused no reply can update the grid; onResume registers both callbacks again.
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		loadImage.shutdownLoadImage();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mController != null){
			mController.setCallbacks(getRemoteCallback);
			mController.setCallbacks(getBackupCallback);
		}		
		loadImage.reStartLoadImage();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (loadImage != null) {
			// Levels of TRIM_MEMORY_MODERATE and above, such as TRIM_MEMORY_COMPLETE, free the
			// whole image cache, BACKGROUND up to MODERATE frees half, and lower levels such as
			// the RUNNING ones free nothing.
			if (level >= TRIM_MEMORY_MODERATE) {
				loadImage.cleanAllMemory();
			} else if (level >= TRIM_MEMORY_BACKGROUND) {
				loadImage.cleanHalfMemory();
			}
		}
	}

	/**
	 * Renders each map in the given list as a cell with a thumbnail and a favourite toggle,
	 * reading the image url from its fileImage key.
	 */
	public class PhotoFileAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> mContentList;
		private Context mContext;

		private LayoutInflater mInflater;

		public PhotoFileAdapter(Context context,List<HashMap<String, Object>> mContentList) {
			this.mContentList = mContentList;
			this.mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mContentList.size();
		}

		public Object getItem(int arg0) {
			return mContentList.get(arg0);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> dataMap = mContentList.get(position);
			ViewHolder cellHolder = null;
			if (convertView == null) {
				cellHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.photo_newgrid_children_infolder, parent, false);				
				cellHolder.rootView = (RelativeLayout)convertView;
				cellHolder.imgView = (ImageView) convertView.findViewById(R.id.photoChildImg);
				cellHolder.imgBtn  = (ImageButton) convertView.findViewById(R.id.photoChildState);
				convertView.setTag(cellHolder);
			} else {
				cellHolder = (ViewHolder) convertView.getTag();
			}
			
			final String url = (String) dataMap.get("fileImage");
			
			// The image view's tag holds the url last loaded into it, so a recycled cell showing
			// the same url is not reloaded.
			Object tag = cellHolder.imgView.getTag();
			if (tag == null || !tag.equals(url)) {
				loadImage(url,cellHolder.imgView);
			}
			
			final ViewHolder holder = cellHolder;
			cellHolder.imgBtn.setVisibility(View.VISIBLE);
			// items already in the favourite list are shown as selected
			boolean isSelect=false;
			for(int i=0;i<PhotoFolderNewAddFavActivity.addFavList.size();i++){
				HashMap<String, Object> fav = PhotoFolderNewAddFavActivity.addFavList.get(i);
				String favurl = (String) fav.get("fileImage");
				if(favurl != null ){
					if(favurl.equals(url)){
						isSelect = true;
						// A match forces the item's flag to true; no match leaves dataMap
						// untouched and shows the unselected icon.
						dataMap.remove("isSelect");
						dataMap.put("isSelect", true);
						break;
					}						
				}
			}																							
			if (isSelect) {
				cellHolder.imgBtn.setImageResource(R.drawable.sign_music_fav_hl);
			} else {
				cellHolder.imgBtn.setImageResource(R.drawable.sign_music_fav_def);
			}
				// One listener serves both the image and the button, toggling the item's isSelect
				// flag and keeping addFavList in step.
				View.OnClickListener favOnClick =new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Boolean isSelect =(Boolean) dataMap.get("isSelect");							
						if (isSelect) {
							holder.imgBtn.setImageResource(R.drawable.sign_music_fav_def);
							dataMap.remove("isSelect");
							dataMap.put("isSelect", false);
							for(int i=0;i<PhotoFolderNewAddFavActivity.addFavList.size();i++){
								HashMap<String, Object> fav = PhotoFolderNewAddFavActivity.addFavList.get(i);
								String favurl = (String) fav.get("fileImage");
								if(favurl.equals(url)){
									// Removes only the first entry whose fileImage equals this
									// url, then stops.
									PhotoFolderNewAddFavActivity.addFavList.remove(i);
									break;
								}										
							}
						} else {
							holder.imgBtn.setImageResource(R.drawable.sign_music_fav_hl);
							dataMap.remove("isSelect");
							dataMap.put("isSelect", true);
							// The map itself is added, so myImageList and addFavList share the
							// same HashMap object.
							PhotoFolderNewAddFavActivity.addFavList.add(dataMap);
						}							
					}
				};
				cellHolder.imgBtn.setOnClickListener(favOnClick);
				cellHolder.imgView.setOnClickListener(favOnClick);
			return convertView;
		}
		
		private void loadImage(String url, ImageView imageView) {
			// Blanks the cell first so a recycled view does not show its previous image while the
			// new one loads.
			imageView.setImageResource(R.color.transparent); 
			imageView.setTag(url);
			// Any url containing http anywhere, not only at its start, goes to the network loader;
			// all others load as local photos.
			if(url.indexOf("http")>-1){
				loadImage.loadImage(url, imageView);
			}else{
				loadImage.loadImage(url, imageView, "local", "photo");
			}
		}

		public final class ViewHolder {
			public RelativeLayout rootView;
			public TextView fileName;
			public ImageView imgView,imgViewPlus;
			public ImageButton imgBtn;
			public int position;
			public boolean type;
		}
	}
}
