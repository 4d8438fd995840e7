/*
 * Draws each song of the play list as a row showing SONG_DISPLAY_NAME and ARTIST, with the name in
 * red when the row's ISPREV flag is true. The constructors keep the list reference they are given,
 * so flag changes made by the activity show after notifyDataSetChanged.
 */
package com.fenvofen.sm.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicControlAdapter extends BaseAdapter{
	/**
	 * Replaced by the list passed to either constructor.
	 */
	private List<HashMap<String, Object>> mContentList = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;
	private Context mContext;
	
	public MusicControlAdapter(Context context, List<HashMap<String, Object>> mCotentList) {
		mContentList=mCotentList;
		mContext=context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public MusicControlAdapter(Context context, List<HashMap<String, Object>> mCotentList, int isControl) {
		mContentList=mCotentList;
		mContext=context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mContentList.size();
	};

	@Override
	public Object getItem(int position) {
		return mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CellHolder celHolder = null;
		// Rows are inflated once and reused. The holder is stored as the view's tag, which saves
		// repeated findViewById calls.
		if(convertView == null){
			celHolder = new CellHolder();
			convertView = mInflater.inflate(R.layout.play_music_item, parent, false);
			celHolder.playMusicItemCheckParent = (RelativeLayout)convertView.findViewById(R.id.playMusicItemCheckParent);
			celHolder.playMusicItemCheckImage = (ImageView)celHolder.playMusicItemCheckParent.findViewById(R.id.playMusicItemCheckImage);
			celHolder.playMusicItemName = (TextView)convertView.findViewById(R.id.playMusicItemName);
			celHolder.playMusicItemDesc = (TextView)convertView.findViewById(R.id.playMusicItemDesc);
			convertView.setTag(celHolder);
		}else{
			celHolder = (CellHolder)convertView.getTag();
		}
		HashMap<String, Object> dataMap = mContentList.get(position);
		celHolder.playMusicItemName.setText(String.valueOf(dataMap.get("SONG_DISPLAY_NAME")));
		celHolder.playMusicItemDesc.setText(String.valueOf(dataMap.get("ARTIST")));
		// A missing ISPREV becomes the string "null", which parses as false, so the row is drawn
		// unflagged.
		boolean isPlay = Boolean.parseBoolean(String.valueOf(dataMap.get("ISPREV")));
		if(isPlay) 
			celHolder.playMusicItemName.setTextColor(mContext.getResources().getColor(R.color.red));
		else 
			celHolder.playMusicItemName.setTextColor(mContext.getResources().getColor(R.color.text_color_hl));
		
		// The check area is hidden on every row.
		celHolder.playMusicItemCheckParent.setVisibility(View.INVISIBLE);
		// The name view carries its row map as its tag.
		celHolder.playMusicItemName.setTag(dataMap);
		return convertView;
	}
	
	private class CellHolder{
		private RelativeLayout playMusicItemCheckParent;
		private TextView playMusicItemName;
		private TextView playMusicItemDesc;
		private ImageView playMusicItemCheckImage;
	}
}
