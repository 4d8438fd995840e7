/*
 * Binds a list of backup entries, each a HashMap keyed by strings such as backupItemName, to list
 * rows that show a name, a directory, a formatted size, a thumbnail, a privacy marker and a select
 * toggle. getView reuses inflated rows through a CellHolder kept in the row's tag. loadImage
 * records the requested URL in the ImageView's tag, so a reused row reloads only when its URL
 * changes. Tapping the select icon flips backupItemSelect in the map held by the list passed to
 * the constructor and, when a Handler was given, posts the new state to it.
 */
package com.fenvofen.backup.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.FileUtil;

import java.util.HashMap;
import java.util.List;

public class BackupDataAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> mContentList;
	private Context mContext;
	private LayoutInflater mInflater;
	private static final String TAG = "videoadapter";
	private LoadImage loadImage;
	private SparkController mController;
	private String type;
	private MyOnClickListener myClickListener;
	private Handler myHandler;
	private int mLayoutId=R.layout.backup_data_list_item;
	
	/**
	 * Sets no Handler and no click listener, so select icons shown through this adapter get a null
	 * listener and tapping them does nothing.
	 */
	public BackupDataAdapter(Context context, List<HashMap<String, Object>> mCotentList, LoadImage loadImage, SparkController mController, String type,int layoutId) {
		super();
		this.mContentList = mCotentList;
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadImage = loadImage;
		this.mController = mController;
		this.type = type;
		this.mLayoutId = layoutId;
	}
	
	/**
	 * Keeps the default backup_data_list_item layout.
	 */
	public BackupDataAdapter(Context context, List<HashMap<String, Object>> mCotentList, LoadImage loadImage, SparkController mController, String type, Handler myHandler) {
		super();
		this.mContentList = mCotentList;
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadImage = loadImage;
		this.mController = mController;
		this.type = type;
		this.myHandler = myHandler;
		this.myClickListener = new MyOnClickListener();
	}

	public BackupDataAdapter(Context context, List<HashMap<String, Object>> mCotentList, LoadImage loadImage, SparkController mController, String type, Handler myHandler,int layoutId) {
		super();
		this.mContentList = mCotentList;
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadImage = loadImage;
		this.mController = mController;
		this.type = type;
		this.myHandler = myHandler;
		this.myClickListener = new MyOnClickListener();
		this.mLayoutId = layoutId;
	}
	

	public int getCount() {
		return mContentList.size();
	}

	public Object getItem(int arg0) {
		return mContentList.get(arg0);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> dataMap = mContentList.get(position);
		CellHolder cellHolder = null;
		// A null convertView means a fresh row: inflate it and cache its child views in a
		// CellHolder. Otherwise the holder stored in the recycled row's tag is reused, so each
		// block below must set every view's state explicitly or the row keeps a previous entry's
		// values.
		if (convertView == null) {
			cellHolder = new CellHolder();
			convertView = mInflater.inflate(mLayoutId, parent, false);
			cellHolder.backupItemName = (TextView)convertView.findViewById(R.id.backupItemName);
			cellHolder.backupItemImage = (ImageView)convertView.findViewById(R.id.backupItemImage);
			cellHolder.backupItemDir = (TextView)convertView.findViewById(R.id.backupItemDir);
			cellHolder.backupItemSize = (TextView)convertView.findViewById(R.id.backupItemSize);
			cellHolder.backupItemSelectView = (ImageView)convertView.findViewById(R.id.backupItemSelectView);
			cellHolder.backupItemPrivatetView = (ImageView)convertView.findViewById(R.id.backupItemPrivatetView);

			convertView.setTag(cellHolder);
		} else {
			cellHolder = (CellHolder) convertView.getTag();
		}

		Object itemSize = dataMap.get("backupItemSize");
		// A missing or empty size hides the field. Prefixing an empty string lets both numeric and
		// String values parse: a Long 2048 becomes "2048" and then 2048 before formatting, while a
		// non-numeric value throws NumberFormatException.
		if(itemSize == null || itemSize.equals("")){
			cellHolder.backupItemSize.setVisibility(View.GONE);
		}else{
			cellHolder.backupItemSize.setVisibility(View.VISIBLE);
			cellHolder.backupItemSize.setText(FileUtil.formetFileSize(Long.parseLong(""+itemSize)));
		}
		
		Object isPrivate = dataMap.get("backupItemPrivate");
		if(isPrivate!=null&&!isPrivate.equals("")){
			cellHolder.backupItemPrivatetView.setVisibility(View.VISIBLE);
		}else if(cellHolder.backupItemPrivatetView != null){
			cellHolder.backupItemPrivatetView.setVisibility(View.GONE);
		}
		
		// A missing key renders as the text null, because string concatenation turns a null value
		// into that word.
		cellHolder.backupItemName.setText(""+dataMap.get("backupItemName"));
		cellHolder.backupItemDir.setText(""+dataMap.get("backupItemDir"));
		
		Object isSelect = dataMap.get("backupItemSelect");
		// A null backupItemSelect hides the toggle. Any non-null value must be a Boolean, or the
		// cast throws.
		if(isSelect==null){
			cellHolder.backupItemSelectView.setVisibility(View.GONE);
		}else{
			cellHolder.backupItemSelectView.setVisibility(View.VISIBLE);
			if((Boolean)isSelect){
				cellHolder.backupItemSelectView.setImageResource(R.drawable.sign_selected);
			}else{
				cellHolder.backupItemSelectView.setImageResource(R.drawable.sign_unselected);
			}
			
			// The position tag is how the shared listener finds which map to flip.
			cellHolder.backupItemSelectView.setTag(position);
			
			cellHolder.backupItemSelectView.setOnClickListener(myClickListener);
		}
		

		Object itemPrivacy = dataMap.get("backupItemPrivacy");
		// Runs after the backupItemPrivate check and overrides it: the marker ends up visible only
		// when backupItemPrivacy is false, and hidden when it is true or absent.
		if (itemPrivacy != null) {
			if (!(Boolean)itemPrivacy) {
				cellHolder.backupItemPrivatetView.setVisibility(View.VISIBLE);
			} else {
				cellHolder.backupItemPrivatetView.setVisibility(View.GONE);
			}
		} else if(cellHolder.backupItemPrivatetView != null){
			cellHolder.backupItemPrivatetView.setVisibility(View.GONE);
		}
		
		Object itemImage = dataMap.get("backupItemImage");
		// A null or empty image blanks the picture and clears the tag, so a later entry with a
		// real URL always triggers a load. Otherwise the tag holds the URL already requested for
		// this view: if it matches, the recycled row already shows that image; if it differs, the
		// view is blanked and the new URL is loaded.
		if (itemImage == null || itemImage.equals("")) {
			cellHolder.backupItemImage.setImageResource(R.color.transparent);
			cellHolder.backupItemImage.setTag(null);
		}
		if (itemImage != null) {
			String url = (String) itemImage;
			if (!url.equals("")) {
				Object tag = cellHolder.backupItemImage.getTag();
				if (tag == null) {
					loadImage(url, cellHolder.backupItemImage);
				} else {
					if (!tag.equals(url)) {
						cellHolder.backupItemImage.setImageResource(R.color.transparent);
						loadImage(url, cellHolder.backupItemImage);
					}
				}

			}
		}

		return convertView;
	}

	private void loadImage(String url,ImageView img){
		img.setTag(url);
		
		// A URL containing http anywhere is fetched remotely. Any other path is loaded as a local
		// small thumbnail of this adapter's type, but only when a controller exists; without one,
		// the tag is set and nothing loads.
		if(url.indexOf("http")>-1){
			loadImage.loadImage(url, img);
		}else{
			if(mController != null){
				loadImage.loadImage(url, img, "localsmall", type);
			}
		}
	}
	
	private class CellHolder {
		private ImageView backupItemImage;
		private ImageView backupItemSelectView;
		private ImageView backupItemPrivatetView;
		private TextView backupItemName;
		private TextView backupItemDir;
		private TextView backupItemSize;
	}
	
	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Without a Handler the tap is ignored and the entry keeps its state.
			if(myHandler!=null){
				// The tag set in getView is an Integer; going through its String form also accepts
				// any tag whose text is a number.
				int position = Integer.parseInt(String.valueOf(v.getTag()));
				
				HashMap<String, Object> dataMap = mContentList.get(position);
				boolean isSelect = (Boolean)dataMap.get("backupItemSelect");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// what is 0 when the entry becomes unselected and 1 when it becomes selected. For
				// example, a stored true sends 0, swaps in the unselected icon and stores false.
				if(isSelect){
					msg.what = 0;
					((ImageView)v).setImageResource(R.drawable.sign_unselected);
				}else{
					msg.what = 1;
					((ImageView)v).setImageResource(R.drawable.sign_selected);
				}
				
				dataMap.put("backupItemSelect", !isSelect);
				// The changed map and the current list size travel in the Bundle. The icon was
				// already updated above, so no getView pass is needed to show the change.
				bundle.putSerializable("item", dataMap);
				bundle.putSerializable("size", mContentList.size());
				
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}
		}
	}
}
