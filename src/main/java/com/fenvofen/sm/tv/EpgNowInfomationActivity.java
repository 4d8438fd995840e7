/*
 * Shows the current EPG programme of one TV channel, and lets the user either book a reminder for
 * it or switch the set-top box to that channel. The data comes from an "infoMap" extra, or, when a
 * "pos" extra is given, from a channel-info request whose JSON reply getChannelInfoCallback turns
 * into the same map. setValueForPage then fills the views from that map. The timer button books or
 * cancels an appointment in the shared EpgScheduleController when the programme is not running.
 * Otherwise it starts TvPlayerActivity, unless recording or timeshift is active. A status callback
 * tracks those two states and shows the box's prompts, some of them with a five-second countdown.
 */
package com.fenvofen.sm.tv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.util.TextJustification;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;

import io.vov.vitamio.utils.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgNowInfomationActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener {

	private static final String TAG = "epgInfo=========>";
	private Context mContext;
	private SparkController mController;
	private LinearLayout mEpgNowInfomationLayout;
	private LinearLayout mEpgNowRecordBtnLayout;
	private LinearLayout mEpgNowTimerBtnLayout;
	private TextView infoTxt;
	/**
	 * True when the timer button toggles an appointment rather than starting playback. Only
	 * setValueForPage sets it, for a programme with a non-zero epgNo and zero progress.
	 */
	private boolean isTimer = false;
	private Map<String, Object> infoMap;
	/**
	 * Whether this programme's epgNo has a scheduled task. The timer button flips it on cancel or
	 * on a successful booking.
	 */
	private boolean isAppointment = false;
	private int playChannelNo;
	private CustomAlertDialog.Builder customBuilder;
	/**
	 * Set from playFlag 6 and 7 in the status callback. Either one blocks starting playback from
	 * the timer button.
	 */
	private boolean isRecording = false;
	private boolean isOpenTimeshift = false;
	/**
	 * Chooses which dialog button shows the countdown, and whether OK posts key 21 before key 66.
	 */
	private boolean isStopRecording = false;
	/**
	 * Countdown shown on a dialog button. Every path that closes the dialog resets it to 5.
	 */
	private int seconds = 5;
	/**
	 * Receives one empty message per countdown tick from the Timer thread.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.epg_now_infomation);
		mContext = this;
		setUpViews();
	}

	private void setUpViews() {

		mController = SparkRemoteControlService.getController(mContext);
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.epgNowInfoSettingActionBar);
		actionBar.setViewResource(getString(R.string.tv_infomation), 0);
		mEpgNowInfomationLayout = (LinearLayout) findViewById(R.id.epgNowInfomationLayout);

		mEpgNowRecordBtnLayout = (LinearLayout) findViewById(R.id.epgNowRecordBtnLayout);
		mEpgNowTimerBtnLayout = (LinearLayout) findViewById(R.id.epgNowTimerBtnLayout);
		infoTxt = (TextView) mEpgNowInfomationLayout
				.findViewById(R.id.epgNowInfomationText);

		Intent intent = getIntent();
		// -1 means no position was passed, so the caller must supply infoMap instead.
		int pos = intent.getIntExtra("pos", -1);
		if(pos != -1){
			// Reads the channel number from EpgMainActivity's static channel list. The reply is
			// handled by getChannelInfoCallback, which builds infoMap and calls setValueForPage.
			int channelNo = Integer.parseInt(EpgMainActivity.channelList.get(pos).get("channelNo").toString());
			mController.getChannelInfo(channelNo);
		}else{
			infoMap = (Map<String, Object>) intent
			.getSerializableExtra("infoMap");
			setValueForPage();
		}
		
		mEpgNowRecordBtnLayout.setOnTouchListener(onTouchLisntener);
		mEpgNowTimerBtnLayout.setOnTouchListener(onTouchLisntener);
		// Created on the UI thread in onCreate, so the button labels change on that thread. The
		// label reads the shared seconds field, for example "OK -3s".
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if(!isStopRecording){
					customBuilder.setPositiveButtonText(getString(R.string.btn_ok) + " -"+seconds+"s");
				}else{
					customBuilder.setNegativeButtonText(getString(R.string.btn_cancel) + " -"+seconds+"s");
				}
				return false;
			}
		});
	}

	/**
	 * Needs infoMap to hold channelLogo, channelName, epgName, epgNo, epgDescription and
	 * epgShortDesc. epgStartTime and epgEndTime are read only when epgNo is non-zero.
	 */
	private void setValueForPage() {
		ImageView infoImgLogo = (ImageView) mEpgNowInfomationLayout
				.findViewById(R.id.epgInfoChannelLogoImg);
		String tag = infoMap.get("channelLogo").toString();
		infoImgLogo.setTag(tag);
		new LoadImage(mContext).loadImage(tag, infoImgLogo);

		TextView infoTxtChannelName = (TextView) mEpgNowInfomationLayout
				.findViewById(R.id.epgInfoChannelNameText);
		infoTxtChannelName.setText(infoMap.get("channelName").toString());

		TextView infoTxtEpgName = (TextView) mEpgNowInfomationLayout
				.findViewById(R.id.epgInfoNameText);
		infoTxtEpgName.setText(infoMap.get("epgName").toString());

		ProgressBar infoProgressBar = (ProgressBar) mEpgNowInfomationLayout
				.findViewById(R.id.epgInfoTimeProgressBar);

		int progress = 0;
		int epgNo = Integer.parseInt(infoMap.get("epgNo").toString());
		String infoText = infoMap.get("epgDescription").toString();
		String shortText = infoMap.get("epgShortDesc").toString();
		String detail = shortText + " " + infoText;
		Log.d(TAG, "infoText:" + infoText + "\n shortText" + shortText);
		// detail always holds at least the joining space, so a length of 1 means both descriptions
		// are empty.
		if (detail.length() <= 1) {
			detail = getString(R.string.tv_epg_no_detail_info);
		}
		infoTxt.setText(detail);
		if (epgNo != 0) {
			// Times arrive in seconds and are multiplied by 1000 so they can be formatted and
			// compared with the clock in milliseconds.
			long epgStartTime = Long.parseLong(infoMap.get("epgStartTime")
					.toString()) * 1000;
			long epgEndTime = Long
					.parseLong(infoMap.get("epgEndTime").toString()) * 1000;
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			String epgStartTimeTxt = format.format(epgStartTime);
			String epgEndTimeTxt = format.format(epgEndTime);

			TextView infoTxtTime = (TextView) mEpgNowInfomationLayout
					.findViewById(R.id.epgInfoTimeText);
			infoTxtTime.setText(epgStartTimeTxt + " - " + epgEndTimeTxt);


			long nowTime = Calendar.getInstance().getTimeInMillis();
			if (epgEndTime > nowTime && epgStartTime < nowTime) {
				// Fraction of the programme already elapsed. Example: start 10:00, end 11:00, now
				// 10:15 gives 1 - 45/60 = 0.25, so progress is 25.
				double precent = 1-(double)(epgEndTime - nowTime)/(epgEndTime - epgStartTime);
				progress = (int) Math.abs(100 * precent);
				if (precent < 1 && precent > 0) {
					infoProgressBar.setVisibility(View.VISIBLE);
					infoProgressBar.setProgress(progress);
				} else {
					infoProgressBar.setVisibility(View.INVISIBLE);
					infoProgressBar.setProgress(0);
				}
			} else {
				infoProgressBar.setProgress(0);
				infoProgressBar.setVisibility(View.INVISIBLE);
			}
		}

		// progress stays 0 when there is no EPG entry, when the programme is not running now, or
		// when under 1% has elapsed (0.5% truncates to 0). Only then can the timer button become
		// an appointment button.
		if (progress == 0) {

			infoProgressBar.setVisibility(View.INVISIBLE);
			if (epgNo != 0) {
				ImageView infoTimerImg = (ImageView) mEpgNowTimerBtnLayout
						.getChildAt(0);
				TextView infoTimerTxt = (TextView) mEpgNowTimerBtnLayout
						.getChildAt(1);
				infoTimerImg.setImageResource(R.drawable.epg_info_timer);
				infoTimerTxt.setText(getString(R.string.tv_appointment));
				isAppointment = EpgScheduleController.getInstance()
						.isAlreadyAppointment(
								infoMap.get("epgNo").toString());
				if (isAppointment) {
					infoTimerImg
							.setImageResource(R.drawable.epg_info_timer_ordered);
					// The tag holds the list index that removeTimerTask expects: the index of this
					// programme's appointment.
					for (int i = 0; i < EpgScheduleController.getInstance().list.size(); i++) {
						if (EpgScheduleController.getInstance().list.get(i).get("epgNo").toString().equals(infoMap.get("epgNo").toString())) {
							mEpgNowTimerBtnLayout.setTag(i);
							break;
						}
					}
				}
				// Because this is reached only when epgNo is non-zero, a programme without an EPG
				// entry keeps the play behaviour.
				isTimer = true;
			}

		}

	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	/**
	 * Highlights a button on ACTION_DOWN and acts on ACTION_UP. Returning true keeps the whole
	 * gesture with this listener.
	 */
	private View.OnTouchListener onTouchLisntener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.tv_redshape_bg);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.color.transparent);
				if (v.getId() == R.id.epgNowRecordBtnLayout) {
					Intent i = new Intent(mContext,
							EpgNowRecordActivity.class);
					i.putExtra("infoMap", (Serializable) infoMap);
					startActivity(i);
				} else if (v.getId() == R.id.epgNowTimerBtnLayout) {
					if (isTimer) {
						final int epgNo = Integer.parseInt(infoMap.get("epgNo")
								.toString());
						// A programme without an EPG entry cannot be booked. The break leaves the
						// switch.
						if(epgNo ==0){
							Toast.makeText(
									mContext,
									getString(R.string.tv_epg_info_timer_fail),
									Toast.LENGTH_SHORT).show();
							break;
						}
						ImageView timerImage = (ImageView) ((LinearLayout) v)
								.getChildAt(0);
						if (isAppointment) {
							isAppointment = false;
							// The tag holds this appointment's index in
							// EpgScheduleController.list. It was set either when the appointment
							// was booked or by setValueForPage.
							int position = Integer.parseInt(v.getTag().toString()) ;
							timerImage
									.setImageResource(R.drawable.epg_info_timer);
							EpgScheduleController.getInstance()
									.removeTimerTask(epgNo+"",position);
							Toast.makeText(
									mContext,
									getString(R.string.tv_epg_info_timer_cancel),
									Toast.LENGTH_SHORT).show();
						} else {
							// Entry stored in EpgScheduleController.list. Note that "channelName"
							// holds the programme name.
							Map<String, Object> scheMap = new HashMap<String, Object>();
							final String logo = infoMap.get("channelLogo")
									.toString();
							final int cNo = Integer.parseInt(infoMap.get(
									"channelNo").toString());
							long appointment = Long.parseLong(infoMap.get(
									"epgStartTime").toString()) * 1000;
							long now = Calendar.getInstance()
									.getTimeInMillis();
							long betweenTime = appointment - now;
							final String epgName = infoMap.get("epgName")
									.toString();
							scheMap.put("epgChannelLogo", logo);
							scheMap.put("channelNo", cNo);
							scheMap.put("epgNo", epgNo);
							scheMap.put("epgStartTime", appointment);
							scheMap.put("channelName", epgName);
							scheMap.put("epgDescription", "");
							scheMap.put("isSchedule", false);
							scheMap.put("isRecord", false);
							// addTimerTask raises idx alongside each list add, and removeTimerTask
							// lowers it alongside each remove. So this value is the index the new
							// entry will take.
							v.setTag(EpgScheduleController.getInstance().idx);
							// A programme that has already started gives betweenTime <= 0 and is
							// refused with the fail toast.
							if (betweenTime > 0) {
								isAppointment = true;
								timerImage
										.setImageResource(R.drawable.epg_info_timer_ordered);
								TimerTask timerTask = new TimerTask() {
									@Override
									public void run() {
										// Runs on the controller's Timer thread when the
										// programme's start time is reached.
										new EpgScheduleListViewAdapter(null,
												mContext, null, null,
												null).PlaySoundAndVibrator(
												epgName, epgNo + "", cNo);
									}
								};
								
								EpgScheduleController.getInstance()
										.addTimerTask(timerTask,
												betweenTime, epgNo + "",
												scheMap);
								Toast.makeText(
										mContext,
										getString(R.string.tv_epg_info_timer_success),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										mContext,
										getString(R.string.tv_epg_info_timer_fail),
										Toast.LENGTH_SHORT).show();
							}

						}
					} else {
						// In this branch the timer button acts as a play button for this channel.
						int channelNo = Integer.parseInt(infoMap.get("channelNo").toString());
						if(isRecording){
							Toast.makeText(mContext, getString(R.string.tv_isrecord_not_play), Toast.LENGTH_LONG).show();
						}else if(isOpenTimeshift){
							Toast.makeText(mContext, getString(R.string.tv_is_open_timeshift_not_play), Toast.LENGTH_LONG).show();
						}else{
							// Which extras are forwarded to the player depends on whether the
							// caller supplied playingIndex.
							int playingIndex = getIntent().getIntExtra("playingIndex", -1);
							Intent i = new Intent(mContext,TvPlayerActivity.class);
							if(playingIndex != -1){
								i.putExtra("playingIndex", playingIndex);
								i.putExtra("groupIdx", getIntent().getIntExtra("groupIdx", -1));
								i.putExtra("no", getIntent().getStringExtra("no"));
								i.putExtra("value",
										getIntent().getIntExtra("value", -1));
							}else{
								int channelCount = getIntent().getIntExtra("channelCount", 0);
								int  channelItemIndex = getIntent()
										.getIntExtra("pos", 0) ;
								i.putExtra("pos",channelItemIndex);
								i.putExtra("channelCount", channelCount);
							}
							i.putExtra("channelNo", channelNo);
							startActivity(i);
						}
					}

				}
				break;

			default:
				break;
			}
			return true;
		}

	};
	
	/**
	 * Registered only between onResume and onPause.
	 */
	private OtherCallback.GetChannelInfoCallback getChannelInfoCallback = new OtherCallback.GetChannelInfoCallback() {

		@Override
		public void exception(int executeCode) {

		}

		@Override
		public void call(final String data) {
			Log.d(TAG, "channelData:" + data);
			try {
				// Only the first epgList entry is used. With an empty list, epgNo stays 0, both
				// times stay 0 and the name falls back to the no-info text, so the page shows no
				// times and a play button.
				infoMap = new HashMap<String, Object>();
				JSONObject mChannelInfoJson = new JSONObject(data);
				String channelLogo = mChannelInfoJson.get("logo").toString();
				String channelName = mChannelInfoJson.get("channelName")
						.toString();
				String epgChannelNo = mChannelInfoJson.get("channelNo")
						.toString();
				String serviceId = mChannelInfoJson.get("channelServiceId")
						.toString();
				String epgChannelTpNo = mChannelInfoJson.get("channelTpNo")
						.toString();
				String channelEncrypt = mChannelInfoJson.get("channelEncrypt")
						.toString();
				JSONArray ja = (JSONArray) mChannelInfoJson.get("epgList");
				String epgName = getString(R.string.tv_epg_no_info);
				int epgNo = 0;
				String epgShorTxt = "";
				String epgInfoText ="";
				infoMap.put("epgEndTime", 0);
				infoMap.put("epgStartTime", 0);
				if (ja.length() != 0) {
					epgShorTxt = ja.getJSONObject(0).getString("epgShortDesc");
					epgInfoText = ja.getJSONObject(0).getString(
							"epgDescription");
					epgNo = Integer.parseInt(ja.getJSONObject(0).getString(
							"epgNo"));
					epgName = ja.getJSONObject(0).get("epgName").toString();
					infoMap.put("epgEndTime", ja.getJSONObject(0)
							.getString("epgEndTime").toString());
					infoMap.put(
							"epgStartTime",
							ja.getJSONObject(0).get("epgStartTime")
									.toString());
				}
				infoMap.put("channelLogo", channelLogo);
				infoMap.put("channelName", channelName);
				infoMap.put("epgName", epgName);
				infoMap.put("epgNo", epgNo);
				infoMap.put("channelTpNo", epgChannelTpNo);
				infoMap.put("epgDescription", epgInfoText);
				infoMap.put("epgShortDesc", epgShorTxt);
				infoMap.put("channelNo", epgChannelNo);
				infoMap.put("serviceId", serviceId);
				infoMap.put("channelEncrypt", channelEncrypt);
				setValueForPage();
				 // Re-justifies the description after setValueForPage has replaced the text.
				 TextJustification.justify(infoTxt,infoTxt.getWidth());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Registered only between onResume and onPause. It handles box status JSON that carries
	 * playFlag, msg and progNo.
	 */
	private MultiMediaStatusCallback.GetTvStatusCallback getTvStatusCallback = new MultiMediaStatusCallback.GetTvStatusCallback() {
		@Override
		public void getStatusCallback(String data) {
			Log.d(TAG, data);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(data);
				int playFlag = Integer.parseInt(jsonObj.get("playFlag")
						.toString());
				String msg = jsonObj.getString("msg");
				playChannelNo = Integer.parseInt(jsonObj.get("progNo")
						.toString());
				// Flags 0, 4, 6 and 7 only update the recording and timeshift state. Flag 2 opens
				// a lock screen or a prompt dialog, and flags 3 and 5 are shown as a toast.
				if(playFlag != 0 && playFlag != 4 && playFlag != 6 && playFlag != 7){
					if (playFlag == 2) {
						if (msg.contains("locked")) {
							Intent i = new Intent(mContext, RemoteActivity.class);
							i.putExtra("isLocked", true);
							startActivity(i);

						} else {
							// Only the dialog needs a timer: its buttons and countdown cancel it.
							final Timer timer = new Timer("epgInfoTimer");
							customBuilder =  new com.fenvofen.sm.view.CustomAlertDialog(mContext).getInstance();
							customBuilder
									.setTitle(R.string.extra_share_message)
									.setMessage(
											msg)
									.setPositiveButton(
											R.string.btn_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Reset so the next dialog counts down from 5 again.
													seconds = 5;
													timer.cancel();
													if(isStopRecording){
														mController.postKey(21);
													}
													mController.postKey(66);
													dialog.dismiss();
												}
											})
									.setNegativeButton(
											R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													seconds = 5;
													dialog.dismiss();
													timer.cancel();
													mController.postKey(4);
													mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv","start query status",null));
												}
											});
							// Touching outside the dialog does not close it, so one of the buttons
							// or the countdown must end it.
							final CustomAlertDialog dialog = customBuilder.create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							// Decides which button the handler relabels and what OK posts.
							if(msg.toLowerCase().contains("stop it")){
								isStopRecording = true;
							}else{
								isStopRecording = false;
							}
							// Only these prompts close themselves. The task runs at once and then
							// every second, counting 5 to 4, 3, 2, 1. On the fifth run, about 4 s
							// in, seconds reaches 0, and the task closes the dialog, resets the
							// count and stops the timer.
							if(isStopRecording || msg.contains("change") || msg.contains("record?")|| msg.toLowerCase().contains("start it")){
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										seconds--;
										if(seconds==0){
											seconds = 5;
											dialog.dismiss();
											timer.cancel();
										}else{
											Message msg = Message.obtain();
											mHandler.sendMessage(msg);
										}
									}
								}, 0, 1000);
							}
						}
					} else if(playFlag == 3 || playFlag == 5){
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					}
				}else{
					// Both flags are cleared first, so only the state reported in this message
					// stays set.
					isRecording = false;
					isOpenTimeshift = false;
					// 6: recording in progress, 7: timeshift open
					if(playFlag == 6){
						isRecording = true;
					}else if(playFlag == 7){
						isOpenTimeshift = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		 // Justifies the description using the text view's current width each time focus changes.
		 TextJustification.justify(infoTxt,infoTxt.getWidth());
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		if(mController != null){
			mController.setCallbacks(getChannelInfoCallback);
			mController.setCallbacks(getTvStatusCallback);
			// Asks the box to start reporting status, which feeds getTvStatusCallback.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv","start query status",null));
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		if(mController != null){
			// Removes the two callbacks registered in onResume.
			mController.removeCallbacks(getChannelInfoCallback);
			mController.removeCallbacks(getTvStatusCallback);
		}
		super.onPause();
	}

}
