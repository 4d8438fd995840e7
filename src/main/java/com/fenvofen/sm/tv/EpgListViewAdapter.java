/*
 * Binds each entry of the shared EpgMainActivity.channelList to a recycled row that shows a logo,
 * the channel name and a marker for encrypted channels. Each entry is a map read by keys such as
 * "channelName", "channelLogo", "channelEncrypt" and "isSelected". Rows keep their child views in
 * a ListItem holder stored as the row's tag. Touches on a row's menu area go to the supplied
 * Handler as a Message: what is the row position and arg1 is the area's screen y.
 */
package com.fenvofen.sm.tv;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.uploadimage.LoadImage;

public class EpgListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;

	private Handler handler;

	private LoadImage loadImage;

	public EpgListViewAdapter(Handler mHandler, LoadImage mLoadImage,
			LayoutInflater inflater) {
		this.handler = mHandler;
		this.mInflater = inflater;
		this.loadImage = mLoadImage;
	}

	@Override
	public int getCount() {
		// The row count comes from the same static list that getView indexes by position.
		return EpgMainActivity.channelList.size();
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
	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {

		ListItem listItem = null;
		// A new row looks up its child views once and keeps them in the tag; a recycled row gets
		// them back from that tag.
		if (convertView == null) {

			listItem = new ListItem();

			convertView = mInflater.inflate(R.layout.epg_list_item, null);

			listItem.channelLogoImg = (ImageView) convertView
					.findViewById(R.id.epgChannelLogoImg);
			listItem.ChannelNameText = (TextView) convertView
					.findViewById(R.id.epgChannelNameText);
			listItem.epgItemMenuLayout = (LinearLayout) convertView
					.findViewById(R.id.epgTvIconLayout);
			listItem.channelMoneyImg = (ImageView) convertView
					.findViewById(R.id.epgChannelMoneyImg);
			convertView.setTag(listItem);
		} else {
			listItem = (ListItem) convertView.getTag();
		}

		String channelName = EpgMainActivity.channelList.get(position)
				.get("channelName").toString();

		String channelNo = EpgMainActivity.channelList.get(position)
				.get("channelNo").toString();

		// A value that is not an integer string makes Integer.parseInt throw
		// NumberFormatException.
		int channelEncrypt = Integer.parseInt(EpgMainActivity.channelList.get(
				position).get("channelEncrypt").toString());

		if (channelEncrypt != 0) {
			listItem.channelMoneyImg.setVisibility(View.VISIBLE);
		} else {
			listItem.channelMoneyImg.setVisibility(View.GONE);

		}
		listItem.ChannelNameText.setText(channelName);

		listItem.ChannelNameText.setTag(channelNo);

		// isSelected must be present, because a null Boolean throws NullPointerException when
		// unboxed in the if.
		Boolean isSelected = (Boolean) EpgMainActivity.channelList.get(position)
				.get("isSelected");
		if (isSelected) {
			listItem.ChannelNameText.setTextColor(Color.RED);
		} else {
			listItem.ChannelNameText.setTextColor(Color.parseColor("#A8A6BC"));
		}

		String channelLogo = EpgMainActivity.channelList.get(position)
				.get("channelLogo").toString();
		// The tag holds the logo string this view last loaded. A recycled row keeps its picture
		// when the string matches. Otherwise it shows the placeholder and starts a new load, so
		// another channel's logo is not left showing.
		Object tag = listItem.channelLogoImg.getTag();
		if (tag == null) {
			listItem.channelLogoImg
					.setImageResource(R.drawable.spark_logo);
			listItem.channelLogoImg.setTag(channelLogo);
			loadImage.loadImage(channelLogo, listItem.channelLogoImg);
		} else {
			if (!tag.equals(channelLogo)) {
				listItem.channelLogoImg
						.setImageResource(R.drawable.spark_logo);
				listItem.channelLogoImg.setTag(channelLogo);
				loadImage.loadImage(channelLogo, listItem.channelLogoImg);
			}
		}

		// The listener reads this position back on release to report which row was touched.
		listItem.epgItemMenuLayout.setTag(position);
		listItem.epgItemMenuLayout.setOnTouchListener(onTouchListener);
		return convertView;
	}

	/**
	 * Returning true consumes every event, so the area gets the whole gesture, including the
	 * release.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				v.setBackgroundResource(R.drawable.tv_redshape_bg);
				break;
			}
			case MotionEvent.ACTION_UP: {
				// For example, if row 3's area sits at y 420, the Message has what 3 and arg1 420.
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				Message msg = Message.obtain();
				int pos = (Integer) v.getTag();
				msg.what = pos;
				msg.arg1 = location[1];
				handler.sendMessage(msg);
				v.setBackgroundResource(0);
				break;
			}
			default: {
				v.setBackgroundResource(0);
				break;
			}

			}

			return true;
		}
	};

	private class ListItem {
		ImageView channelLogoImg;
		TextView ChannelNameText;
		LinearLayout epgItemMenuLayout;
		ImageView channelMoneyImg;
	}

}
