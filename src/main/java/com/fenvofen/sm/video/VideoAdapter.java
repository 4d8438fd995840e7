/*
 * Binds a list of per-video maps to rows of video_listview_item and reports row taps to a Handler
 * supplied from outside. getView reuses rows through a CellHolder kept in each row's tag. It fills
 * the name, time, play icon, favourite icon and thumbnail from map keys, and tags both icons with
 * the row position. The shared click listeners read that position back, and the favourite listener
 * also flips "videoSelected" in the shared map before posting. Until setmPlayOrFavHandler is
 * called, or after removemPlayOrFavHandler, taps post nothing.
 */
package com.fenvofen.sm.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class VideoAdapter extends BaseAdapter {
	private static final String TAG = "videoadapter";

	private LayoutInflater mInflater;
	
	/**
	 * The caller's list, shared: rows are read by position, and favourite taps write
	 * "videoSelected" back into these same maps.
	 */
	private List<HashMap<String, Object>> mContentList;
	
	private Context mContext;
	
	/**
	 * Receives what 0 for play, 1 for unfavourite and 2 for favourite; while null, clicks are
	 * ignored.
	 */
	private Handler mPlayOrFavHandler;
	
	private int [] animLocation = null;
	
	private LoadImage loadImage;
	private SparkController mController;
	
	private MyPlayOnClickListener playClickListener;
	private MySelectOnClickListener selectClickListener;
	
	public HashMap<String, Object> checkedMap = new HashMap<String, Object>();

	private int checkedHl = R.drawable.sign_music_fav_hl;
	private int checkedDef = R.drawable.sign_music_fav_def;
	private int playDef = R.drawable.sign_video_play;
	private int playHl = R.drawable.sign_video_play;

	public VideoAdapter(Context context, List<HashMap<String, Object>> mCotentList,LoadImage loadImage,	SparkController mController) {
		this.mContentList = mCotentList;
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadImage = loadImage;
		this.mController=mController;
		
		animLocation = new int[2];
		
		checkedHl = R.drawable.sign_music_fav_hl;
		checkedDef = R.drawable.sign_music_fav_def;
		
		playClickListener = new MyPlayOnClickListener();
		selectClickListener = new MySelectOnClickListener();
	}

	@Override
	public int getCount() {
		return mContentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CellHolder cellHolder = null;
		HashMap<String, Object> dataMap = mContentList.get(position);

		// New rows inflate the layout once and cache their child views in a CellHolder on the
		// row's tag; recycled rows reuse that holder.
		if (convertView == null) {
			cellHolder = new CellHolder();
			convertView = mInflater.inflate(R.layout.video_listview_item,parent, false);
			cellHolder.videoItemName = (TextView) convertView.findViewById(R.id.videoItemName);
			cellHolder.videoItemPlayView = (ImageView) convertView.findViewById(R.id.videoItemPlayView);
			cellHolder.videoItemTime = (TextView) convertView.findViewById(R.id.videoItemTime);
			cellHolder.videoItemPlayView = (ImageView) convertView.findViewById(R.id.videoItemPlayView);
			cellHolder.videoItemBgView = (ImageView) convertView.findViewById(R.id.videoItemBgView);
			cellHolder.videoItemSelectView = (ImageView) convertView.findViewById(R.id.videoItemSelectView);
			convertView.setTag(cellHolder);
		} else {
			cellHolder = (CellHolder) convertView.getTag();
		}

		// 设置单元格的各个单元项
		cellHolder.videoItemSelectView.setOnClickListener(null);
		// The shared listeners find the row through this position tag, so it is rewritten on every
		// bind of a recycled row.
		cellHolder.videoItemPlayView.setTag(position);
		cellHolder.videoItemPlayView.setOnClickListener(playClickListener);
		
		// Only a value whose text is "true" (any case) counts as playing; a missing key yields
		// "null" and takes the else branch.
		if(Boolean.valueOf(String.valueOf(dataMap.get("isPlay")))){
			cellHolder.videoItemPlayView.setImageResource(playDef);
		}else{
			cellHolder.videoItemPlayView.setImageResource(playHl);
		}
		
		// Each map must hold a Boolean under this key; a missing value throws when unboxed.
		boolean isSelected = ((Boolean)dataMap.get("videoSelected")).booleanValue();
		if(isSelected){
			cellHolder.videoItemSelectView.setImageResource(checkedHl);
		}else{
			cellHolder.videoItemSelectView.setImageResource(checkedDef);
		}
		
		cellHolder.videoItemSelectView.setTag(position);
		cellHolder.videoItemSelectView.setOnClickListener(selectClickListener);
		
		if (dataMap != null) {
			Object obj = dataMap.get("videoImage");
			if (obj instanceof String) {
				// The thumbnail tag holds the URL last requested for this view, so a recycled row
				// that already shows the same URL skips reloading, while a new or different URL
				// triggers a load.
				Object checked = cellHolder.videoItemBgView.getTag();
				String url = (String) obj;
				if (checked == null) {
					loadImage(url,cellHolder.videoItemBgView);
				} else if (!cellHolder.videoItemBgView.getTag().equals(url)) {
					loadImage(url,cellHolder.videoItemBgView);
				}
			} else if (obj instanceof Bitmap) {
				cellHolder.videoItemBgView.setImageBitmap((Bitmap) obj);
			}
			cellHolder.videoItemName.setTag(dataMap);
			cellHolder.videoItemName.setText(String.valueOf(dataMap.get("videoName")));
			cellHolder.videoItemTime.setText(String.valueOf(dataMap.get("videoTime")));
		}
		return convertView;
	}
	/**
	 * Sets the tag before clearing to transparent, so a recycled row neither keeps the old picture
	 * nor reloads the same URL. A URL containing "http" goes to the remote loader; any other URL
	 * loads as local video only when a controller was supplied, and otherwise the view stays
	 * transparent.
	 */
	private void loadImage(String url,ImageView imageView){
		imageView.setTag(url);
		imageView.setImageResource(R.color.transparent);
		if (url.indexOf("http") > -1) {
			
			loadImage.loadImage(url, imageView);
		} else {
			if(mController!=null){
				loadImage.loadImage(url, imageView, "local","video");
			}
		}
	}
	
	private class MyPlayOnClickListener implements View.OnClickListener{
		/**
		 * Posts what 0 with the whole content list and the tapped position, which is read back
		 * from the tag that getView set.
		 */
		public void onClick(View v) {
			if(null != mPlayOrFavHandler){
				
				Message msg = new Message();
				msg.what = 0;
				Bundle playBundle = new Bundle();
				Intent intent = new Intent();
				playBundle.putSerializable("list", (Serializable)mContentList);
				playBundle.putInt("position", Integer.parseInt(String.valueOf(v.getTag())));
				intent.putExtras(playBundle);
				msg.setData(playBundle);
				
				mPlayOrFavHandler.sendMessage(msg);
			}
		}
	}
	
	private class MySelectOnClickListener implements View.OnClickListener{
		/**
		 * Toggles the row's "videoSelected" flag and icon in place, then posts what 1 when
		 * unselecting or 2 when selecting, with the row map under "data".
		 */
		public void onClick(View v) {
			if(null != mPlayOrFavHandler){
				
				HashMap<String, Object> dataMap = mContentList.get(Integer.parseInt(String.valueOf(v.getTag())));
				int which = 0;
				
				boolean isSelected = ((Boolean)dataMap.get("videoSelected")).booleanValue();
				
				Bundle playBundle = new Bundle();
				
				if(isSelected){
					((ImageView)v).setImageResource(checkedDef);
					dataMap.put("videoSelected", false);
					which = 1;
				}else{
					which = 2;
					((ImageView)v).setImageResource(checkedHl);
					dataMap.put("videoSelected",true);
					((ImageView) v).getLocationOnScreen(animLocation);
					playBundle.putInt("x", animLocation[0] + v.getWidth()/2 + 10);
					playBundle.putInt("y", animLocation[1] - v.getHeight()/2 + 10);
				}
				
				Message msg = new Message();
				msg.what = which;
				playBundle.putSerializable("data",(Serializable) dataMap);
				msg.setData(playBundle);
				
				mPlayOrFavHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 单元格存储类，用来缓存已创建的View
	 * 
	 */
	private class CellHolder {
		private TextView videoItemName;
		private ImageView videoItemSelectView;
		private ImageView videoItemBgView;
		private ImageView videoItemPlayView;
		private TextView videoItemTime;
	}
	
	/**
	 * Replaces any earlier handler, so later taps post to this one.
	 */
	public void setmPlayOrFavHandler(Handler handler){
		mPlayOrFavHandler = null;
		mPlayOrFavHandler = handler;
	}
	
	/**
	 * After this call, both listeners return without posting.
	 */
	public void removemPlayOrFavHandler(){
		mPlayOrFavHandler = null;
	}
	
	interface PlayVideoInterface {
		 public void playVideoInSmallScreenForAdapter();
	}
}
