/*
 * Builds a form that schedules a recording or a one-hour timer on a remote set-top box through the
 * shared SparkController, for one channel or one EPG event. onCreate registers two callbacks, then
 * setUpView loads the event map and requests the box's PVR setting. The reply arrives in
 * getPVRSettingCallback, which fills the date and time fields. Clicks on those fields open
 * pickers, the repeat switch turns the weekday buttons on or off, and either save button builds a
 * JSON timer and passes it to insertTimer. The box's next status reply is handled in
 * getTvStatusCallback, which acts only after a save has set isReadySave.
 */
package com.fenvofen.sm.tv;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback.GetTvStatusCallback;
import com.fenvofen.sm.callback.OtherCallback.GetPVRSettingCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.text.TextInputActivity;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.CustomAlertDialog.Builder;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.fenvofen.sm.view.SparkMobileActionBar.OnActionBarClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgNowRecordActivity extends Activity implements OnActionBarClickListener{
	
	private static String TAG = "EpgNowRecord===>";
	private Context mContext;
	private Intent intent;

	private LinearLayout mEpgNowRecordParentLayout;
	private LinearLayout mEpgNowRecordMainLayout;
	private LinearLayout mEpgNowRecordWeekBtnLayout;
	private LinearLayout mEpgNowRecordSwitchBgLayout;
	private Button mEpgNowRecordSaveBtn;
	private Button mEpgNowTimerSaveBtn;
	private TextView mEpgNowDateStartText;
	private TextView mEpgNowDateEndText;
	private TextView mEpgNowTimeStartText;
	private TextView mEpgNowTimeEndText;
	private EditText mEpgNowRecordNameEditText;
	private int windowWidth;
	private DatePickerDialog mDatePickerDialog;
	private TimePickerDialog mTimePickerDialog;
	/**
	 * Shared "yyyy-MM-dd" format for both date fields. The click handlers split that text on "-"
	 * and parse three integers, so the fields must keep this exact format.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 0 means no repeat and 1 means weekly repeat. The switch click flips it. It is sent as
	 * timerIsRepeat, and when it is 0 it is also written into all seven weekday fields.
	 */
	private int repeatType = 0;
	/**
	 * One calendar shared by all four pickers and the PVR callback. The PVR callback reads its
	 * current time and then adds recordDuration to it, so after that reply it holds the end moment
	 * rather than the creation time.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Keys read from this map: epgNo, epgName, channelName, channelNo, channelTpNo and, for EPG
	 * events, epgStartTime and epgEndTime in epoch seconds.
	 */
	private Map<String, Object> infoMap;
	
	private int epgNo;
	/**
	 * Sent as timerIsEpg. Only the PVR callback sets it (0 for a plain channel, 1 for an EPG
	 * event), so it keeps the default 0 until that reply arrives.
	 */
	private int epgFlag;
	/**
	 * 1 after the timer button and 2 after the record button. The status callback reads it to
	 * choose the success toast.
	 */
	private int jumpMode;
	/**
	 * Kept as a field so the handler can rewrite the dialog's button label on every countdown
	 * tick.
	 */
	private Builder customBuilder;
	private Handler mHandler;
	/**
	 * Countdown value shown on the dialog button. Every path that ends the dialog resets it to 5.
	 */
	private int seconds = 5;
	/**
	 * Set only after insertTimer is called and cleared on the first status reply, so status
	 * callbacks that do not follow a save are ignored.
	 */
	private boolean isReadySave = false;
	/**
	 * Chooses which dialog button shows the countdown. When it is true, OK also sends postKey(21)
	 * before postKey(66).
	 */
	private boolean isStopRecording = false;
	
	private SparkController mController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.epg_now_record);
		mContext = this;
		mController = SparkRemoteControlService.getController(mContext);
		// Both callbacks are registered before setUpView calls getPVRSetting, so the reply has a
		// listener. onDestroy removes them.
		mController.setCallbacks(getTvStatusCallback);
		mController.setCallbacks(getPVRSettingCallback);
		setUpView();
		super.onCreate(savedInstanceState);
	}

	private void setUpView(){
		SparkMobileActionBar actionBar = (SparkMobileActionBar)findViewById(R.id.epgNowRecordSettingActionBar);
		actionBar.setViewResource(getString(R.string.tv_timer), 0);
		intent = getIntent();
		// -1 is the default when no index was passed. In that case the map comes from the
		// "infoMap" serializable extra instead of EpgMainActivity.channelList.
		int pos = intent.getIntExtra("pos", -1);
		if(pos != -1){
			infoMap = EpgMainActivity.channelList.get(pos);
		}else{
			infoMap = (Map<String, Object>)intent.getSerializableExtra("infoMap");
		}
		// The map must hold epgNo, which is parsed from its string form. A positive value uses the
		// event name as the default timer name, and otherwise the channel name is used.
		epgNo = Integer.parseInt(infoMap.get("epgNo").toString());
		String tiemrEventName;
		if(epgNo > 0){
			tiemrEventName = infoMap.get("epgName").toString();
		}else{
			tiemrEventName = infoMap.get("channelName").toString();
		}
		mEpgNowRecordNameEditText = (EditText)findViewById(R.id.epgNowRecordEditText);
		mEpgNowRecordNameEditText.setText(tiemrEventName);
		// Puts the cursor after the prefilled name so typing appends to it.
		mEpgNowRecordNameEditText.setSelection(tiemrEventName.length());
		mEpgNowRecordParentLayout = (LinearLayout)findViewById(R.id.epgNowRecordParentLayout);
		mEpgNowRecordMainLayout = (LinearLayout)findViewById(R.id.epgNowRecordMainLayout);
		mEpgNowRecordSwitchBgLayout = (LinearLayout)findViewById(R.id.recordSwitchBgLayout);
		mEpgNowRecordSwitchBgLayout.setOnClickListener(onClickListener);
		
		windowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// The parent is one and a third window widths wide with height 0 and weight 7, while the
		// main layout gets exactly one width. With a width of 1080, the parent is 1440 and the
		// main layout is 1080.
		LayoutParams parentParams = new LayoutParams(windowWidth + windowWidth/3,
				0,7f);
		LayoutParams mainListParams = new LayoutParams(windowWidth, LayoutParams.MATCH_PARENT);
		LayoutParams btnListParams = new LayoutParams(windowWidth/3, LayoutParams.MATCH_PARENT);
		mEpgNowRecordParentLayout.setLayoutParams(parentParams);
		mEpgNowRecordMainLayout.setLayoutParams(mainListParams);

		mEpgNowDateStartText = (TextView)findViewById(R.id.epgNowRecordDateStartText);
		mEpgNowDateEndText = (TextView)findViewById(R.id.epgNowRecordDateEndText);
		mEpgNowTimeStartText = (TextView)findViewById(R.id.epgNowRecordTimeStartText);
		mEpgNowTimeEndText = (TextView)findViewById(R.id.epgNowRecordTimeEndText);
		mEpgNowRecordSaveBtn = (Button)findViewById(R.id.epgNowRecordSaveBtn);
		mEpgNowTimerSaveBtn = (Button)findViewById(R.id.epgNowTimerSaveBtn);
		mEpgNowDateStartText.setOnClickListener(onClickListener);
		mEpgNowDateEndText.setOnClickListener(onClickListener);
		mEpgNowTimeStartText.setOnClickListener(onClickListener);
		mEpgNowTimeEndText.setOnClickListener(onClickListener);
		mEpgNowRecordSaveBtn.setOnClickListener(onClickListener);
		mEpgNowTimerSaveBtn.setOnClickListener(onClickListener);
		
		// The date and time fields keep their layout text until the PVR reply fills them.
		mController.getPVRSetting();
		mEpgNowRecordWeekBtnLayout = (LinearLayout)findViewById(R.id.epgNowRecordWeekBtnLayout);
		// The Handler is built on the UI thread. The countdown TimerTask runs on the Timer's own
		// thread and sends empty messages here, so the button label changes on the UI thread.
		mHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				// Produces a label such as "OK -4s" on the positive button, or the same pattern on
				// the negative button when stopping a recording.
				if(!isStopRecording){
					customBuilder.setPositiveButtonText(getString(R.string.btn_ok) + " -" + seconds + "s");
				}else{
					customBuilder.setNegativeButtonText(getString(R.string.btn_cancel) + " -" + seconds + "s");
				}
				return false;
			}
			
		});
	}
	
	private OnClickListener onClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Takes focus away from the name field before any click is handled.
			mEpgNowRecordNameEditText.clearFocus();
			if(v.getId() == R.id.epgNowRecordSaveBtn || v.getId() == R.id.epgNowTimerSaveBtn){
				JSONObject insertJsonObj = new JSONObject();
				try{
					boolean isSelectWeek = false;
					// In weekly mode, each child button's tag under epgNowRecordWeekBtnLayout
					// holds 0 or 1, set when the switch is toggled. Children 0 to 6 map to Sun
					// through Sat.
					if(repeatType == 1){
						for(int i = 0; i < mEpgNowRecordWeekBtnLayout.getChildCount(); i ++){
							Button weekBtn = (Button)mEpgNowRecordWeekBtnLayout.getChildAt(i);
							int isSelectRepeat = Integer.parseInt(weekBtn.getTag(R.id.epgNowRecordWeekBtnLayout).toString());
							switch (i) {
							case 0:
								insertJsonObj.put("timerSelectSun", isSelectRepeat);
								break;
							case 1:
								insertJsonObj.put("timerSelectMon", isSelectRepeat);
								break;
							case 2:
								insertJsonObj.put("timerSelectTue", isSelectRepeat);
								break;
							case 3:
								insertJsonObj.put("timerSelectWed", isSelectRepeat);
								break;
							case 4:
								insertJsonObj.put("timerSelectThu", isSelectRepeat);
								break;
							case 5:
								insertJsonObj.put("timerSelectFri", isSelectRepeat);
								break;
							case 6:
								insertJsonObj.put("timerSelectSat", isSelectRepeat);
								break;
							default:break;
							}
							// repeatType is 1 here, so this becomes true once any day's flag is 1.
							// If no day is selected, a toast is shown and nothing is sent.
							if(isSelectRepeat == repeatType)
								isSelectWeek = true;
						}
						if(!isSelectWeek){
							Toast.makeText(mContext, getString(R.string.tv_record_select_day), Toast.LENGTH_LONG).show();
							return;
						}
					}else{
						// With repeat off, all seven day fields carry 0.
						insertJsonObj.put("timerSelectSun", repeatType);
						insertJsonObj.put("timerSelectMon", repeatType);
						insertJsonObj.put("timerSelectTue", repeatType);
						insertJsonObj.put("timerSelectWed", repeatType);
						insertJsonObj.put("timerSelectThu", repeatType);
						insertJsonObj.put("timerSelectFri", repeatType);
						insertJsonObj.put("timerSelectSat", repeatType);
					}
					// Joins the date and time text into a local "yyyy-MM-dd HH:mm" string. A parse
					// failure lands in the catch below and aborts the save.
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String dateStart = mEpgNowDateStartText.getText().toString();
					String dateEnd = mEpgNowDateEndText.getText().toString();
					String timeStart = mEpgNowTimeStartText.getText().toString();
					String timeEnd = mEpgNowTimeEndText.getText().toString();
					Date ds;
					Date de;
					ds = sf.parse(dateStart + " " + timeStart);
					de = sf.parse(dateEnd + " " + timeEnd);
					long startTime = ds.getTime();
					long endTime = de.getTime();
					
					switch (v.getId()) {
					case R.id.epgNowTimerSaveBtn:
						jumpMode = 1;
						// The timer button ignores the end fields and sets the end to start plus
						// 3,600,000 ms, which is one hour. For example, a start of 20:00 gives an
						// end of 21:00.
						endTime = startTime + 3600000;
						break;
					default:
						jumpMode = 2;
						break;
					}
					
					int progNo = Integer.parseInt(infoMap.get("channelNo").toString());
					String eventName = mEpgNowRecordNameEditText.getText().toString();
					String channelTpNo = infoMap.get("channelTpNo").toString();

					insertJsonObj.put("timerProgNo", progNo);
					insertJsonObj.put("timerEventId", epgNo);
					// Times are sent as epoch seconds. Parsing yields whole minutes, so dividing
					// by 1000 loses nothing.
					insertJsonObj.put("timerStartTime", startTime/1000);
					insertJsonObj.put("timerEndTime", endTime/1000);
					insertJsonObj.put("timerStartClock", 0);
					insertJsonObj.put("timerEndClock", 0);
					insertJsonObj.put("timerTpNo", channelTpNo);
					insertJsonObj.put("timerJumpMode", jumpMode);
					insertJsonObj.put("timerIsRepeat", repeatType);
					insertJsonObj.put("timerProgType", 0);
					insertJsonObj.put("timerIsEpg", epgFlag);
					insertJsonObj.put("timerExtime", 0);
					insertJsonObj.put("timerTunerNo", 0);
					insertJsonObj.put("timerEventName", eventName);
					insertJsonObj.put("jump_current_state", 0);
					insertJsonObj.put("timer_start_now", 0);
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				mController.insertTimer(insertJsonObj.toString());	
				// Set after sending, so the next status reply is taken as the result of this save.
				isReadySave = true;
				Toast.makeText(mContext, getString(R.string.tv_time_record_saving), Toast.LENGTH_LONG).show();
			}else if(v.getId() == R.id.epgNowRecordDateStartText){
				// The month in the text runs from 1 to 12, but DatePickerDialog expects 0 to 11,
				// hence the -1 below.
				String[] startDateArr = mEpgNowDateStartText.getText().toString().split("-");
				int startDateYear = Integer.parseInt(startDateArr[0]);
				int startDateMonth = Integer.parseInt(startDateArr[1]);
				int startDateDay = Integer.parseInt(startDateArr[2]);
				mDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Changes only the shared calendar's date. The save path reads the field
						// text, not the calendar.
						mCalendar.set(year, monthOfYear, dayOfMonth);
						mEpgNowDateStartText.setText(sdf.format(mCalendar.getTime()));
					}
				}, startDateYear, startDateMonth - 1, startDateDay);
				mDatePickerDialog.show();
			}else if(v.getId() == R.id.epgNowRecordDateEndText){
				String[] endDateArr = mEpgNowDateEndText.getText().toString().split("-");
				int endDateYear = Integer.parseInt(endDateArr[0]);
				int endDateMonth = Integer.parseInt(endDateArr[1]);
				int endDateDay = Integer.parseInt(endDateArr[2]);
				mDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						mCalendar.set(year, monthOfYear, dayOfMonth);
						mEpgNowDateEndText.setText(sdf.format(mCalendar.getTime()));
					}
				}, endDateYear, endDateMonth - 1, endDateDay);
				mDatePickerDialog.show();
			}else if(v.getId() == R.id.epgNowRecordTimeStartText){
				String timeStartStr = mEpgNowTimeStartText.getText().toString();
				String[] timeStartArr = timeStartStr.split(":");
				int hour = Integer.parseInt(timeStartArr[0]);
				int min = Integer.parseInt(timeStartArr[1]);
				mTimePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mCalendar.set(Calendar.MINUTE, minute);
						// Zero-pads each part, so hour 7 and minute 5 become "07:05" and match the
						// HH:mm parse used on save.
						mEpgNowTimeStartText.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
								+ ":" + (minute < 10 ? "0" + minute : minute));
					}
				}, hour, min, true);
				mTimePickerDialog.show();
			}else if(v.getId() == R.id.epgNowRecordTimeEndText){
				String timeEndStr = mEpgNowTimeEndText.getText().toString();
				String[] timeEndArr = timeEndStr.split(":");
				int hour = Integer.parseInt(timeEndArr[0]);
				int min = Integer.parseInt(timeEndArr[1]);
				mTimePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mCalendar.set(Calendar.MINUTE, minute);
						mEpgNowTimeEndText.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
								+ ":" + (minute < 10 ? "0" + minute : minute));
					}
				}, hour, min, true);
				mTimePickerDialog.show();
			}else if(v.getId() == R.id.recordSwitchBgLayout){
				// Removes both children and adds them back in swapped order, so the image sits
				// before the text when off and after it when on.
				LinearLayout recordSwitchLayout = (LinearLayout)v;
				TextView recordSwitchTxt = (TextView)recordSwitchLayout.findViewById(R.id.recordSwitchText);
				ImageView recordSwitchImg = (ImageView)recordSwitchLayout.findViewById(R.id.recordSwitchImg);
				recordSwitchLayout.removeAllViews();
				if(repeatType == 1){
					repeatType = 0;
					recordSwitchTxt.setText(getString(R.string.photo_control_off));
					recordSwitchLayout.addView(recordSwitchImg);
					recordSwitchLayout.addView(recordSwitchTxt);
					recordSwitchLayout.setBackgroundResource(R.drawable.photo_airshow_control_button_off);
					// The date fields are enabled when repeat is off, and disabled and dimmed to
					// 0.4 alpha when it is on.
					mEpgNowDateStartText.setEnabled(true);
					mEpgNowDateEndText.setEnabled(true);
					mEpgNowDateStartText.setAlpha(1.0f);
					mEpgNowDateEndText.setAlpha(1.0f);
					
				}else{
					repeatType = 1;
					recordSwitchTxt.setText(getString(R.string.photo_control_on));
					recordSwitchLayout.addView(recordSwitchTxt);
					recordSwitchLayout.addView(recordSwitchImg);
					recordSwitchLayout.setBackgroundResource(R.drawable.photo_airshow_control_button_on);
					mEpgNowDateStartText.setEnabled(false);
					mEpgNowDateEndText.setEnabled(false);
					mEpgNowDateStartText.setAlpha(0.4f);
					mEpgNowDateEndText.setAlpha(0.4f);
				}
				// Every toggle clears each day's selection flag to 0 and stores the child index as
				// the plain tag for weekOnClickListener. The buttons are enabled only in weekly
				// mode.
				for(int i = 0; i < mEpgNowRecordWeekBtnLayout.getChildCount(); i ++){
					Button weekBtn = (Button)mEpgNowRecordWeekBtnLayout.getChildAt(i);
					weekBtn.setEnabled(repeatType == 1);
					weekBtn.setTag(i);
					weekBtn.setTag(R.id.epgNowRecordWeekBtnLayout, 0);
					if(repeatType == 0){
						// Index 0 gets the left-edge drawable, 1 to 5 the middle one, and 6 or
						// above the right-edge one.
						if(i == 0){
							weekBtn.setBackgroundResource(R.drawable.music_select_button_left_nor);
						}else if(i > 0 && i < 6){
							weekBtn.setBackgroundResource(R.drawable.music_select_button_nor);
						}else{
							weekBtn.setBackgroundResource(R.drawable.music_select_button_right_nor);
						}
						weekBtn.setTextColor(Color.parseColor("#7FFFFFFF"));
					}
					weekBtn.setOnClickListener(weekOnClickListener);
				}
			}
		}
	};

	private GetTvStatusCallback getTvStatusCallback = new GetTvStatusCallback(){
		@Override
		public void getStatusCallback(String data) {
			// Handles only the first reply after a save. Clearing the flag first means a second
			// reply is ignored.
			if(isReadySave){
				isReadySave = false;
				try {
					JSONObject jsonObj = new JSONObject(data);
					int playFlag = Integer.parseInt(jsonObj.get("playFlag").toString());
					String msg = jsonObj.getString("msg");
					final Timer timer = new Timer("recordTimer");
					boolean countdownStarted = false;
					// playFlag 0, 6 and 7 count as success and close the screen. 2 shows the box's
					// message, 5 shows it as a toast, and any other value does nothing.
					switch (playFlag) {
					case 0:
					case 6:
					case 7:
						if(jumpMode == 2){
							Toast.makeText(mContext, getString(R.string.tv_record_save_success), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, getString(R.string.tv_record_timer_save_success), Toast.LENGTH_SHORT).show();
						}
						finish();
						break;
					case 2:
						// A message containing "locked" opens TextInputActivity instead of a
						// dialog.
						if(msg.contains("locked")){
							Intent i = new Intent(mContext, TextInputActivity.class);
							startActivity(i);
						}else{
							customBuilder = new CustomAlertDialog(mContext).getInstance();
							customBuilder.setTitle(R.string.extra_share_message).setMessage(msg)
								.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// OK stops the countdown, sends the key codes shown,
										// dismisses the dialog and closes the activity.
										seconds = 5;
										timer.cancel();
										if(isStopRecording){
											mController.postKey(21);
										}
										mController.postKey(66);
										dialog.dismiss();
										finish();
									}
								}).setNegativeButton(R.string.cancel, 
										new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,
											int which) {
										seconds = 5;
										dialog.dismiss();
										timer.cancel();
										// Cancel keeps the activity open. It sends postKey(4) and
										// asks the box, through setSTBMediaCtrl, to start status
										// queries again.
										mController.postKey(4);
										mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv", "start query status", null));
									}
								});
							final CustomAlertDialog dialog = customBuilder.create();
							// Touching outside does not dismiss the dialog, so only a button or
							// the countdown ends it.
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							if(msg.toLowerCase().contains("stop it")){
								isStopRecording = true;
							}else{
								isStopRecording = false;
							}
							// count down once per second and close the dialog when it reaches zero
							if(isStopRecording || msg.contains("change") || msg.contains("record?") || msg.toLowerCase().contains("start it")){
								countdownStarted = true;
								// Runs at once and then every 1000 ms on the Timer thread.
								// Starting from 5, ticks one to four show 4 down to 1 through the
								// handler, and the fifth tick reaches 0, dismisses the dialog,
								// cancels the timer and finishes.
								timer.schedule(new TimerTask(){
									@Override
									public void run() {
										seconds--;
										if(seconds == 0){
											seconds = 5;
											dialog.dismiss();
											timer.cancel();
											finish();
										}else{
											Message msg = Message.obtain();
											mHandler.sendMessage(msg);
										}
									}
									
								}, 0, 1000);
							}
						}
						break;
					case 5:
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
						break;
					default:break;
					}
					// Cancels the unused Timer so its thread does not linger.
					if(!countdownStarted){
						timer.cancel();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private GetPVRSettingCallback getPVRSettingCallback = new GetPVRSettingCallback(){
		// Error codes are ignored, so the fields keep their layout text.
		public void handleException(int retCode) {};
		public void getPVRSetting(String data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				// Both dates start as the shared calendar's date, normally the time the activity
				// was created.
				mEpgNowDateStartText.setText(sdf.format(mCalendar.getTime()));
				mEpgNowDateEndText.setText(sdf.format(mCalendar.getTime()));;
				// Without an EPG event, the recording starts now and lasts recordDuration minutes
				// from the PVR setting. For example, 23:50 with a duration of 120 gives an end of
				// 01:50.
				if(epgNo == 0){
					epgFlag = 0;
					int startHour = mCalendar.get(Calendar.HOUR_OF_DAY);
					int startMinute = mCalendar.get(Calendar.MINUTE);
					String startTimeText = (startHour < 10 ? "0" + startHour : startHour) + ":" 
											+ (startMinute < 10 ? "0" + startMinute : startMinute);
					int duration = jsonObj.getInt("recordDuration");
					// This changes the shared calendar, which afterwards holds the end time.
					mCalendar.add(Calendar.MINUTE, duration);
					int endHour = mCalendar.get(Calendar.HOUR_OF_DAY);
					int endMinute = mCalendar.get(Calendar.MINUTE);
					String endTimeText = (endHour < 10 ? "0" + endHour : endHour) + ":" 
											+ (endMinute < 10 ? "0" + endMinute : endMinute);
					mEpgNowTimeStartText.setText(startTimeText);
					mEpgNowTimeEndText.setText(endTimeText);
				}else{
					epgFlag = 1;
					// The EPG times are epoch seconds, multiplied by 1000 to give the milliseconds
					// that SimpleDateFormat formats in local time.
					long epgStartTime = Long.parseLong(infoMap.get("epgStartTime").toString()) * 1000;
					long epgEndTime = Long.parseLong(infoMap.get("epgEndTime").toString()) * 1000;
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					String epgStartTimeTxt = format.format(epgStartTime);
					String epgEndTimeTxt = format.format(epgEndTime);
					mEpgNowTimeStartText.setText(epgStartTimeTxt);
					mEpgNowTimeEndText.setText(epgEndTimeTxt);
					mEpgNowDateStartText.setText(sdf.format(epgStartTime));
					mEpgNowDateEndText.setText(sdf.format(epgEndTime));
					// Equal start and end clock times are read as a full day. In that case the end
					// date is set to the day after the event start date.
					if(epgEndTimeTxt.equals(epgStartTimeTxt)){
						Calendar ec = Calendar.getInstance();
						ec.setTimeInMillis(epgStartTime);
						ec.add(Calendar.DAY_OF_YEAR, 1);
						mEpgNowDateEndText.setText(sdf.format(ec.getTime()));
					}
				}
				// Parses the filled fields back to check whether the end falls before the start.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String dateStart = mEpgNowDateStartText.getText().toString();
				String dateEnd = mEpgNowDateEndText.getText().toString();
				String timeStart = mEpgNowTimeStartText.getText().toString();
				String timeEnd = mEpgNowTimeEndText.getText().toString();
				try {
					Date ds = sf.parse(dateStart + " " + timeStart);
					Date de =  sf.parse(dateEnd + " " + timeEnd);
					long startTime = ds.getTime();
					long endTime = de.getTime();
					// The end date moves to the day after the current date, not after the start
					// field. In the 23:50 plus 120 minute example, the end date becomes tomorrow,
					// giving 01:50 on the next day.
					if(endTime < startTime){
						Calendar ec = Calendar.getInstance();
						ec.add(Calendar.DAY_OF_YEAR, 1);
						mEpgNowDateEndText.setText(sdf.format(ec.getTime()));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Toggles one weekday's selection flag. 0 becomes 1 with the pressed drawable and white text,
	 * and 1 becomes 0 with the normal drawable and translucent text. The index chooses the left,
	 * middle or right drawable.
	 */
	private OnClickListener weekOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			mEpgNowRecordNameEditText.clearFocus();
			Button btn = (Button)v;
			// The plain tag is the child index set by the switch handler. Clicking before the
			// switch has set it would fail to parse.
			int idx = Integer.parseInt(v.getTag().toString());
			int isSelected = Integer.parseInt(v.getTag(R.id.epgNowRecordWeekBtnLayout).toString());
			if(isSelected == 0){
				if(idx == 0){
					btn.setBackgroundResource(R.drawable.music_select_button_left_press);
				}else if(idx > 0 && idx < 6){
					btn.setBackgroundResource(R.drawable.music_select_button_press);
				}else{
					btn.setBackgroundResource(R.drawable.music_select_button_right_press);
				}
				btn.setTag(R.id.epgNowRecordWeekBtnLayout,1);
				btn.setTextColor(Color.WHITE);
			}else{
				if(idx == 0){
					btn.setBackgroundResource(R.drawable.music_select_button_left_nor);
				}else if(idx > 0 && idx < 6){
					btn.setBackgroundResource(R.drawable.music_select_button_nor);
				}else{
					btn.setBackgroundResource(R.drawable.music_select_button_right_nor);
				}
				btn.setTag(R.id.epgNowRecordWeekBtnLayout,0);
				btn.setTextColor(Color.parseColor("#7FFFFFFF"));
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Removes both callbacks so the shared controller no longer calls into this destroyed
		// activity.
		if(mController != null){
			mController.removeCallbacks(getTvStatusCallback);
			mController.removeCallbacks(getPVRSettingCallback);
		}
		super.onDestroy();
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		
	}
}
