/*
 * Shows one channel's programme guide for a chosen day and lets the user open a programme's
 * details, watch the airing programme on the phone, or set and cancel a reminder. The channel
 * comes from the intent. A day range is sent through SparkController, and the JSON reply arrives
 * in getEpgListByParam, which fills the list with an adapter that is handed mHandler. That handler
 * slides a per-row menu in beside the tapped row and also updates the countdown label of the
 * status dialog. Status replies, requested on each resume, set the recording and timeshift flags
 * that gate playback, and both controller callbacks are registered in onResume and removed in
 * onPause.
 */
package com.fenvofen.sm.tv;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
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
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wide parent layout holds the main list and the date list side by side; moveDateLayout slides
 * both so the date list can come on screen at the right.
 */
public class EpgNowScheduleActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener {

	private Context mContext;

	private LayoutInflater mInflater = null;

	private SparkController mController;

	private ListView mEpgNowScheListView, mEpgNowScheDateListView;

	private LinearLayout mEpgNowScheParentLayout, mEpgNowScheMainListLayout,
			mEpgNowScheDateListLayout, mEpgNowScheItemMoreLayout,
			mEpgNowScheItemInfoLayout, mEpgNowScheItemTimerLayout;

	private ImageButton mEpgNowScheduleDateBtn;

	private TextView mEpgNowScheduleDateText;

	private ProgressBar mEpgNowScheProgressBar;

	private Handler mHandler;

	/**
	 * True while the date list is slid on screen; moveDateLayout reads and flips it on each call.
	 */
	private boolean isShowScheduleDateLayout = false;
	/**
	 * State of the programme whose item menu opened last: isAppointment says a reminder exists for
	 * it, isWatch that it airs now; the timer entry's click branch reads both.
	 */
	private boolean isAppointment = false;
	private boolean isWatch = false;
	/**
	 * Set only by getTvStatusCallback from playFlag 6 and 7; while either is true the play branch
	 * shows a toast instead of starting TvPlayerActivity.
	 */
	private boolean isRecording = false;
	private boolean isOpenTimeshift = false;
	/**
	 * True when the last status dialog message contains "stop it"; it moves the countdown label to
	 * the negative button and makes the positive button post key 21 before 66.
	 */
	private boolean isStopRecording = false;
	/**
	 * Screen width in pixels, and also the x at which the item menu sits fully off screen to the
	 * right.
	 */
	private int windowWidth;

	private CustomAlertDialog.Builder customBuilder;

	/**
	 * Request body reused for every day: the date list only overwrites startTime and endTime, so
	 * startIndex, count, serviceId and channelTpNo stay as set in setUpViews.
	 */
	private JSONObject jsonParam = new JSONObject();

	private LoadImage loadImage;

	/**
	 * Screen y of the top of the programme list, refreshed on each focus change; subtracting it
	 * turns a row's screen y into the menu's y. Example: a row at y 600 with initY 355 puts the
	 * menu at 245.
	 */
	private float initY = 355f;

	/**
	 * Last no-schedule toast, kept so that choosing a new date can cancel it.
	 */
	private Toast toast;

	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyy/MM/dd");

	private String weekTime, epgChannelLogo;

	private static final String TAG = "epgSchedule==========>";

	/**
	 * infoMap is the channel shown; itemInfoMap is the programme whose menu opened last, and the
	 * info entry adds channel fields to it.
	 */
	private Map<String, Object> infoMap, itemInfoMap;

