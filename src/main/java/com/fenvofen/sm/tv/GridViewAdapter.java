/*
 * Backs a grid of channels read from the static TvPlayerActivity.channelList. Each cell shows the
 * channel name in red when selected, otherwise in half-transparent white. A marker image is shown
 * when channelEncrypt is non-zero. The channel number is stored as the text's tag, and the logo is
 * fetched again only when the cell's URL changes.
 */
package com.fenvofen.sm.tv;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.uploadimage.LoadImage;

public class GridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private LoadImage loadImage;

	public GridViewAdapter(LoadImage mLoadImage, LayoutInflater inflater) {
		this.loadImage = mLoadImage;
		this.mInflater = inflater;
	}

	@Override
	public int getCount() {
		// The count is read from the shared static list on every call, so changes to that list
		// appear after notifyDataSetChanged.
		return TvPlayerActivity.channelList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		GridItem listItem = null;
		if (convertView == null) {
			listItem = new GridItem();
			convertView = mInflater.inflate(R.layout.tv_gridlayout_item, null);
			listItem.itemImage = (ImageView) convertView.findViewById(R.id.tvChannelImg);
			listItem.itemText = (TextView) convertView.findViewById(R.id.tvChannelText);
			listItem.moneyImage = (ImageView) convertView.findViewById(R.id.tvMoneyImg);
			convertView.setTag(listItem);
		} else {
			listItem = (GridItem) convertView.getTag();
		}
		String txt = TvPlayerActivity.channelList.get(position).get("channelName").toString();
		boolean isSelected = (Boolean) TvPlayerActivity.channelList.get(position).get("isSelected");
		listItem.itemText.setText(txt);
		int channelEncrypt 
	    =	Integer.parseInt (	TvPlayerActivity.channelList.get(position).get("channelEncrypt").toString());
		if(channelEncrypt !=0){
			listItem.moneyImage.setVisibility(View.VISIBLE);
		}else{
			listItem.moneyImage.setVisibility(View.GONE);
		}
		if (isSelected) {
			listItem.itemText.setTextColor(Color.RED);
		} else {
			// Alpha 0x7F is 127/255, so unselected names are white at about 50% opacity.
			listItem.itemText.setTextColor(Color.parseColor("#7FFFFFFF"));
		}
		
		String channelNo = TvPlayerActivity.channelList.get(position).get("channelNo").toString();
		listItem.itemText.setTag(channelNo);
		String imgUrl = TvPlayerActivity.channelList.get(position).get("channelLogo").toString();

		// The image tag holds the URL last requested for this view. It is null on a fresh view. A
		// matching URL skips both the placeholder and a new load, so a redraw after a selection
		// change does not refetch logos.
		Object tag = listItem.itemImage.getTag();

		if (tag == null) {
			listItem.itemImage.setImageResource(R.drawable.spark_logo);
			listItem.itemImage.setTag(imgUrl);
			loadImage.loadImage(imgUrl, listItem.itemImage);
		} else {
			if (!tag.equals(imgUrl)) {
				listItem.itemImage.setImageResource(R.drawable.spark_logo);
				listItem.itemImage.setTag(imgUrl);
				loadImage.loadImage(imgUrl, listItem.itemImage);
			}
		}
		return convertView;
	}

	private class GridItem {
		ImageView itemImage;
		TextView itemText;
		ImageView moneyImage;
	}

}
