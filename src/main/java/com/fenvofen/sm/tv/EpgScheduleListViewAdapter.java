/*
 * Binds rows from a shared list of maps to a two-line list item, choosing one of two row shapes by
 * the "isSchedule" flag. Schedule rows show an EPG name and start time with the logo area hidden.
 * Timer rows show the logo area and a record or timer icon. Each row's icon container is tagged
 * with its position, so one shared touch listener can find the row and either confirm a
 * cancellation, or pass the row's map and screen position to the caller's Handler. A separate
 * method raises a notification with sound and vibration, then drops the matching task from
 * EpgScheduleController.
 */
package com.fenvofen.sm.tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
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
import com.fenvofen.sm.view.CustomAlertDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EpgScheduleListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	/**
	 * Held by reference, not copied, so the owner can remove entries and call
	 * notifyDataSetChanged; TvTimerActivity does exactly this after a delete.
	 */
	private List<Map<String, Object>> list;
	private LoadImage loadImage;
	private Context mContext;
	/**
	 * Receives two message shapes: what = row position after a confirmed cancel, or arg1 = screen
	 * y and obj = row map for a schedule row.
	 */
	private Handler mHandler;

	public EpgScheduleListViewAdapter(Handler handler, Context context, List<Map<String, Object>> mList, LayoutInflater inflater, LoadImage loadImg) {
		this.list = mList;
		this.mInflater = inflater;
		this.mContext = context;
		this.loadImage = loadImg;
		this.mHandler = handler;
	}

	@Override
	public int getCount() {
		return list.size();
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
		ListItem listItem = null;
		if (convertView == null) {
			listItem = new ListItem();
			convertView = mInflater.inflate(R.layout.epg_schelist_item, null);
			listItem.epgNameText = (TextView) convertView.findViewById(R.id.epgScheNameText);
			listItem.epgTimeText = (TextView) convertView.findViewById(R.id.epgScheTimeText);
			listItem.timerImg = (ImageView) convertView.findViewById(R.id.epgScheTvIconImg);
			listItem.epgChannelLogoLayout = (LinearLayout) convertView.findViewById(R.id.epgScheChannelLogoLayout);
			listItem.logoImage = (ImageView) convertView.findViewById(R.id.epgScheChannelLogoImg);
			convertView.setTag(listItem);
		} else {
			listItem = (ListItem) convertView.getTag();
		}

		String logo = "", channelNo = "", timerName = "";
		String epgStartTimeTxt = "";
		// Both flags are unboxed from Boolean, so a map missing either key throws
		// NullPointerException here.
		boolean isSchedule = (Boolean) list.get(position).get("isSchedule");
		boolean isRecord = (Boolean) list.get(position).get("isRecord");
		// The icon's parent layout, not the icon, carries the touch listener and the position tag
		// that onTouch reads back.
		LinearLayout tvIconLayout = (LinearLayout) listItem.timerImg.getParent();
		tvIconLayout.setTag(position);
		// "HH:mm" gives a 24-hour clock in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		if (isSchedule) {
			logo = list.get(position).get("epgChannelLogo").toString();
			channelNo = list.get(position).get("channelNo").toString();
			String epgName = list.get(position).get("epgName").toString();
			String EpgStartTime = list.get(position).get("epgStartTime").toString();
			// Start times are stored in seconds; for example "3600" becomes 3,600,000 ms, shown as
			// 01:00 on a device set to UTC.
			long epgStartTime = Long.parseLong(EpgStartTime) * 1000;
			epgStartTimeTxt = format.format(epgStartTime);
			// Only the first schedule row is drawn fully opaque; later rows are dimmed to 40%.
			if (position == 0) {
				listItem.epgNameText.setAlpha(1.0f);
			} else {
				listItem.epgNameText.setAlpha(0.4f);
			}
			listItem.epgChannelLogoLayout.setVisibility(View.GONE);
			listItem.epgNameText.setText(epgName);
			listItem.epgNameText.setTag(channelNo);
			listItem.epgTimeText.setText(epgStartTimeTxt);
		} else {
			listItem.epgChannelLogoLayout.setVisibility(View.VISIBLE);
			// Timer rows pick the icon from isRecord; schedule rows leave the icon image as the
			// recycled view had it.
			if (isRecord) {
				listItem.timerImg.setImageResource(R.drawable.epg_info_record_ordered);
			} else {
				listItem.timerImg.setImageResource(R.drawable.epg_info_timer_ordered);
			}
			logo = list.get(position).get("channelLogo").toString();
			channelNo = list.get(position).get("timerProgNo").toString();
			timerName = list.get(position).get("timerEventName").toString();
			// An empty event name falls back to the channel name, so the row never shows a blank
			// title.
			if (timerName.length() == 0) {
				timerName = list.get(position).get("channelName").toString();
			}
			String recordStartTime = list.get(position).get("timerStartTime").toString();
			long epgStartTime = Long.parseLong(recordStartTime) * 1000;
			epgStartTimeTxt = format.format(epgStartTime);
			listItem.epgNameText.setText(timerName);
			listItem.epgNameText.setTag(channelNo);
			listItem.epgTimeText.setText(epgStartTimeTxt);
		}
		listItem.logoImage.setTag(logo);
		// The placeholder is set before loadImage so a recycled view does not keep showing the
		// previous row's logo.
		listItem.logoImage.setImageResource(R.drawable.spark_logo);
		loadImage.loadImage(logo, listItem.logoImage);
		// Every row shares the single listener instance; it tells rows apart only by the tag set
		// above.
		tvIconLayout.setOnTouchListener(onTouchListener);
		return convertView;
	}
	
	/**
	 * 预约/录制图标监听
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// DOWN highlights the icon. UP acts on the row and clears the highlight. Any other
			// action, such as a move or cancel, only clears it. Returning true consumes every
			// event, so the view keeps receiving the rest of the gesture.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.tv_redshape_bg);
				break;
				
			case MotionEvent.ACTION_UP:
				// The tag was set in getView to this row's position.
				final int pos = Integer.parseInt(v.getTag().toString());
				boolean isRecord = (Boolean) list.get(pos).get("isRecord");
				CustomAlertDialog.Builder customBuilder = new CustomAlertDialog(mContext).getInstance();
				// Record timers and plain timers both ask for confirmation before sending what =
				// position; only the dialog message differs.
				if (isRecord) {
					customBuilder.setTitle(R.string.extra_share_message)
							.setMessage(mContext.getString(R.string.tv_time_record_cancel))
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The tag is read again when OK is pressed, rather
											// than using pos captured at touch time.
											int p = Integer.parseInt(v.getTag().toString());
											Message msg = Message.obtain();
											msg.what = p;
											mHandler.sendMessage(msg);
											dialog.dismiss();
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
					CustomAlertDialog dialog = customBuilder.create();
					dialog.show();
				} else {
					boolean isSchedule = (Boolean) list.get(pos).get("isSchedule");
					// Schedule rows skip the dialog. Because Message.obtain returns a cleared
					// message, what stays 0 and the receiver must use obj and arg1.
					if (isSchedule) {
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						Message msg = Message.obtain();
						Map<String, Object> infoMap = list.get(pos);
						msg.arg1 = location[1];
						msg.obj = infoMap;
						mHandler.sendMessage(msg);
					} else {
						customBuilder.setTitle(R.string.extra_share_message)
								.setMessage(mContext.getString(R.string.tv_time_Timer_cancel))
								.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												int p = Integer.parseInt(v.getTag().toString());
												Message msg = Message.obtain();
												msg.what = p;
												mHandler.sendMessage(msg);
												dialog.dismiss();
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
						CustomAlertDialog dialog = customBuilder.create();
						dialog.show();
					}
				}
				v.setBackgroundResource(0);
				break;

			default:
				v.setBackgroundResource(0);
				break;
			}
			return true;
		}
	};

	/**
	 * Posts a sound-only notification and vibrates for 500 ms. It then posts a tappable
	 * notification under the same id s, replacing the first, which opens TvPlayerActivity with
	 * channelNo and isNotifi. Finally it removes the first EpgScheduleController entry whose epgNo
	 * matches. The break ensures that only one entry is removed.
	 */
	public void PlaySoundAndVibrator(String epgName, String epgNo, int channelNo) {
		NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification nt = new Notification();
		nt.defaults = Notification.DEFAULT_SOUND;
		Long l = System.currentTimeMillis();
		Random r = new Random(l);
		// s is in [0, Integer.MAX_VALUE). It serves as both the notification id and the
		// PendingIntent request code, so each call gets its own intent.
		int s = r.nextInt(Integer.MAX_VALUE);
		mgr.notify(s, nt);

		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500); // 设置震动时间

		Notification n = new Notification(R.drawable.app_launch_icon, "Mobile TV", System.currentTimeMillis());
		Intent intent = new Intent(mContext, TvPlayerActivity.class);
		intent.putExtra("channelNo", channelNo);
		intent.putExtra("isNotifi", true);
		PendingIntent pi = PendingIntent.getActivity(mContext, s, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(mContext, "Mobile TV", epgName + " is Playing,now see it?", pi);
		mgr.notify(s, n);
		for (int i = 0; i < EpgScheduleController.getInstance().list.size(); i++) {
			if (EpgScheduleController.getInstance().list.get(i).get("epgNo").toString().equals(epgNo)) {
				EpgScheduleController.getInstance().removeTimerTask(epgNo, i);
				break;
			}
		}
	}

	/**
	 * View holder kept in each row's tag; it stores the widgets found at inflate time.
	 */
	private class ListItem {
		ImageView timerImg;
		ImageView logoImage;
		TextView epgNameText;
		TextView epgTimeText;
		LinearLayout epgChannelLogoLayout;

	}

}
