/*
 * Fills a browser list from song maps, drawing each map as a folder, a song or a "back" entry
 * (marked by an isBack key). Rows are recycled, with their child views cached in a CellHolder tag.
 * Song rows show a check icon from the map's "SELECTED" flag. Tapping the check area toggles that
 * flag inside the map itself, swaps the icon and broadcasts MUSIC_ADDED or MUSIC_REMOVED carrying
 * the map; adding also starts the activity's fly-in animation. The Context must be a
 * MusicActivity, since clicks cast it to one.
 */
package com.fenvofen.sm.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class MusicAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this with the caller's list itself, so edits made by the caller or
	 * by the click listener are seen here.
	 */
	private List<HashMap<String, Object>> mContentList=new ArrayList<HashMap<String,Object>>();
	private MyOnClickListener myOnClickListener;
	private int mSelectItem=-1;//记录当前选中项
	/**
	 * Reusable buffer that getLocationOnScreen fills before the animation call.
	 */
	private int[] animLocation=null;

	/**
	 * Key of the per-song selection flag stored in each map.
	 */
	String nowKey="SELECTED";
	private static final String TAG = "playmusic";
	
	private int musicCheckedHl = R.drawable.sign_check_hl;//音乐选中图标
	private int musicCheckedDef = R.drawable.sign_check_def;//音乐未选中图标

	public MusicAdapter(Context context,List<HashMap<String, Object>> mCotentList){
		mContentList=mCotentList;
		this.mContext=context;
		mInflater=(LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		animLocation=new int[2];
		myOnClickListener = new MyOnClickListener();
	}

	@Override
	public int getCount() {
		return mContentList.size();
	}

	@Override
	public Object getItem(int index) {
		return mContentList.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View converView, ViewGroup arg2) {
		CellHolder cellHolder;
		// Holder pattern: the views are looked up once per inflated row and fetched from the tag
		// on reuse.
		if (converView == null) {
			cellHolder = new CellHolder();
			converView = mInflater.inflate(R.layout.play_music_item, arg2, false);
			cellHolder.playMusicItemCheckParent=(RelativeLayout)converView.findViewById(R.id.playMusicItemCheckParent);
			cellHolder.playMusicItemCheckImage=(ImageView)cellHolder.playMusicItemCheckParent.findViewById(R.id.playMusicItemCheckImage);
			cellHolder.playMusicItemBg=(ImageView)cellHolder.playMusicItemCheckParent.findViewById(R.id.playMusicItemBg);
			cellHolder.playMusicItemName=(TextView)converView.findViewById(R.id.playMusicItemName);
			cellHolder.playMusicItemDesc=(TextView)converView.findViewById(R.id.playMusicItemDesc);
			converView.setTag(cellHolder);
		} else {
			cellHolder = (CellHolder) converView.getTag();
		}

		if(mContentList!=null && mContentList.size()>0){
			HashMap<String,Object> data=mContentList.get(position);
			Object isBack = data.get("isBack");
			if(isBack==null){
				cellHolder.playMusicItemName.setText(String.valueOf(data.get("SONG_DISPLAY_NAME")));
				// SONG_TYPE is a Boolean that is true for folders; unboxing needs the key to be
				// present.
				boolean isDir=(Boolean)data.get("SONG_TYPE");
				if(isDir){
					cellHolder.playMusicItemCheckImage.setImageResource(R.drawable.music_folder);
					cellHolder.playMusicItemDesc.setVisibility(View.GONE);
					cellHolder.playMusicItemDesc.setText("");
					// Recycled rows may still carry a song's listener, so folder rows clear it.
					cellHolder.playMusicItemCheckParent.setClickable(false);
					cellHolder.playMusicItemCheckParent.setOnClickListener(null);
					cellHolder.playMusicItemBg.setVisibility(View.GONE);
				}else{
					cellHolder.playMusicItemCheckParent.setClickable(true);
					cellHolder.playMusicItemDesc.setText(String.valueOf(data.get("ARTIST")));
					cellHolder.playMusicItemDesc.setVisibility(View.VISIBLE);
					cellHolder.playMusicItemBg.setVisibility(View.VISIBLE);
					// Parsing the string form accepts either Boolean or "true"; a missing flag
					// becomes "null", which parses as false.
					boolean isSelected=Boolean.parseBoolean(String.valueOf(data.get(nowKey)));
					if(isSelected){
						cellHolder.playMusicItemCheckImage.setImageResource(musicCheckedHl);
					}else{
						cellHolder.playMusicItemCheckImage.setImageResource(musicCheckedDef);
					}
					// The position tag lets the shared listener find the row's map.
					cellHolder.playMusicItemCheckParent.setTag(Integer.valueOf(position));
					cellHolder.playMusicItemCheckParent.setOnClickListener(myOnClickListener);
					cellHolder.playMusicItemName.setTag(data);
				}
			}else{
				// The back entry shows only the parent-folder icon, with no name or description.
				cellHolder.playMusicItemBg.setVisibility(View.GONE);
				cellHolder.playMusicItemCheckImage.setImageResource(R.drawable.music_back_to_parent_dir);
				cellHolder.playMusicItemName.setText("");
				cellHolder.playMusicItemCheckParent.setTag(Integer.valueOf(position));
				cellHolder.playMusicItemCheckParent.setOnClickListener(myOnClickListener);
				cellHolder.playMusicItemDesc.setVisibility(View.GONE);
			}	
		}
		
		return converView;
	}

	private class CellHolder {
		private RelativeLayout playMusicItemCheckParent;
		private ImageView playMusicItemCheckImage;
		private ImageView playMusicItemBg;
		private TextView playMusicItemName;
		private TextView playMusicItemDesc;
	}

	public void setmSelectItem(int mSelectItem) {
		isPlaying = true;
		this.mSelectItem = mSelectItem;
	}

	public int getmSelectItem() {
		return mSelectItem;
	}
	private class MyOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The tag holds the row's Integer position.
			HashMap<String,Object> data=mContentList.get(Integer.parseInt(String.valueOf(v.getTag())));
			boolean isDir=(Boolean)data.get("SONG_TYPE");
			if(isDir){
				((MusicActivity)mContext).goBackPathMethod(data);
			}else{
				boolean isSelect=Boolean.parseBoolean(String.valueOf(data.get(nowKey)));
				Intent intent=new Intent();
				ImageView img=(ImageView)v.findViewById(R.id.playMusicItemCheckImage);
				String action="";
				if(isSelect){
					img.setImageResource(musicCheckedDef);
					// Writing the flag into the map keeps the icon right when the row is redrawn
					// after scrolling.
					data.put(nowKey, false);
					action="fenvofen.intent.action.MUSIC_REMOVED";
				}else{
					img.setImageResource(musicCheckedHl);
					data.put(nowKey, true);
					action="fenvofen.intent.action.MUSIC_ADDED";
					// The animation starts at the horizontal centre of the icon, one icon height
					// above its top.
					img.getLocationOnScreen(animLocation);
					((MusicActivity)mContext).moveFavImage(animLocation[0]+img.getWidth()/2, animLocation[1]-img.getHeight(), R.drawable.sign_check_hl);
				}
				Bundle songBundle= new Bundle();
				songBundle.putString("flag", "music");
				songBundle.putString("keyName", "");
				// The whole map is serialized into the broadcast, with keyName left empty.
				songBundle.putSerializable("data", data);
				intent.putExtras(songBundle);
				intent.setAction(action);
				mContext.sendBroadcast(intent);
			}
		}
	}
	
	
	private boolean isPlaying = false;
}
