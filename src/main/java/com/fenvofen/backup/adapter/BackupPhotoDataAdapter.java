/*
 * Binds backup photo entries, each a HashMap, to cells that hold only a thumbnail, a privacy
 * marker and a select toggle. Cells are recycled through a CellHolder kept in the view tag, and
 * the thumbnail's tag carries the URL last requested, so a reused cell skips a redundant load.
 * Taps on the toggle flip backupItemSelect in the shared map and post the result to the Handler.
 * getmContentList hands the same list back to callers.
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

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.uploadimage.LoadImage;

import java.util.HashMap;
import java.util.List;

public class BackupPhotoDataAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> mContentList;
	private Context mContext;
	private LayoutInflater mInflater;
	private static final String TAG = "videoadapter";
	private LoadImage loadImage;
	private SparkController mController;
	private String type;
	private MyOnClickListener myClickListener;
	private Handler myHandler;
	private int mLayoutId=R.layout.backup_photo_list_item;

	public BackupPhotoDataAdapter(Context context, List<HashMap<String, Object>> mCotentList, LoadImage loadImage, SparkController mController, String type, Handler myHandler) {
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

	public int getCount() {
		return mContentList.size();
	}

	public Object getItem(int arg0) {
		return mContentList.get(arg0);
	}

	/**
	 * Every cell reports id 0.
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> dataMap = mContentList.get(position);
		CellHolder cellHolder = null;
		// Fresh cells cache their three views; recycled cells reuse the holder, so each block
		// below resets the views it touches.
		if (convertView == null) {
			cellHolder = new CellHolder();
			convertView = mInflater.inflate(mLayoutId, parent, false);
			cellHolder.backupItemImage = (ImageView)convertView.findViewById(R.id.backupItemImage);
			cellHolder.backupItemSelectView = (ImageView)convertView.findViewById(R.id.backupItemSelectView);
			cellHolder.backupItemPrivatetView = (ImageView)convertView.findViewById(R.id.backupItemPrivatetView);

			convertView.setTag(cellHolder);
		} else {
			cellHolder = (CellHolder) convertView.getTag();
		}
		
		Object itemPrivacy = dataMap.get("backupItemPrivacy");
		// The marker shows only when backupItemPrivacy is false. A true or absent value hides it,
		// and the absent case also copes with a layout that has no icon.
		if (itemPrivacy != null) {
			if (!(Boolean)itemPrivacy) {
				cellHolder.backupItemPrivatetView.setVisibility(View.VISIBLE);
			} else {
				cellHolder.backupItemPrivatetView.setVisibility(View.GONE);
			}
		} else if(cellHolder.backupItemPrivatetView != null){
			cellHolder.backupItemPrivatetView.setVisibility(View.GONE);
		}

		Object isSelect = dataMap.get("backupItemSelect");
		// A null value hides the toggle; a non-null value must be a Boolean. The position tag lets
		// the click listener find the map.
		if(isSelect==null){
			cellHolder.backupItemSelectView.setVisibility(View.GONE);
		}else{
			cellHolder.backupItemSelectView.setVisibility(View.VISIBLE);
			if((Boolean)isSelect){
				cellHolder.backupItemSelectView.setImageResource(R.drawable.sign_selected);
			}else{
				cellHolder.backupItemSelectView.setImageResource(R.drawable.sign_unselected);
			}
			
			cellHolder.backupItemSelectView.setTag(position);
			
			cellHolder.backupItemSelectView.setOnClickListener(myClickListener);
		}
		
		Object itemImage = dataMap.get("backupItemImage");
		// Only a non-empty URL that differs from the tag triggers a load, so a recycled cell
		// already showing the same image keeps it.
		if (itemImage != null) {
			String url = (String) itemImage;
			if (!url.equals("")) {
				Object tag = cellHolder.backupItemImage.getTag();
				if (tag == null) {
				    loadImage(url, cellHolder.backupItemImage);
				} else {
					if (!cellHolder.backupItemImage.getTag().equals(url)) {
						loadImage(url, cellHolder.backupItemImage);
					}
				}

			}
		}
		// Runs after the load check and resets a cell with no image, clearing the tag so that the
		// next real URL always loads.
		if (itemImage == null || "".equals(itemImage)) {
			cellHolder.backupItemImage.setTag(null);
			cellHolder.backupItemImage.setImageResource(R.color.transparent);
		}

		return convertView;
	}

	private void loadImage(String url,ImageView img){
		// Blanking before the request hides the previous image while the new one loads. Local
		// paths load only when a controller exists, but the tag is set either way.
		img.setTag(url);
		img.setImageResource(R.color.transparent);
		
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
	}
	
	/**
	 * Returns the adapter's own list reference, so callers see the same maps that clicks toggle.
	 */
	public List<HashMap<String, Object>> getmContentList() {
		return mContentList;
	}

	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(myHandler!=null){
				// A direct cast, so the tag must be the Integer set in getView.
				int position = (Integer)v.getTag();
				
				HashMap<String, Object> dataMap = mContentList.get(position);
				boolean isSelect = (Boolean)dataMap.get("backupItemSelect");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// 0 means the entry is now unselected; 1 means it is now selected.
				if(isSelect){
					msg.what = 0;
					((ImageView)v).setImageResource(R.drawable.sign_unselected);
				}else{
					msg.what = 1;
					((ImageView)v).setImageResource(R.drawable.sign_selected);
				}
				
				// Stores the flipped value, then sends the map and the list size to the Handler;
				// the icon was already swapped above.
				dataMap.put("backupItemSelect", !isSelect);
				bundle.putSerializable("item", dataMap);
				bundle.putSerializable("size", mContentList.size());
				
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}
		}
	}

}
