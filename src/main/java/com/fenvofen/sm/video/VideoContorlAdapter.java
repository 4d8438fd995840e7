/*
 * Binds the same per-video maps to video_listview_item rows for a playback-control screen, with
 * the favourite icon hidden. getView reuses rows through a CellHolder in the row tag, fills name,
 * time, thumbnail and a play or pause icon, and tags the play icon with the row position. The
 * single shared click listener reads that position, shows a toast and asks the hosting activity to
 * play that video number.
 */
package com.fenvofen.sm.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.uploadimage.LoadImage;

import java.util.HashMap;
import java.util.List;

public class VideoContorlAdapter extends BaseAdapter {
	private static final String TAG = "videocontroladapter";

	private LayoutInflater mInflater;
	
	private List<HashMap<String, Object>> mContentList;
	
	private Context mContext;
	
	private LoadImage loadImage;
	
	private SparkController mController;
	
	private MyOnClickListener myClickListener;

	private int playDef = R.drawable.sign_video_play;
	private int playHl = R.drawable.sign_video_play;

	public VideoContorlAdapter(Context context, List<HashMap<String, Object>> mCotentList,LoadImage loadImage,	SparkController mController) {
		this.mContentList = mCotentList;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadImage = loadImage;
		this.mController=mController;
		
		// playHl holds the play image and playDef the pause image; getView shows playDef for rows
		// marked as playing.
		playHl = R.drawable.video_aishow;
		playDef = R.drawable.video_aishow_pause;
		
		myClickListener = new MyOnClickListener();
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CellHolder cellHolder = null;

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

		HashMap<String, Object> dataMap = mContentList.get(position);

		// The favourite icon is hidden on every bind, including recycled rows, because this list
		// has no selection.
		cellHolder.videoItemSelectView.setVisibility(View.GONE);
		
		String videoName = String.valueOf(dataMap.get("videoName"));
		
		// The shared listener maps a tapped icon back to its row through this tag, and rebinding a
		// recycled row overwrites it.
		cellHolder.videoItemPlayView.setTag(position);
		cellHolder.videoItemPlayView.setOnClickListener(myClickListener);
		
		if(Boolean.valueOf(String.valueOf(dataMap.get("isPlay")))){
			cellHolder.videoItemPlayView.setImageResource(playDef);
		}else{
			cellHolder.videoItemPlayView.setImageResource(playHl);
		}
		
		// A String thumbnail is requested again on every bind, even when the recycled view already
		// shows that URL.
		Object obj = dataMap.get("videoImage");
		if (obj instanceof String) {
			String url = (String) obj;
			loadImage(url,cellHolder.videoItemBgView);
		} else if (obj instanceof Bitmap) {
			cellHolder.videoItemBgView.setImageBitmap((Bitmap) obj);
		}
		cellHolder.videoItemName.setTag(dataMap);
		cellHolder.videoItemName.setText(videoName);
		cellHolder.videoItemTime.setText(String.valueOf(dataMap.get("videoTime")));
		return convertView;
	}
	/**
	 * Clears the view to transparent first, so a recycled row does not show the old picture. A URL
	 * containing "http" loads remotely; any other URL loads as local video only when a controller
	 * is set.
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
	
	private class MyOnClickListener implements View.OnClickListener{
		public void onClick(View v) {	
			// The context given to the constructor must be a VideoControlActivity, or the cast
			// below throws after the toast has already been shown.
			int position = (Integer) v.getTag();
			HashMap<String, Object> dataMap = mContentList.get(position);
			String videoName = String.valueOf(dataMap.get("videoName"));
			Toast.makeText(mContext, "Play "+videoName+" on TV ", Toast.LENGTH_LONG).show();
			
			((VideoControlActivity) mContext).playVideoByNumber(position);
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
}
