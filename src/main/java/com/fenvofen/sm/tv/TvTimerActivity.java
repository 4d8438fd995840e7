/*
 * Lists timers fetched from the remote controller, switching between type 2 (shown first) and type
 * 1 with two buttons. Each JSON reply is parsed into maps shaped as timer rows for
 * EpgScheduleListViewAdapter, and a new adapter is built over the shared list. The list is then
 * revealed with a row animation. Delete requests come back through mHandler as a row position; the
 * timer is deleted remotely by timerId and removed locally. The reply callback is registered in
 * setUpView and removed in onDestroy.
 */
package com.fenvofen.sm.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvTimerActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {

	private Context mContext;
	private TextView mActionBarTitileText;
	private ImageButton mTvTimerRecordBtn, mTvTimerAppointBtn;
	private ListView mTvTimerListView;
	private SparkController mController;
	/**
	 * One request object is reused. Only "type" changes between requests, and startIndex 0 with
	 * count 30 are sent every time.
	 */
	private JSONObject jsonObj;
	private EpgScheduleListViewAdapter epgListAdapter;
	/**
	 * The same list instance is handed to every adapter built here and is cleared before each
	 * reload.
	 */
	private List<Map<String, Object>> mTvTimerList;
	private Handler mHandler;
	private boolean isLoadData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_timer_main);
		mContext = TvTimerActivity.this;
		setUpView();
	}

	private void setUpView() {
		mController = SparkRemoteControlService.getController(mContext);
		// The callback is registered before the first request so the reply can reach it.
		mController.setCallbacks(getTimerListByParamCallback);
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.TvTimerSettingActionBar);
		actionBar.setViewResource(R.drawable.sign_back, getString(R.string.tv_record), 0);
		mActionBarTitileText = (TextView) actionBar.findViewById(R.id.actionBarTitle);

		mTvTimerRecordBtn = (ImageButton) findViewById(R.id.TvTimerRecordBtn);
		mTvTimerAppointBtn = (ImageButton) findViewById(R.id.TvTimerAppointBtn);
		mTvTimerRecordBtn.setOnClickListener(onClickListener);
		mTvTimerAppointBtn.setOnClickListener(onClickListener);

		mTvTimerListView = (ListView) findViewById(R.id.TvTimerListView);
		mTvTimerList = new ArrayList<Map<String, Object>>();
		// Created on the UI thread, so delete messages from the adapter's dialogs are handled
		// there.
		mHandler = new Handler(timerHandlerCallBack);

		jsonObj = new JSONObject();
		try {
			jsonObj.put("startIndex", 0);
			jsonObj.put("count", 30);
			jsonObj.put("type", 2);// 1：表示预约 2：表示录制
			mController.getTimerListByParam(jsonObj.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * view点击监听
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// isLoadData blocks a second request until its reply or error has been handled, and
			// those paths reset the flag. The first load in setUpView does not set it.
			if (!isLoadData) {
				isLoadData = true;
				mTvTimerListView.setVisibility(View.GONE);
				mTvTimerList.clear();
				// Any view other than the appoint button falls to the default branch, which loads
				// type 2.
				switch (v.getId()) {
				case R.id.TvTimerAppointBtn:
					mActionBarTitileText.setText(getString(R.string.tv_record_change_channel));
					mTvTimerAppointBtn.setBackgroundResource(R.drawable.music_select_button_right_press);
					mTvTimerRecordBtn.setBackgroundResource(R.drawable.music_select_button_left_nor);
					try {
						// type=1 表示预约 2 表示录制
						jsonObj.put("type", 1);
						mController.getTimerListByParam(jsonObj.toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;

				default:
					mActionBarTitileText.setText(getString(R.string.tv_record));
					mTvTimerAppointBtn.setBackgroundResource(R.drawable.music_select_button_right_nor);
					mTvTimerRecordBtn.setBackgroundResource(R.drawable.music_select_button_left_press);
					try {
						// type=1 表示预约 2 表示录制
						jsonObj.put("type", 2);
						mController.getTimerListByParam(jsonObj.toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}
		}
	};


	/**
	 * 接收删除请求，删除对应定时项并更新列表
	 */
	private Handler.Callback timerHandlerCallBack = new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			// what is the row index sent by the adapter's confirm dialog. The remote delete is
			// sent and the row removed at once, without waiting for a reply.
			int pos = msg.what;
			String timerId = mTvTimerList.get(pos).get("timerId").toString();
			mController.deleteTimerById(timerId);
			mTvTimerList.remove(pos);
			if (epgListAdapter != null) {
				epgListAdapter.notifyDataSetChanged();
			}
			// Returning false lets Handler.handleMessage also run; in a plain Handler it does
			// nothing.
			return false;
		}
	};

	/**
	 * 获取录制列表回调<br>
	 * data:录制列表数据
	 */
	private OtherCallback.GetTimerListByParamCallback getTimerListByParamCallback = new OtherCallback.GetTimerListByParamCallback() {

		@Override
		public void handleException(int retCode) {
			// Resetting the flag on error lets the buttons start a new request.
			isLoadData = false;
		}

		@Override
		public void getTimerListByParam(String data) {
			JSONObject recordListJson;
			try {
				recordListJson = new JSONObject(data);
				JSONArray jb = (JSONArray) recordListJson.get("data");
				// An empty array keeps the current list and adapter and only shows a toast.
				if (jb.length() > 0) {
					mTvTimerList.clear();
					for (int i = 0; i < jb.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						String timerId = jb.getJSONObject(i).getString("timerId").toString();
						// A jumpMode of "2" marks a recording, so isRecord becomes true; "1" gives
						// false. A non-numeric value throws NumberFormatException, which the catch
						// does not handle, though finally still resets the flag.
						int jumpMode = Integer.parseInt(jb.getJSONObject(i).getString("timerJumpMode"));
						map.put("timerId", timerId);
						map.put("timerTpNo", jb.getJSONObject(i).getString("timerTpNo"));
						map.put("channelLogo", jb.getJSONObject(i).getString("logo"));
						map.put("channelName", jb.getJSONObject(i).getString("channelName"));
						map.put("timerEventName", jb.getJSONObject(i).getString("timerEventName"));
						map.put("timerStartTime", jb.getJSONObject(i).getString("timerStartTime"));
						map.put("timerEndTime", jb.getJSONObject(i).getString("timerEndTime"));
						map.put("timerProgType", jb.getJSONObject(i).getString("timerProgType"));
						map.put("timerJumpMode", jumpMode);
						map.put("timerIsRepeat", jb.getJSONObject(i).getString("timerIsRepeat"));
						map.put("timerTunerNo", jb.getJSONObject(i).getString("timerTunerNo"));
						map.put("timerProgNo", jb.getJSONObject(i).getString("timerProgNo"));
						map.put("timerExtime", jb.getJSONObject(i).getString("timerExtime"));
						map.put("timerEventId", jb.getJSONObject(i).getString("timerEventId"));
						map.put("timerISEpg", jb.getJSONObject(i).getString("timerIsEpg"));
						map.put("isRecord", jumpMode == 2);
						// isSchedule false sends each row down the adapter's timer branch, which
						// reads channelLogo, timerProgNo, timerEventName, channelName and
						// timerStartTime.
						map.put("isSchedule", false);
						mTvTimerList.add(map);
					}
					LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					epgListAdapter = new EpgScheduleListViewAdapter(mHandler, mContext, mTvTimerList, mInflater, new LoadImage(mContext));
					mTvTimerListView.setAdapter(epgListAdapter);
					mTvTimerListView.setVisibility(View.VISIBLE);

					// Each row fades in while sliding down from one row-height above, over 100 ms.
					// A delay of 0.5 starts each row 50 ms (0.5 × 100 ms) after the previous one.
					AnimationSet set = new AnimationSet(true);
					Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(100);
					set.addAnimation(animation);

					animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(100);
					set.addAnimation(animation);
					LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
					mTvTimerListView.setLayoutAnimation(controller);
				} else {
					Toast.makeText(mContext, getString(R.string.tv_category_empty_tips), 2000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// finally clears the flag after a fill, an empty reply or a JSON parse failure
				// alike.
				isLoadData = false;
			}
		}

	};

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
	}

	@Override
	protected void onDestroy() {
		// Unregisters the reply callback so the controller stops calling into a destroyed
		// activity.
		mController.removeCallbacks(getTimerListByParamCallback);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