	/**
	 * Countdown shared by the dialog's timer thread and mHandler; each path that ends the dialog
	 * puts it back to 5.
	 */
	private int seconds = 5;// dialog timer dismiss

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.epg_now_schedule);
		// Must run after setContentView, since every findViewById in setUpViews needs the inflated
		// layout.
		setUpViews();
	}

	private void setUpViews() {
		mContext = EpgNowScheduleActivity.this;
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mController = SparkRemoteControlService.getController(mContext);

		// Set up ActionBar
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.epgNowScheduleSettingActionBar);
		actionBar.setViewResource(getString(R.string.tv_epg_schedule), 0);

		mEpgNowScheListView = (ListView) findViewById(R.id.epgNowScheduleListView);
		mEpgNowScheListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Any scroll state change hides the item menu, since the menu's y stays where the
				// row was when it opened.
				setItemMenuGone();
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

		mEpgNowScheDateListView = (ListView) findViewById(R.id.epgNowScheduleDateListView);

		mEpgNowScheProgressBar = (ProgressBar) findViewById(R.id.epgNowScheduleProgressBar);

		mEpgNowScheParentLayout = (LinearLayout) findViewById(R.id.epgNowScheduleParentLayout);
		mEpgNowScheMainListLayout = (LinearLayout) findViewById(R.id.epgNowScheduleMainLayout);
		mEpgNowScheDateListLayout = (LinearLayout) findViewById(R.id.epgNowScheduleDateLayout);
		mEpgNowScheduleDateText = (TextView) findViewById(R.id.epgNowScheduleDateText);
		mEpgNowScheItemMoreLayout = (LinearLayout) findViewById(R.id.epgNowScheItemMoreLayout);

		mEpgNowScheItemInfoLayout = (LinearLayout) findViewById(R.id.epgNowScheItemMoreInfoLayout);
		mEpgNowScheItemTimerLayout = (LinearLayout) findViewById(R.id.epgNowScheItemMoreTimerLayout);
		mEpgNowScheItemTimerLayout.setOnClickListener(onClickListener);
		mEpgNowScheItemInfoLayout.setOnClickListener(onClickListener);

		// The layout is displayed outside.
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The item menu starts at x = windowWidth, just past the right edge; the handler and
		// setItemMenuGone treat that exact x as hidden.
		mEpgNowScheItemMoreLayout.setX(windowWidth);

		// Example with windowWidth 1080: parent 1440 wide, main list 1080, date list (int)(1080 /
		// 2.5) = 432; moveDateLayout later shifts the layouts by that same 432.
		LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
				windowWidth + windowWidth / 3, 0, 7f);

		LinearLayout.LayoutParams mainListParams = new LinearLayout.LayoutParams(
				windowWidth, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams dateListParams = new LinearLayout.LayoutParams(
				(int) (windowWidth / 2.5),
				LinearLayout.LayoutParams.FILL_PARENT);

		mEpgNowScheParentLayout.setLayoutParams(parentParams);
		mEpgNowScheMainListLayout.setLayoutParams(mainListParams);
		mEpgNowScheDateListLayout.setLayoutParams(dateListParams);

		Intent intent = this.getIntent();
		// pos indexes EpgMainActivity.channelList; without it, the channel map must come as the
		// serializable infoMap extra. Either way the map needs channelLogo, channelName,
		// serviceId, channelTpNo and channelNo, because calling toString on a missing key throws.
		int pos = intent.getIntExtra("pos", -1);
		if (pos != -1) {
			infoMap = EpgMainActivity.channelList.get(pos);
		} else {
			@SuppressWarnings("unchecked")
			Map<String, Object> Map = (Map<String, Object>) intent
					.getSerializableExtra("infoMap");
			infoMap = Map;
		}

		ImageView scheImgLogo = (ImageView) findViewById(R.id.epgNowScheduleChannelLogoImg);
		epgChannelLogo = infoMap.get("channelLogo").toString();
		scheImgLogo.setTag(epgChannelLogo);
		loadImage = new LoadImage(mContext);
		loadImage.loadImage(epgChannelLogo, scheImgLogo);

		TextView scheChannelName = (TextView) findViewById(R.id.epgNowScheduleChannelNameText);
		scheChannelName.setText(infoMap.get("channelName").toString());

		String serviceId = infoMap.get("serviceId").toString();// sid
		String tpNo = infoMap.get("channelTpNo").toString();// tp no

		mEpgNowScheduleDateBtn = (ImageButton) findViewById(R.id.epgNowScheduleDateBtn);
		mEpgNowScheduleDateBtn.setOnClickListener(onClickListener);

		// Set up SparkController
		mController.setCallbacks(getEpgListByParam);

		// Request the schedule from the start to the end of today
		try {
			Date date = new Date();
			weekTime = mSimpleDateFormat.format(date);

			String startText = weekTime.toString() + " 00:00:00";
			String endText = weekTime.toString() + " 23:59:59";
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			long end = format.parse(endText).getTime();
			long start = format.parse(startText).getTime();

			// Asks for at most 100 entries, starting at index 0, within that day's range.
			jsonParam.put("startIndex", 0);
			jsonParam.put("count", 100);
			jsonParam.put("serviceId", serviceId);
			jsonParam.put("channelTpNo", tpNo);
			// Bounds are in seconds: midnight up to 23:59:59 plus one second, so endTime equals
			// the next midnight, a span of 86400 on a normal day.
			jsonParam.put("startTime", start / 1000);
			jsonParam.put("endTime", end / 1000 + 1);

			Log.d(TAG, jsonParam.toString());
			// The reply arrives later in getEpgListByParam.
			mController.getEpgListByParam(jsonParam.toString());
		} catch (Exception e) {

			Log.e(TAG, "now play error==" + e.getMessage());
			e.printStackTrace();
		}

		// Fills the seven-day list and attaches the item click listener to both lists.
		initDateListView();

		// Two kinds of message arrive. arg1 == -2 is a countdown tick from the status dialog
		// timer. Any other arg1 is a tapped row's screen y, with its programme map in obj, posted
		// through the adapter that receives this handler.
		mHandler = new Handler(new Handler.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean handleMessage(Message msg) {
				int y = msg.arg1;
				if (y == -2) {
					// Only the button label changes here; the dismiss itself happens in the timer
					// task.
					if (!isStopRecording) {
						customBuilder.setPositiveButtonText(getString(R.string.btn_ok)
								+ " -" + seconds + "s");
					} else {
						customBuilder.setNegativeButtonText(getString(R.string.btn_cancel)
								+ " -" + seconds + "s");
					}
				} else {
					itemInfoMap = (Map<String, Object>) msg.obj;
					final float itemMenuY = y - initY;
					// Open position: the menu's right edge flush with the screen's right edge.
					final int x = windowWidth
							- mEpgNowScheItemMoreLayout.getWidth();

					long nowTime = Calendar.getInstance().getTimeInMillis();
					// Programme times arrive in seconds and are scaled to milliseconds to compare
					// with the clock; a programme counts as airing only strictly between its start
					// and end.
					final long epgStartTime = Long.parseLong(itemInfoMap.get(
							"epgStartTime").toString()) * 1000;
					final long epgEndTime = Long.parseLong(itemInfoMap.get(
							"epgEndTime").toString()) * 1000;
					if (nowTime > epgStartTime && nowTime < epgEndTime) {// is
																			// watch
						isWatch = true;
					} else {
						isWatch = false;
					}

					String epgNo = itemInfoMap.get("epgNo").toString();
					// The reminder state is looked up by epgNo in EpgScheduleController, so the
					// icon reflects any reminder already registered for that programme.
					isAppointment = EpgScheduleController.getInstance()
							.isAlreadyAppointment(epgNo);
					
					// The first child of the timer layout is the icon that shows the watch,
					// reminder-set or set-reminder state.
					final ImageView infoTimerImg = (ImageView) mEpgNowScheItemTimerLayout
							.getChildAt(0);

					// Exactly windowWidth means hidden, so the menu slides straight in; any other
					// x, open or mid-slide, goes to the hide-then-show branch.
					if (mEpgNowScheItemMoreLayout.getX() == windowWidth) {

						// first show
						mEpgNowScheItemMoreLayout.setY(itemMenuY);
						mEpgNowScheItemMoreLayout.setVisibility(View.VISIBLE);

						PropertyValuesHolder toX = PropertyValuesHolder
								.ofFloat("x", x);
						ObjectAnimator objAnim = ObjectAnimator
								.ofPropertyValuesHolder(
										mEpgNowScheItemMoreLayout, toX);
						objAnim.setDuration(200);
						objAnim.start();

						if (isWatch) {
							infoTimerImg
									.setImageResource(R.drawable.epg_info_watch_tv_onphone);
						} else if (isAppointment) {
							infoTimerImg
									.setImageResource(R.drawable.epg_info_timer_ordered);
						} else {
							infoTimerImg
									.setImageResource(R.drawable.epg_info_timer);
						}

					} else {

						// first hide , then show , cannot set anim switch.

						PropertyValuesHolder toX = PropertyValuesHolder
								.ofFloat("x", windowWidth);
						ObjectAnimator objAnim = ObjectAnimator
								.ofPropertyValuesHolder(
										mEpgNowScheItemMoreLayout, toX);
						objAnim.addListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {

								// Moving y and swapping the icon only after the slide-out keeps
								// the visible menu from jumping to the new row before it leaves.
								mEpgNowScheItemMoreLayout.setY(itemMenuY);
								if (isWatch) {
									infoTimerImg
											.setImageResource(R.drawable.epg_info_watch_tv_onphone);
								} else if (isAppointment) {
									infoTimerImg
											.setImageResource(R.drawable.epg_info_timer_ordered);
								} else {
									infoTimerImg
											.setImageResource(R.drawable.epg_info_timer);
								}

							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

						PropertyValuesHolder toX1 = PropertyValuesHolder
								.ofFloat("x", x);
						ObjectAnimator objAnim1 = ObjectAnimator
								.ofPropertyValuesHolder(
										mEpgNowScheItemMoreLayout, toX1);

						AnimatorSet animSet = new AnimatorSet();
						// Runs in sequence: slide out to windowWidth, then in to x, each lasting
						// 150 ms from the set's duration.
						animSet.play(objAnim).before(objAnim1);
						animSet.setDuration(150);
						animSet.start();
					}

				}
				// Returning false lets the Handler also call its own handleMessage, which a plain
				// Handler leaves empty.
				return false;
			}
		});

	}

	/**
	 * Shared by the date button and the item menu's two entries; the last branch is the timer
	 * entry, whose action depends on isWatch and isAppointment.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView timerImg = (ImageView) mEpgNowScheItemTimerLayout
					.getChildAt(0);
			if (v.getId() == R.id.epgNowScheduleDateBtn) {
				moveDateLayout();

			} else if (v.getId() == R.id.epgNowScheItemMoreInfoLayout) {
				// Channel fields are written into the selected programme's own map, so the info
				// screen receives one map with both.
				int channelCount = getIntent().getIntExtra("channelCount", 0);

				itemInfoMap.put("channelLogo", infoMap.get("channelLogo"));
				itemInfoMap.put("channelName", infoMap.get("channelName"));
				itemInfoMap.put("channelNo", infoMap.get("channelNo"));
				itemInfoMap.put("serviceId", infoMap.get("serviceId"));
				itemInfoMap.put("channelTpNo", infoMap.get("channelTpNo"));
				Intent i = new Intent(mContext,
						EpgNowInfomationActivity.class);
				i.putExtra("infoMap",
						(Serializable) itemInfoMap);
				i.putExtra("channelCount", channelCount);
				startActivity(i);
				setItemMenuGone();
			} else {
				if (isWatch) {
					if (isRecording) {
						Toast.makeText(mContext,
								getString(R.string.tv_isrecord_not_play), Toast.LENGTH_LONG)
								.show();
					} else if (isOpenTimeshift) {
						Toast.makeText(mContext,
								getString(R.string.tv_is_open_timeshift_not_play), Toast.LENGTH_LONG)
								.show();
					} else {
						// pos defaults to 0 here, unlike setUpViews, where -1 means no position.
						int channelCount = getIntent().getIntExtra(
								"channelCount", 0);
						int channelItemIndex = getIntent().getIntExtra("pos", 0);
						int channelNo = Integer.parseInt(infoMap.get("channelNo")
								.toString());
						
						Intent i = new Intent(mContext, TvPlayerActivity.class);
						i.putExtra("channelCount", channelCount);
						i.putExtra("channelNo", channelNo);
						i.putExtra("pos", channelItemIndex);
						startActivity(i);
					}
				} else {
					if(isAppointment){
						String epgNo = itemInfoMap.get("epgNo").toString();
						
						// Linear search of the controller's reminder list; the index found is
						// passed with epgNo to removeTimerTask, and the return stops at the first
						// match.
						for (int i = 0; i < EpgScheduleController.getInstance().list.size(); i++) {
							Map<String, Object> m = EpgScheduleController.getInstance().list.get(i);
							if(m.get("epgNo").toString().equals(epgNo)){
								EpgScheduleController.getInstance().removeTimerTask(epgNo, i);
								isAppointment = false;
								timerImg.setImageResource(R.drawable.epg_info_timer);
								Toast.makeText(mContext,
										getString(R.string.tv_epg_info_timer_cancel), Toast.LENGTH_SHORT)
										.show();
								return;
							}
						}
					
						
					}else{
						final String epgNo = itemInfoMap.get("epgNo").toString();
						
						Map<String, Object> scheMap = new HashMap<String, Object>();
						String logo = itemInfoMap.get("epgChannelLogo").toString();
						final int cNo = Integer.parseInt(itemInfoMap.get("channelNo").toString());
						// Reminder delay in ms: a start 1800 s from now gives betweenTime
						// 1,800,000. scheMap stores this start in milliseconds, unlike the seconds
						// held in the list maps.
						long appointment = Long.parseLong(itemInfoMap.get("epgStartTime").toString()) * 1000;
						long now = Calendar.getInstance().getTimeInMillis();
						long betweenTime = appointment - now;
						final String epgName = itemInfoMap.get("epgName").toString();
						
						scheMap.put("epgChannelLogo", logo);
						scheMap.put("channelNo", cNo);
						scheMap.put("epgNo", epgNo);
						scheMap.put("epgStartTime", appointment);
						scheMap.put("epgName", epgName);
						scheMap.put("epgDescription", "");
						scheMap.put("position", "");
						scheMap.put("isSchedule", false);
						scheMap.put("isRecord", false);
						
						
						// Programmes that have already started or ended get a failure toast and no
						// reminder.
						if(betweenTime > 0){
							isAppointment = true;
							timerImg.setImageResource(R.drawable.epg_info_timer_ordered);
							TimerTask timerTask = new TimerTask() {
								@Override
								public void run() {
									// When it fires, the task builds an adapter with a null
									// handler, list, inflater and loader and calls
									// PlaySoundAndVibrator with the programme name, epgNo and
									// channel number.
									EpgScheduleListViewAdapter adapter = new EpgScheduleListViewAdapter(
											null, mContext, null, null, null);
									adapter.PlaySoundAndVibrator(epgName, epgNo, cNo);
								}
							};
							EpgScheduleController.getInstance().addTimerTask(timerTask, betweenTime, epgNo, scheMap);
		
							Toast.makeText(mContext,getString(R.string.tv_epg_info_timer_success), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext,getString(R.string.tv_epg_info_timer_fail), Toast.LENGTH_SHORT).show();
						}
						
					}
					
				}

			}

		}
	};

	/**
	 * Attached to both lists, but only clicks on the date list act; position 0 is today and each
	 * step adds one day.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent.getId() == R.id.epgNowScheduleDateListView) {
				// Cancels a lingering no-schedule toast left from the previous day.
				if (toast != null) {
					toast.cancel();
				}
				moveDateLayout();
				setItemMenuGone();
				// The spinner stays up until getEpgListByParam shows the list or showNoSchedule
				// hides it.
				mEpgNowScheProgressBar.setVisibility(View.VISIBLE);
				mEpgNowScheListView.setVisibility(View.GONE);

				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_YEAR, position);
				long nowTime = c.getTimeInMillis();
				Date date = new Date(nowTime);
				String weekTime = mSimpleDateFormat.format(date);

				// The header copies the tapped row's label, for example "MM/dd Wed" as built in
				// initDateListView.
				mEpgNowScheduleDateText
						.setText(((TextView) view
								.findViewById(R.id.tvCategroyListItemText))
								.getText());

				String startTimeText = weekTime.toString() + " 00:00:00";
				String endTimeText = weekTime.toString() + " 23:59:59";
				try {
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					// Same day bounds as in setUpViews: startTime at midnight, endTime one second
					// past 23:59:59.
					long startTime = format.parse(startTimeText).getTime() / 1000;
					long endTime = (format.parse(endTimeText).getTime() / 1000) + 1;
					jsonParam.put("startTime", startTime);
					jsonParam.put("endTime", endTime);
					mController.getEpgListByParam(jsonParam.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	};

	/**
	 * Reply handler for schedule requests from both setUpViews and the date list.
	 */
	private OtherCallback.GetEpgListByParamCallback getEpgListByParam = new OtherCallback.GetEpgListByParamCallback() {
		@Override
		public void handleException(int errCode) {
			Log.i(TAG, "error===>" + errCode);
			showNoSchedule();
		}

		@Override
		public void getEpgListByParam(String result) {
			Log.d(TAG, "epgSchedule===>data:" + result);
			// A reply that is the literal null, once spaces and newlines are removed, means no
			// programmes.
			if (result.replaceAll(" ", "").replaceAll("\n", "")
					.equals("null")) {
				showNoSchedule();
			} else {
				try {
					JSONObject channelListJson = new JSONObject(result);
					List<Map<String, Object>> epgChannelList = new ArrayList<Map<String, Object>>();

					JSONArray jb = (JSONArray) channelListJson.get("data");
					// count gates the list: zero or less shows the no-schedule toast even if data
					// has entries; when it is positive, every data entry is shown.
					int epgChannelCount = Integer.parseInt(channelListJson.get(
							"count").toString());
					int selection = 0;
					if (epgChannelCount > 0) {

						for (int i = 0; i < jb.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							
							// Times are parsed as int seconds, widened to long, and compared with
							// the clock in seconds.
							long epgStartTime = Integer.parseInt(jb
									.getJSONObject(i)
									.getString("epgStartTime"));
							
							long epgEndTime = Integer.parseInt(jb.getJSONObject(i).getString("epgEndTime"));
							long currentTime = Calendar
									.getInstance().getTimeInMillis() / 1000;
							// selection ends as the last entry airing now, inclusive at both ends,
							// or 0 if none is.
							if (currentTime >= epgStartTime
									&& currentTime <= epgEndTime) {

									selection = i;
								
								
							}
							// Each row carries the channel's logo and number, with isSchedule true
							// and isRecord false, next to the programme fields; times stay in
							// seconds.
							map.put("epgChannelLogo", epgChannelLogo);
							map.put("isRecord", false);
							map.put("isSchedule", true);
							map.put("channelNo", infoMap.get("channelNo"));
							map.put("epgLanguage", jb.getJSONObject(i)
									.getString("epgLanguage"));
							map.put("epgDescription", jb.getJSONObject(i)
									.getString("epgDescription"));
							map.put("epgShortDesc", jb.getJSONObject(i)
									.getString("epgShortDesc"));
							map.put("epgEndTime", epgEndTime);
							map.put("epgNo", jb
									.getJSONObject(i).getString("epgNo"));
							map.put("epgStartTime", epgStartTime);
							map.put("epgName", jb
									.getJSONObject(i).getString("epgName"));
							
							epgChannelList.add(map);
						}

						// The adapter gets mHandler, the handler that opens the item menu from its
						// messages.
						EpgScheduleListViewAdapter adapter = new EpgScheduleListViewAdapter(
								mHandler, mContext, epgChannelList, mInflater,
								loadImage);
						mEpgNowScheListView.setAdapter(adapter);
						mEpgNowScheProgressBar.setVisibility(View.GONE);
						mEpgNowScheListView.setVisibility(View.VISIBLE);
						// Scrolls to the programme airing now.
						mEpgNowScheListView.setSelection(selection);
					} else {
						showNoSchedule();
					}
				} catch (JSONException e) {
					// Any missing key or malformed field ends in the no-schedule toast.
					e.printStackTrace();
					showNoSchedule();
				}

			}

		}
	};

	/**
	 * Builds seven rows, today first, each an "MM/dd" date followed by a weekday name.
	 */
	private void initDateListView() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String[] weekName = new String[7];
		// Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; each branch lists seven
		// names starting at today. Example: week 4 gives Wed, Thu through Tue, so the first row
		// reads today's "MM/dd Wed".
		int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String[] mouthDate = new String[7];
		for (int i = 0; i < 7; i++) {
			Calendar cn = Calendar.getInstance();
			// Adding to DAY_OF_YEAR rolls over month and year ends, so the seven dates stay
			// consecutive.
			cn.add(Calendar.DAY_OF_YEAR, i);
			mouthDate[i] = new SimpleDateFormat("MM/dd").format(cn.getTime());
		}
		if (week == 1) {
			weekName[0] = "Sun";
			weekName[1] = "Mon";
			weekName[2] = "Tue";
			weekName[3] = "Wed";
			weekName[4] = "Thu";
			weekName[5] = "Fri";
			weekName[6] = "Sat";
		} else if (week == 2) {
			weekName[0] = "Mon";
			weekName[1] = "Tue";
			weekName[2] = "Wed";
			weekName[3] = "Thu";
			weekName[4] = "Fri";
			weekName[5] = "Sat";
			weekName[6] = "Sun";
		} else if (week == 3) {
			weekName[0] = "Tue";
			weekName[1] = "Wed";
			weekName[2] = "Thu";
			weekName[3] = "Fri";
			weekName[4] = "Sat";
			weekName[5] = "Sun";
			weekName[6] = "Mon";
		} else if (week == 4) {
			weekName[0] = "Wed";
			weekName[1] = "Thu";
			weekName[2] = "Fri";
			weekName[3] = "Sat";
			weekName[4] = "Sun";
			weekName[5] = "Mon";
			weekName[6] = "Tue";
		} else if (week == 5) {
			weekName[0] = "Thu";
			weekName[1] = "Fri";
			weekName[2] = "Sat";
			weekName[3] = "Sun";
			weekName[4] = "Mon";
			weekName[5] = "Tue";
			weekName[6] = "Wed";
		} else if (week == 6) {
			weekName[0] = "Fri";
			weekName[1] = "Sat";
			weekName[2] = "Sun";
			weekName[3] = "Mon";
			weekName[4] = "Tue";
			weekName[5] = "Wed";
			weekName[6] = "Thu";
		} else if (week == 7) {
			weekName[0] = "Sat";
			weekName[1] = "Sun";
			weekName[2] = "Mon";
			weekName[3] = "Tue";
			weekName[4] = "Wed";
			weekName[5] = "Thu";
			weekName[6] = "Fri";
		}
		for (int i = 0; i < weekName.length; i++) {
			mouthDate[i] = mouthDate[i] + " " + weekName[i];
			Map<String, String> map = new HashMap<String, String>();
			map.put("week", mouthDate[i]);
			list.add(map);
		}

		SimpleAdapter timeAdapter = new SimpleAdapter(mContext, list,
				R.layout.tv_list_item, new String[] { "week" },
				new int[] { R.id.tvCategroyListItemText });
		mEpgNowScheDateListView.setAdapter(timeAdapter);
		// The header starts on today's label, matching the request made in setUpViews.
		mEpgNowScheduleDateText.setText(mouthDate[0]);

		mEpgNowScheDateListView.setOnItemClickListener(onItemClickListener);
		mEpgNowScheListView.setOnItemClickListener(onItemClickListener);

	}

	@Override
	public void onActionBarBackViewClick() {
		this.finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The position on screen is only known once the window is laid out, so initY is refreshed
		// here and not in onCreate.
		int[] location = new int[2];
		mEpgNowScheListView.getLocationOnScreen(location);
		initY = location[1];
		Log.d(TAG,
				"onWindowFocus:" + initY + "getDividerHeight:"
						+ mEpgNowScheListView.getDividerHeight());
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Slides the menu off screen only when it sits exactly at its open x; a hidden or
	 * mid-animation menu is left alone.
	 */
	private void setItemMenuGone() {
		if (mEpgNowScheItemMoreLayout.getX() == windowWidth
				- mEpgNowScheItemMoreLayout.getWidth()) {
			PropertyValuesHolder toX = PropertyValuesHolder.ofFloat("x",
					windowWidth);
			ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(
					mEpgNowScheItemMoreLayout, toX);
			objAnim.setDuration(100);
			objAnim.start();
		}
	}

	/**
	 * Toggles between the two positions in 150 ms; both layouts move together, and any open item
	 * menu is hidden.
	 */
	private void moveDateLayout() {
		ObjectAnimator anim1;
		ObjectAnimator anim2;
		if (!isShowScheduleDateLayout) {

			// Open: the main list shifts left by the date list's width, for example to -432 when
			// windowWidth is 1080, and the date list moves to 648 so it ends at the right edge.
			anim1 = ObjectAnimator.ofFloat(mEpgNowScheMainListLayout, "x",
					-(int) (windowWidth / 2.5));

			anim2 = ObjectAnimator.ofFloat(mEpgNowScheDateListLayout, "x",
					windowWidth - (int) (windowWidth / 2.5));
			isShowScheduleDateLayout = true;
		} else {

			// Closed: the main list is back at 0 and the date list is pushed off screen at
			// windowWidth.
			anim1 = ObjectAnimator.ofFloat(mEpgNowScheMainListLayout, "x", 0f);

			anim2 = ObjectAnimator.ofFloat(mEpgNowScheDateListLayout, "x", windowWidth);
			isShowScheduleDateLayout = false;
		}

		AnimatorSet animSet = new AnimatorSet();
		animSet.setDuration(150);
		animSet.playTogether(anim1, anim2);
		animSet.start();
		setItemMenuGone();

	}

	@Override
	protected void onResume() {
		// Re-registers both callbacks on each resume because onPause removes them; the reply to
		// the status query reaches getTvStatusCallback and refreshes the recording and timeshift
		// flags.
		if (mController != null) {
			mController.setCallbacks(getTvStatusCallback);
			mController.setCallbacks(getEpgListByParam);
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv",
					"start query status", null));
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mController != null) {
			mController.removeCallbacks(getTvStatusCallback);
			mController.removeCallbacks(getEpgListByParam);
		}
		super.onPause();
	}

	/** Hides the spinner and tells that the day has no schedule. */
	private void showNoSchedule() {
		mEpgNowScheProgressBar.setVisibility(View.GONE);
		toast = Toast.makeText(mContext, getString(R.string.tv_epg_schedule_no_result), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Reacts to status replies by playFlag. 0, 6 and 7 reset and then set the recording or
	 * timeshift flag. 2 opens RemoteActivity with isLocked when the message contains "locked", and
	 * otherwise shows a confirm dialog. 3 to 5 toast the message, and other values do nothing.
	 */
	private MultiMediaStatusCallback.GetTvStatusCallback getTvStatusCallback = new MultiMediaStatusCallback.GetTvStatusCallback() {
		@Override
		public void getStatusCallback(final String status) {
			Log.d(TAG, status);
			try {
				JSONObject jsonObj = new JSONObject(status);
				int playFlag = Integer.parseInt(jsonObj.get("playFlag")
						.toString());
				String msg = jsonObj.getString("msg");
				switch (playFlag) {
				case 0:
				case 6:
				case 7:
					// Both flags are cleared first, so a new status never leaves an old flag set.
					isRecording = false;
					isOpenTimeshift = false;

					if (playFlag == 6) {
						isRecording = true;
					} else if (playFlag == 7) {
						isOpenTimeshift = true;
					}
					break;
				case 2:
					if (msg.contains("locked")) {
						Intent i = new Intent(mContext,
								RemoteActivity.class);
						i.putExtra("isLocked", true);
						startActivity(i);
						break;
					}

					// Only the dialog needs a timer: its buttons and countdown cancel it.
					final Timer timer = new Timer("scheduleTimer");
					customBuilder = new CustomAlertDialog(mContext)
							.getInstance();
					customBuilder
							.setTitle(R.string.extra_share_message)
							.setMessage(msg)
							.setPositiveButton(R.string.btn_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// Reset before cancelling so the next dialog starts
											// its countdown at 5.
											seconds = 5;
											timer.cancel();
											if (isStopRecording) {
												mController.postKey(21);
											}
											mController.postKey(66);
											dialog.dismiss();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
																int which) {
											seconds = 5;
											dialog.dismiss();
											timer.cancel();
											mController.postKey(4);
											// Cancelling asks for the status again, so the flags
											// follow the new state.
											mController.setSTBMediaCtrl(new MultiMediaCtrlObj(
													"tv", "start query status",
													null));
										}
									});
					final CustomAlertDialog dialog = customBuilder
							.create();
					// Touching outside cannot close it; only the buttons or the countdown do.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

					if (msg.toLowerCase().contains("stop it")) {
						isStopRecording = true;
					} else {
						isStopRecording = false;
					}

					// Count the dialog down and dismiss it once the time is up
					if (msg.toLowerCase().contains("stop it")
							|| msg.contains("change")
							|| msg.contains("record?")
							|| msg.toLowerCase().contains("start it")) {
						// Only these message texts get the countdown. The first run is immediate,
						// so the labels show 4, 3, 2 and 1 at one-second steps, and the fifth run
						// closes the dialog about 4 seconds after it appears.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								seconds--;
								if (seconds == 0) {
									seconds = 5;
									dialog.dismiss();
									timer.cancel();
								} else {
									// The label changes through mHandler with arg1 -2, since this
									// task runs on the Timer's thread.
									Message msg = Message.obtain();
									msg.arg1 = -2;
									mHandler.sendMessage(msg);
								}
							}
						}, 0, 1000);
					}

					break;
				case 3:
				case 4:
				case 5:
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
