/*
 * Shows the set-top box's TV channels with their current programmes, a side panel of channel
 * categories, a keyword search and a bottom bar for the channel now playing, all driven through
 * SparkController. Requests go out as JSON text built in the shared static param object. Replies
 * arrive through callback objects registered in onResume and removed in onPause, and
 * epgListSetAdapter turns channel replies into the static channelList rows. A Handler takes
 * messages that slide the per-row menu, refresh the list (arg1 -3) or tick a dialog countdown
 * (arg1 -2). Touch handling slides the list layout between the list page (x 0) and the category
 * page (x at four fifths of the screen width), and onPause saves the chosen category for
 * setUpViews to restore.
 */
package com.fenvofen.sm.tv;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.callback.VolumnCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.CustomAlertDialog.Builder;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgMainActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener, OnTouchListener {

	/**
	 * Rows of the channel list, one map per channel with channelNo, channelName, channelLogo, EPG
	 * fields and an isSelected flag; epgListSetAdapter clears it for a first page and appends for
	 * later pages.
	 */
	public static List<Map<String, Object>> channelList;

	private TextView mEpgListTitleText, mEpgCategoryNameText,
			mEpgChannelCountText;

	private AutoCompleteTextView mEpgNowSearchText;

	private ArrayAdapter<String> searchAdapter;

	private Toast mToast;

	/**
	 * Key pair for the chosen top-level category, such as "satName" and "satNo", set by the
	 * category click handler and used to read sub-group replies; CategoryChildNoValue is the
	 * tapped sub-group's number, sent in param under the key CategoryChildNo.
	 */
	private String CategoryChildName, CategoryChildNo,
			CategoryChildNoValue = "";

	private Context mContext;

	private LinearLayout mEpgCategoryLayout, mEpgNowParentLayout,
			mEpgNowListLayout, mEpgListViewTitleLayout;

	private LinearLayout mEpgNowItemMenuLayout, mEpgNowItemInfoLayout,
			mEpgNowItemScheLayout, mEpgNowItemTimerLayout,
			mEpgNowItemRecordLayout, mEpgNowIsPlayingItemMenuLayout,
			mEpgNowIsPlayingItemInfoLayout, mEpgNowIsPlayingItemScheLayout,
			mEpgNowIsPlayingItemRecordLayout, mEpgNowIsPlayingItemWatchLayout,
			mEpgNowIsPlayingItemLayout;

	/**
	 * True while the list shows keyword results: paging then calls getEpgListByKeyWord instead of
	 * getNowPlayEpgList, and editing the text turns the cancel label back to search.
	 */
	public static boolean isSearch = false;

	private ImageButton mEpgNowListBtn, mEpgTimeBtn, mEpgNowIsPlayingMoreBtn;

	private LayoutInflater mInflater = null;

	private ListView mEpgCategoryListView, mEpgNowListView;

	private ImageView mListViewArrowImage, mCategoryBtnBack,
			mEpgNowIsPlayingItemLogoImg, mEpgNowIsPlayingItemMoneyImg;

	/**
	 * Index into the seven fixed category rows (0 top to 6 all), sent as "group" in every channel
	 * request and saved as "group" in onPause.
	 */
	private int selectedIndexOfCategory = 0;

	private EpgListViewAdapter adapter;

	/**
	 * Starts as the page size of 30; onScroll reuses it to hold the next startIdx, and category
	 * selection and executeSearch reset it to 30 before it is sent as "count".
	 */
	private int windowWidth, EpgNowListViewFirstLoadingCount = 30;

	private InputMethodManager imm;

	private Button mEpgNowSearchBtn;

	private SharedPreferences.Editor mEditor;

	private ProgressBar mEpgNowIsPlayingItemProgressBar, mEpgNowProgressBar;

	private SeekBar mEpgNowIsplayingVolSeekBar;

	private RelativeLayout mEpgNowButtomLayout;

	private TextView mEpgNowIsPlayingItemChannelNameText,
			mEpgNowIsPlayingItemEpgNameText, mEpgNowIsPlayingItemTimeText;

	private SparkController mController;

	/**
	 * progNo is the channel number the box reports as playing, 0 when nothing plays; playingIndex
	 * and the two group indexes come from the same status reply; channelItemIndex is the row whose
	 * slide-out menu was last opened.
	 */
	private int progNo = 0, tvCategoryGroupIndex = 0,
			tvCategorySecondGroupIndex = 0, playingIndex = -1,
			channelItemIndex = -1;

	/**
	 * downX and downY are the finger position within the touched view at ACTION_DOWN; downRawX and
	 * upRawX are the list layout's x at down and up, whose difference decides the page;
	 * buttomLayoutY is the bottom bar's laid-out y, its shown position.
	 */
	private float downX = 0, downY = 0, downRawX = 0, upRawX = 0,
			itemMenuY = 0, buttomLayoutY = 0;

	private Map<String, Object> isPlayingItemInfoMap;

	/**
	 * isEpgNowListPage is true when the list layout rests at x 0; isLoadEpgNowListView blocks a
	 * second page request while one is pending; isHasMoreChannel turns false once a further page
	 * comes back empty; isRecording, isOpenTimeshift and isTvPlaying mirror the box's last status
	 * reply.
	 */
	private boolean isCategoryChild = false, isEpgNowListPage = true,
			isLoadEpgNowListView = false, isTvPlaying = false,
			isFirstLoad = true, isHasMoreChannel = true, isRecording = false,
			isOpenTimeshift = false, isStopRecording = false;

	private SharedPreferences sp;

	private int epgChannelCount;
	
	private boolean	isFirstLoadChannelData;

	private static final String TAG = "epgMain";

	protected static final String NAME = "Name";

	private LoadImage loadImage;

	private int secondGroup;

	/**
	 * initY is the screen y of the list's first row (350 until measured), subtracted from a row's
	 * y to place the item menu; mScrollState is the last scroll state of either list and gates
	 * dragging in onTouch.
	 */
	private int initY = 350, mScrollState;

	/**
	 * Polls the playing channel's info once a minute while the activity is resumed; onPause
	 * cancels it and onResume makes a new one.
	 */
	private Timer tvMainTimer;

	/**
	 * Countdown for the auto-closing status dialog, decremented once a second and put back to 5
	 * whenever the dialog closes.
	 */
	private int seconds = 5;

	private Builder customBuilder;

	/**
	 * One reusable request body; its startIdx also tells the reply handlers whether the answer is
	 * a first page (0) or a later one, so it must not be changed between sending a request and
	 * handling its reply.
	 */
	public static JSONObject param = new JSONObject();

	private android.os.Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_main);
		setUpViews();
	}

	private void setUpViews() {
		mContext = this;
		// With no controller nothing can be fetched or played, so the activity closes and returns
		// before any view wiring that needs the controller.
		mController = SparkRemoteControlService.getController(mContext);
		if (mController == null) {
			finish();
			return;
		}
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.epgSettingActionBar);
		actionBar.setViewResource(R.drawable.sign_title_home,
				getString(R.string.tv), 0);

		mCategoryBtnBack = (ImageView) findViewById(R.id.epgListBtnBack);
		mEpgNowParentLayout = (LinearLayout) findViewById(R.id.epgNowParentLayout);
		mEpgNowListLayout = (LinearLayout) findViewById(R.id.epgNowListLayout);
		mEpgCategoryLayout = (LinearLayout) findViewById(R.id.epgCategoryLayout);
		mEpgListViewTitleLayout = (LinearLayout) findViewById(R.id.epgListViewTitleLayout);
		mEpgNowItemMenuLayout = (LinearLayout) findViewById(R.id.epgNowItemMenuLayout);
		mEpgNowItemInfoLayout = (LinearLayout) findViewById(R.id.epgNowIteminfoLayout);
		mEpgNowItemScheLayout = (LinearLayout) findViewById(R.id.epgNowItemScheLayout);
		mEpgNowItemTimerLayout = (LinearLayout) findViewById(R.id.epgNowItemTimerLayout);
		mEpgNowItemRecordLayout = (LinearLayout) findViewById(R.id.epgNowItemRecordLayout);
		mEpgNowButtomLayout = (RelativeLayout) findViewById(R.id.epgNowBottomParent);
		mEpgNowIsPlayingMoreBtn = (ImageButton) findViewById(R.id.epgNowIsPlayingMoreItemBtn);
		mEpgNowIsPlayingItemMoneyImg = (ImageView) findViewById(R.id.epgNowIsPlayingChannelMoneyImg);
		mEpgNowIsPlayingItemProgressBar = (ProgressBar) findViewById(R.id.epgNowIsPlayingItemProgressBar);
		mEpgNowIsPlayingItemMenuLayout = (LinearLayout) findViewById(R.id.epgNowIsPlayingItemMenuLayout);
		mEpgNowIsPlayingItemChannelNameText = (TextView) findViewById(R.id.epgNowIsPlayingChannelNameText);
		mEpgNowIsPlayingItemEpgNameText = (TextView) findViewById(R.id.epgNowIsPlayingNameText);
		mEpgNowIsPlayingItemTimeText = (TextView) findViewById(R.id.epgNowIsPlayingTimeText);
		mEpgNowIsPlayingItemLogoImg = (ImageView) findViewById(R.id.epgNowIsPlayingChannelLogoImg);
		mEpgNowIsPlayingItemInfoLayout = (LinearLayout) findViewById(R.id.epgNowIsPlayingIteminfoLayout);
		mEpgNowIsPlayingItemScheLayout = (LinearLayout) findViewById(R.id.epgNowIsPlayingItemScheLayout);
		mEpgNowIsPlayingItemRecordLayout = (LinearLayout) findViewById(R.id.epgNowIsPlayingItemRecordLayout);
		mEpgNowIsPlayingItemWatchLayout = (LinearLayout) findViewById(R.id.epgNowIsPlayingItemWatchLayout);
		mEpgNowIsPlayingItemLayout = (LinearLayout) findViewById(R.id.epgNowIsPlayingItemLayout);

		mEpgNowIsPlayingItemInfoLayout.setOnClickListener(onClickListener);
		mEpgNowIsPlayingItemScheLayout.setOnClickListener(onClickListener);
		mEpgNowIsPlayingItemRecordLayout.setOnClickListener(onClickListener);
		mEpgNowIsPlayingItemWatchLayout.setOnClickListener(onClickListener);
		mEpgNowIsPlayingMoreBtn.setOnClickListener(onClickListener);
		mEpgNowItemInfoLayout.setOnClickListener(onClickListener);
		mEpgNowItemScheLayout.setOnClickListener(onClickListener);
		mEpgNowItemRecordLayout.setOnClickListener(onClickListener);
		mEpgNowItemTimerLayout.setOnClickListener(onClickListener);
		mEpgListViewTitleLayout.setOnClickListener(onClickListener);
		mEpgNowListBtn = (ImageButton) findViewById(R.id.epgNowListBtn);
		mEpgTimeBtn = (ImageButton) findViewById(R.id.epgTimebtn);

		mEpgListTitleText = (TextView) findViewById(R.id.epgListTitleText);
		mEpgCategoryNameText = (TextView) findViewById(R.id.epgCategoryNameText);
		mEpgChannelCountText = (TextView) findViewById(R.id.epgChannelCountText);

		mListViewArrowImage = (ImageView) findViewById(R.id.epgListViewImageArrow);

		mEpgNowListView = (ListView) findViewById(R.id.epgNowListView);
		mEpgCategoryListView = (ListView) findViewById(R.id.epgCategoryListView);
		mEpgNowSearchBtn = (Button) findViewById(R.id.epgNowSearchBtn);
		mEpgNowIsplayingVolSeekBar = (SeekBar) findViewById(R.id.epgNowIsPlayingVomuteSeekBar);

		mEpgCategoryListView.setOnItemClickListener(categoryListOnItemClickListener);

		mEpgNowProgressBar = (ProgressBar) findViewById(R.id.epgNowProgressBar);

		windowWidth = getWindowManager().getDefaultDisplay().getWidth();

		// The arrow's right edge sits 50 px left of the list layout's category-page position, four
		// fifths of the width; for a 1080 px screen that is 1080 - 216 - arrow width - 50. The
		// category click handler recomputes it, when the arrow has been laid out.
		arrowX = windowWidth - windowWidth / 5
				- mListViewArrowImage.getWidth() - 50;

		// The parent is two screens wide and takes weight 7 of the height; the list and category
		// panels each get one screen width, so sliding the list layout's x reveals the category
		// panel.
		LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
				windowWidth * 2, 0, 7.0f);

		LinearLayout.LayoutParams nowListParams = new LinearLayout.LayoutParams(
				windowWidth, LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(
				windowWidth, LayoutParams.MATCH_PARENT);

		mEpgNowParentLayout.setLayoutParams(parentParams);
		mEpgNowListLayout.setLayoutParams(nowListParams);
		mEpgCategoryLayout.setLayoutParams(catParams);
		// x equal to windowWidth is the menu's hidden position, just off the right edge; the
		// Handler and setItemMenuGone compare against this exact value.
		mEpgNowItemMenuLayout.setX(windowWidth);

		mEpgTimeBtn.setOnClickListener(onClickListener);
		mEpgNowListBtn.setOnClickListener(onClickListener);

		mEpgNowListLayout.setOnTouchListener(this);
		// Being long-clickable makes the layout consume ACTION_DOWN, so it keeps receiving the
		// MOVE and UP events that onTouch uses to drag the page.
		mEpgNowListLayout.setLongClickable(true);
		mEpgNowListView.setOnTouchListener(this);
		mEpgNowIsPlayingItemLayout.setOnTouchListener(this);

		mEpgNowIsPlayingItemLayout.setLongClickable(true);
		mEpgNowListView.setOnScrollListener(onScrollListener);
		mEpgCategoryListView.setOnScrollListener(onScrollListener);

		loadImage = new LoadImage(mContext);
		loadImage.setNeedAnim(false);
		loadImage.setSleepTime(200);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEpgNowSearchText = (AutoCompleteTextView) findViewById(R.id.epgNowSearchEditText);
		mEpgNowSearchText.setOnFocusChangeListener(onFocusChangeListener);
		mEpgNowSearchText.setOnEditorActionListener(onEditorActionListener);
		mEpgNowSearchBtn.setOnClickListener(onClickListener);
		mEpgNowSearchText.addTextChangedListener(textWatcher);
		mEpgNowSearchText.setOnTouchListener(this);
		// Suggestions from the saved search history appear from the first typed character.
		mEpgNowSearchText.setThreshold(1);
		mEpgNowSearchText.setOnItemClickListener(onItemClickListener);
		mEpgNowSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		sp = mContext.getSharedPreferences("SP", Context.MODE_PRIVATE);
		mEditor = sp.edit();

		imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The seven category rows are built before any group reply can replace them with
		// sub-groups.
		initListView();

		channelList = new ArrayList<Map<String, Object>>();

		try {
			isFirstLoadChannelData = true;
			// Start on the list page; moveBottomLayout("up") does nothing yet because isTvPlaying
			// is still false.
			moveChannelLayout(21);
			selectedIndexOfCategory = sp.getInt("group", 0);

			// For a saved non-top category the name and count come from preferences; for the top
			// category the group list is requested instead, and its reply for group 0 carries the
			// count.
			if (selectedIndexOfCategory != 0) {
				mEpgCategoryNameText.setText(sp.getString("groupName",
						getString(R.string.tv_category_all)));
				String channelCount = sp.getString("channelCount", "0");
				mEpgChannelCountText.setText(channelCount);
				epgChannelCount = Integer.parseInt(channelCount);
			} else {
				mEpgCategoryNameText.setText(sp.getString("groupName",
						getString(R.string.tv_category_top)));
				mController.getGroupList(selectedIndexOfCategory);
			}

			CategoryChildNo = sp.getString("secondGroupNo", "");
			CategoryChildNoValue = sp.getString("secondGroupValue", "");

			// First request: rows 0 to 29 of the saved category, with the saved sub-group key and
			// value; epgNowOrNextFlag is sent as 1 with every now-list request.
			param.put("startIdx", 0);
			param.put("count", EpgNowListViewFirstLoadingCount);
			param.put("group", selectedIndexOfCategory);
			param.put(CategoryChildNo, CategoryChildNoValue);
			param.put("epgNowOrNextFlag", 1);
			mController.getNowPlayEpgList(param.toString());

		} catch (JSONException e) {
			Log.e(TAG, "now play error==" + e.getMessage());
			e.printStackTrace();
		}

		// Search stays off for the top category; the category click handler applies the same rule.
		if (selectedIndexOfCategory == 0) {
			mEpgNowSearchText.setEnabled(false);
			mEpgNowSearchBtn.setEnabled(false);
		}

		mEpgNowListView.setOnItemClickListener(onItemClickListener);
		isPlayingItemInfoMap = new HashMap<String, Object>();

		// arg1: -2 updates the dialog countdown, -3 refreshes the list,
		// otherwise it is the y position of the item menu
		mHandler = new android.os.Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int y = msg.arg1;

				if (y == -2) {
					if (!isStopRecording) {
						customBuilder.setPositiveButtonText(getString(R.string.btn_ok)
								+ " -" + seconds + "s");
					} else {
						customBuilder.setNegativeButtonText(getString(R.string.btn_cancel)
								+ " -" + seconds + "s");
					}
				} else {
					if (y == -3) {
						adapter.notifyDataSetChanged();
					} else {
						// msg.what carries the tapped row's index and arg1 its screen y;
						// subtracting initY places the menu at the row's offset from the list top,
						// e.g. a row at y 800 with initY 350 puts the menu at y 450.
						channelItemIndex = msg.what;
						itemMenuY = y - initY;
						int x = windowWidth - mEpgNowItemMenuLayout.getWidth();
						// A hidden menu is placed at the row and slid in to windowWidth minus its
						// width over 200 ms; an open menu is first slid out, moved to the new
						// row's y once off-screen, then slid back in.
						if (mEpgNowItemMenuLayout.getX() == windowWidth) {

							mEpgNowItemMenuLayout.setY(itemMenuY);
							mEpgNowItemMenuLayout.setVisibility(View.VISIBLE);

							PropertyValuesHolder toX = PropertyValuesHolder
									.ofFloat("x", x);
							ObjectAnimator objAnim = ObjectAnimator
									.ofPropertyValuesHolder(
											mEpgNowItemMenuLayout, toX);
							objAnim.setDuration(200);
							objAnim.start();
						} else {
							PropertyValuesHolder toX = PropertyValuesHolder
									.ofFloat("x", windowWidth);
							ObjectAnimator objAnim = ObjectAnimator
									.ofPropertyValuesHolder(
											mEpgNowItemMenuLayout, toX);

							objAnim.addListener(new AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {

								}

								@Override
								public void onAnimationRepeat(Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									mEpgNowItemMenuLayout.setY(itemMenuY);
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}
							});

							PropertyValuesHolder toX1 = PropertyValuesHolder
									.ofFloat("x", x);
							ObjectAnimator objAnim1 = ObjectAnimator
									.ofPropertyValuesHolder(
											mEpgNowItemMenuLayout, toX1);
							AnimatorSet animSet = new AnimatorSet();
							// play().before() runs the slide-out to completion before the slide-in
							// starts, so the y change in onAnimationEnd happens while the menu is
							// off-screen; each part takes 150 ms.
							animSet.play(objAnim).before(objAnim1);
							animSet.setDuration(150);
							animSet.start();
						}
					}
				}
				// Returning false lets the Handler's own handleMessage run too; this Handler is
				// not subclassed, so that adds nothing.
				return false;
			}
		});

		// One toast for an empty category, reused by the group and channel reply handlers.
		mToast = Toast.makeText(mContext,
				getString(R.string.tv_category_empty_tips), Toast.LENGTH_LONG);

		mController.setCallbacks(new VolumnCallback() {

			@Override
			public void setVolumnCallback() {

			}

			@Override
			public void setMuteCallback() {

			}

			@Override
			public void handleException(int retCode) {

			}

			@Override
			public void getVolumnCallback(int v) {
				// The box volume runs 0 to 15 and the seek bar 0 to 100: v 6 gives 6 / 15 = 0.4,
				// progress 40.
				double precent = v / 15d;
				int cureentProgress = (int) (100 * precent);
				mEpgNowIsplayingVolSeekBar.setProgress(cureentProgress);
			}

			@Override
			public void getMaxVolumnCallback(int v) {

			}
		});
		// The reply reaches getVolumnCallback above and sets the seek bar's starting position.
		mController.getVolume();

		mEpgNowIsplayingVolSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags are sent, so the programmatic setProgress from the
						// volume reply is not echoed back to the box; progress 50 gives 15 * 0.5 =
						// 7.5, truncated to volume 7.
						if (fromUser) {
							double precent = progress / 100d;
							int cureentVolume = (int) (15 * precent);
							mController.setVolume(cureentVolume);
						}
					}
				});
	}

	/**
	 * Builds the fixed top-level category rows; their order gives the positions that
	 * categoryListOnItemClickListener maps to key pairs and sends as group numbers 0 to 6.
	 */
	private void initListView() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 7; i++) {
			Map<String, String> map = new HashMap<String, String>();
			switch (i) {
			case 0:
				map.put(NAME, getString(R.string.tv_category_top));
				break;
			case 1:
				map.put(NAME, getString(R.string.tv_category_fav));
				break;
			case 2:
				map.put(NAME, getString(R.string.tv_category_satellite));
				break;
			case 3:
				map.put(NAME, getString(R.string.tv_category_provider));
				break;
			case 4:
				map.put(NAME, getString(R.string.tv_category_cas));
				break;
			case 5:
				map.put(NAME, getString(R.string.tv_category_hd));
				break;
			case 6:
				map.put(NAME, getString(R.string.tv_category_all));
				break;
			default:
				break;
			}
			list.add(map);
		}
		TvListViewAdapter mAdapter = new TvListViewAdapter(list, mInflater);
		mEpgCategoryListView.setAdapter(mAdapter);
		// No row is marked after a rebuild, so the selection arrow is hidden.
		mListViewArrowImage.setVisibility(View.INVISIBLE);

	}

	/**
	 * Code 21 slides the list layout to x 0 (list page) and tries to raise the bottom bar; any
	 * other code, 22 in this class, slides it to four fifths of the width to reveal the categories
	 * and lowers the bar.
	 */
	private void moveChannelLayout(int code) {

		ObjectAnimator objAnim;
		if (code == 21) {
			PropertyValuesHolder toX = PropertyValuesHolder.ofFloat("x", 0);
			objAnim = ObjectAnimator.ofPropertyValuesHolder(mEpgNowListLayout,
					toX);
			// The page flag changes when the animation starts, not when it ends, so touches during
			// the 300 ms slide already see the new page.
			isEpgNowListPage = true;
			moveBottomLayout("up");
		} else {
			PropertyValuesHolder toX = PropertyValuesHolder.ofFloat("x",
					windowWidth - windowWidth / 5);
			objAnim = ObjectAnimator.ofPropertyValuesHolder(mEpgNowListLayout,
					toX);
			isEpgNowListPage = false;
			moveBottomLayout("down");
		}
		objAnim.setDuration(300);
		objAnim.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mEpgListViewTitleLayout.postInvalidate();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		objAnim.start();
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onDestroy() {
		if (mController != null) {
			// Tells the box to stop TV and stop sending status, then shuts down the image loader
			// and its cache.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv", "stop",
					null));
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv",
					"stop query status", null));
		}
		if (loadImage != null) {
			loadImage.shutdownLoadImage();
			loadImage.destoryLoadImageCache();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// In sub-group mode a tap on the title returns to the seven top-level rows; the early
			// return keeps the tap from reaching the branches below.
			if (isCategoryChild) {
				if (v.getId() == R.id.epgListViewTitleLayout) {
					initListView();
					isCategoryChild = false;
					mEpgListTitleText
							.setText(getString(R.string.tv_selectCategory));
					mCategoryBtnBack.setImageResource(R.drawable.tv_listview_icon);
					return;
				}
			}

			if (v.getId() == R.id.epgTimebtn) {
				Intent i = new Intent(EpgMainActivity.this,
						TvTimerActivity.class);
				startActivity(i);
			} else if (v.getId() == R.id.epgNowListBtn) {
				mEpgNowSearchText.clearFocus();
				if (isEpgNowListPage) {
					moveChannelLayout(22);
				} else {
					moveChannelLayout(21);
				}
			} else {
				// From a row's menu the info screen gets the row index; from the playing bar it
				// gets isPlayingItemInfoMap and, when a playing index is known, the group index,
				// the sub-group key for that group (falling back to "allNo") and the sub-group
				// value.
				if (v.getId() == R.id.epgNowIteminfoLayout
						|| v.getId() == R.id.epgNowIsPlayingIteminfoLayout) {
					Intent intent = new Intent(EpgMainActivity.this,
							EpgNowInfomationActivity.class);
					switch (v.getId()) {
					case R.id.epgNowIteminfoLayout:
						intent.putExtra("pos", channelItemIndex);
						break;
					default:
						intent.putExtra("infoMap",
								(Serializable) isPlayingItemInfoMap);
						if (playingIndex != -1) {
							String categroySecondNo;
							switch (tvCategoryGroupIndex) {
							case 0:
								categroySecondNo = "topNo";
								break;
							case 1:
								categroySecondNo = "favNo";
								break;
							case 2:
								categroySecondNo = "satNo";
								break;
							case 3:
								categroySecondNo = "providerNo";
								break;
							case 4:
								categroySecondNo = "casNo";
								break;
							case 5:
								categroySecondNo = "hdNo";
								break;
							case 6:
								categroySecondNo = "allNo";
								break;
							default:
								categroySecondNo = "allNo";
								break;
							}

							intent.putExtra("playingIndex", playingIndex);
							intent.putExtra("groupIdx", tvCategoryGroupIndex);
							intent.putExtra("no", categroySecondNo);
							intent.putExtra("value", tvCategorySecondGroupIndex);
						}

						break;
					}
					intent.putExtra("channelCount", epgChannelCount);

					startActivity(intent);
					setItemMenuGone();
				} else {
					if (v.getId() == R.id.epgNowItemScheLayout
							|| v.getId() == R.id.epgNowIsPlayingItemScheLayout) {
						Intent intent = new Intent(EpgMainActivity.this,
								EpgNowScheduleActivity.class);
						switch (v.getId()) {
						case R.id.epgNowItemScheLayout:
							intent.putExtra("pos", channelItemIndex);
							break;
						default:
							intent.putExtra("infoMap",
									(Serializable) isPlayingItemInfoMap);
							break;
						}
						intent.putExtra("channelCount", epgChannelCount);
						startActivity(intent);
						setItemMenuGone();
					} else {
						// Playing from a row's menu is refused with a toast while the box records
						// or runs timeshift; otherwise the player gets the row index, the channel
						// count and the channel number.
						if (v.getId() == R.id.epgNowItemTimerLayout) {
							int channelNo = Integer.parseInt(channelList.get(
									channelItemIndex).get("channelNo")
									.toString());
							Integer.parseInt(channelList.get(channelItemIndex)
									.get("channelEncrypt").toString());
							if (isRecording) {
								Toast.makeText(
										mContext,
										getString(R.string.tv_isrecord_not_play),
										Toast.LENGTH_LONG).show();
							} else {
								if (isOpenTimeshift) {
									Toast.makeText(
											mContext,
											getString(R.string.tv_is_open_timeshift_not_play),
											Toast.LENGTH_LONG).show();
								} else {

									Intent i = new Intent(mContext,
											TvPlayerActivity.class);
									i.putExtra("pos", channelItemIndex);
									i.putExtra("channelCount", epgChannelCount);
									i.putExtra("channelNo", channelNo);
									startActivity(i);
									setItemMenuGone();
								}
							}
						} else {
							// The channel number comes from the playing info or from the row; a
							// row that is the playing channel (progNo) also passes the live info
							// map, and when nothing is playing the box is tuned to the channel
							// before the record screen opens.
							if (v.getId() == R.id.epgNowItemRecordLayout
									|| v.getId() == R.id.epgNowIsPlayingItemRecordLayout) {
								Intent i = new Intent(mContext,
										EpgNowRecordActivity.class);
								int channelNo;
								if (v.getId() == R.id.epgNowIsPlayingItemRecordLayout) {
									i.putExtra("infoMap",
											(Serializable) isPlayingItemInfoMap);
									channelNo = Integer
											.parseInt(isPlayingItemInfoMap
													.get("channelNo")
													.toString());
								} else {
									channelNo = Integer.parseInt(channelList
											.get(channelItemIndex)
											.get("channelNo").toString());
									if (channelNo == progNo) {
										i.putExtra("infoMap",
												(Serializable) isPlayingItemInfoMap);
									} else {
										i.putExtra("pos", channelItemIndex);
									}
								}
								if (!isTvPlaying) {
									mController.setChannel(channelNo, 0);
								}
								startActivity(i);
								setItemMenuGone();
							} else if (v.getId() == R.id.epgNowSearchBtn) {
								setItemMenuGone();
								if (mEpgNowSearchBtn
										.getText()
										.toString()
										.equals(getString(R.string.tv_search))) {
									String keywords = mEpgNowSearchText
											.getText().toString();
									String searchText = sp.getString(
											"searchTextArr", "");
									// History is one comma-separated string, e.g. "news" plus
									// keyword "sport" gives "news,sport"; a keyword is appended
									// only when the stored string does not already contain it.
									if (searchText.isEmpty()) {
										mEditor.putString("searchTextArr",
												keywords);
									} else {
										if (!searchText.contains(keywords)) {
											mEditor.putString("searchTextArr",
													searchText + "," + keywords);
										}
									}
									mEditor.commit();

									executeSearch(keywords);

								} else {
									// Cancelling restores the placeholder in half-transparent
									// white, shows the category's own count again, drops keyWord
									// and reloads the first page of the category.
									isSearch = false;
									mEpgNowSearchBtn
											.setText(getString(R.string.tv_search));
									mEpgNowSearchBtn.setVisibility(View.GONE);
									mEpgNowSearchText
											.setText(getString(R.string.tv_epg_search_def));
									mEpgNowSearchText
											.setTextColor(Color
													.parseColor("#7FFFFFFF"));
									mEpgNowSearchText.clearFocus();
									imm.hideSoftInputFromWindow(
											mEpgNowSearchText.getWindowToken(),
											0);

									mEpgNowListView.setVisibility(View.GONE);
									mEpgNowProgressBar
											.setVisibility(View.VISIBLE);
									mEpgChannelCountText
											.setText(epgChannelCount + "");
									try {
										isHasMoreChannel = true;
										param.put("startIdx", 0);
										param.remove("keyWord");
										mController
												.getNowPlayEpgList(param
														.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								// Toggles the playing channel's action menu, dimming the list to
								// 40% opacity while it is shown.
								if (v.getId() == R.id.epgNowIsPlayingMoreItemBtn) {
									if (mEpgNowIsPlayingItemMenuLayout
											.getVisibility() == View.INVISIBLE) {
										mEpgNowListView.setAlpha(0.4f);
										mEpgNowIsPlayingItemMenuLayout
												.setVisibility(View.VISIBLE);
									} else {
										mEpgNowListView.setAlpha(1.0f);
										mEpgNowIsPlayingItemMenuLayout
												.setVisibility(View.INVISIBLE);
									}
								} else {
									if (v.getId() == R.id.epgNowIsPlayingItemWatchLayout) {
										if (isRecording) {
											Toast.makeText(
													mContext,
													getString(R.string.tv_isrecord_not_play),
													Toast.LENGTH_LONG).show();
										} else {
											if (isOpenTimeshift) {
												Toast.makeText(
														mContext,
														getString(R.string.tv_is_open_timeshift_not_play),
														Toast.LENGTH_LONG).show();
											} else {
												// The sub-group key is derived from the group the
												// status reply reported; an index outside 0 to 6
												// leaves the key empty.
												String categroySecondNo = "";
												switch (tvCategoryGroupIndex) {
												case 0:
													categroySecondNo = "topNo";
													break;
												case 1:
													categroySecondNo = "favNo";
													break;
												case 2:
													categroySecondNo = "satNo";
													break;
												case 3:
													categroySecondNo = "providerNo";
													break;
												case 4:
													categroySecondNo = "casNo";
													break;
												case 5:
													categroySecondNo = "hdNo";
													break;
												case 6:
													categroySecondNo = "allNo";
													break;
												default:
													break;
												}
												int channelNo = Integer
														.parseInt(isPlayingItemInfoMap
																.get("channelNo")
																.toString());
												Intent i = new Intent(mContext,
														TvPlayerActivity.class);
												i.putExtra("channelNo",
														channelNo);
												i.putExtra("playingIndex",
														playingIndex);
												i.putExtra("groupIdx",
														tvCategoryGroupIndex);
												i.putExtra("no",
														categroySecondNo);
												i.putExtra("value",
														tvCategorySecondGroupIndex);
												startActivity(i);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Returning true consumes the event; that happens on the category page and while the list
	 * layout is mid-drag, so the list does not also scroll or click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isTouchChannel = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Any new touch closes an open row menu and the search field's focus.
			setItemMenuGone();
			mEpgNowSearchText.clearFocus();
			if (!isEpgNowListPage) {
				isTouchChannel = true;
			}
			downX = event.getX();
			downY = event.getY();
			downRawX = mEpgNowListLayout.getX();
			break;
		case MotionEvent.ACTION_UP:
			upRawX = mEpgNowListLayout.getX();
			// How far the list layout travelled during this gesture, e.g. dragged from 0 to 150
			// gives 150.
			float moveDistance = upRawX - downRawX;
			if (!isEpgNowListPage) {
				isTouchChannel = true;
				// On the category page a drag left of more than 100 px returns to the list, a
				// shorter left drag or any right drag stays on the categories, and zero movement
				// (a plain tap) returns to the list.
				if (moveDistance < -100) {
					moveChannelLayout(21);
				} else {
					if ((moveDistance < 0 && moveDistance > -100)
							|| moveDistance > 0) {
						moveChannelLayout(22);
					} else {
						moveChannelLayout(21);
					}
				}
			} else {
				// On the list page a drag right of more than 100 px opens the categories, a drag
				// of 1 to 100 px snaps back to 0, and no movement leaves the page as it is.
				if (moveDistance > 100) {
					moveChannelLayout(22);
				} else {
					if (moveDistance > 0 && (moveDistance <= 100)) {
						moveChannelLayout(21);
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isEpgNowListPage) {
				isTouchChannel = true;
			}
			// x is the finger's screen x minus its start offset inside the view, which the
			// layout's x is set to so it follows the finger.
			float x = event.getRawX() - downX;
			float y = event.getY() - downY;
			// The layout follows only while the list is idle, the drag goes right and the gesture
			// is mostly horizontal: dy 20 over dx 60 gives 0.33 and follows. dx 0 yields an
			// infinite or NaN ratio, which fails the test without an exception.
			float angle = Math.abs(y) / Math.abs(x);
			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (x >= 0 && angle < 0.5) {
					mEpgNowListLayout.setX(x);
				}
			}

			float cureentX = mEpgNowListLayout.getX();
			// Once the layout has left x 0 (and its category-page rest position), keep following
			// the finger and consume the event so the list does not also react.
			if (!(cureentX == 0 || cureentX == windowWidth - windowWidth / 5)) {
				if (x >= 0) {
					mEpgNowListLayout.setX(x);
				}
				isTouchChannel = true;
			}
			break;
		default:
			break;
		}
		return isTouchChannel;
	}

	/**
	 * Acts only when the menu is fully open, so a menu that is already hidden or mid-animation is
	 * left alone; it slides out in 100 ms.
	 */
	private void setItemMenuGone() {
		if (mEpgNowItemMenuLayout.getX() == windowWidth
				- mEpgNowItemMenuLayout.getWidth()) {
			PropertyValuesHolder toX = PropertyValuesHolder.ofFloat("x",
					windowWidth);
			ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(
					mEpgNowItemMenuLayout, toX);
			objAnim.setDuration(100);
			objAnim.start();
		}
	}

	/**
	 * Horizontal position of the arrow that marks the tapped category row.
	 */
	private int arrowX;
	private OtherCallback.GetNowOrNextEpgCallback epgGetNowPlayEpgCallback = new OtherCallback.GetNowOrNextEpgCallback() {
		@Override
		public void handleException(int retCode) {
		}

		@Override
		public void getNowOrNextEpg(String data) {
			try {
				// The list is filled first; then, for a first page only, the first row's screen y
				// replaces initY so item menus line up with rows. With no row laid out yet initY
				// keeps its old value.
				epgListSetAdapter(data);
				View v = mEpgNowListView.getChildAt(0);
				int startIdx = param.getInt("startIdx");
				if (v != null && startIdx == 0) {
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					initY = location[1];
				}
				Log.e(TAG, "initY==" + initY);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};
	private OtherCallback.GetGroupListCallback getGroupListCallback = new OtherCallback.GetGroupListCallback() {
		public void handleException(int retCode) {

		};

		public void getGroupList(final String data) {
			try {
				// A reply of the text null, ignoring spaces and newlines, means the category has
				// no data.
				if (data.replaceAll(" ", "").replaceAll("\n", "")
						.equals("null")) {
					mEpgNowProgressBar.setVisibility(View.GONE);
					mToast.show();
				} else {
					JSONObject programListJson = new JSONObject(data);
					int groupIndex = programListJson.getInt("group");

					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					// Groups 0, 5 and 6 have no sub-groups and their reply carries only a count;
					// the others carry a data array read through the CategoryChildName and
					// CategoryChildNo keys, which the category click must have set before the
					// request.
					if (!(groupIndex == 6 || groupIndex == 0 || groupIndex == 5)) {
						JSONArray jb = (JSONArray) programListJson.get("data");
						for (int i = 0; i < jb.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							// Sub-groups with a count of "0" are left out of the list.
							if (!jb.getJSONObject(i).getString("count")
									.equals("0")) {
								map.put(NAME, jb.getJSONObject(i).getString(
										CategoryChildName));
								map.put("No", jb.getJSONObject(i).getString(
										CategoryChildNo));
								map.put("count",
										jb.getJSONObject(i).getString("count"));
								list.add(map);
							}
						}
						TvListViewAdapter mAdapter = new TvListViewAdapter(
								list, mInflater);
						mEpgCategoryListView.setAdapter(mAdapter);
						// The category list now holds sub-groups, so the next row tap is handled
						// as a sub-group choice and a title tap goes back.
						isCategoryChild = true;
						mEpgListTitleText
								.setText(getString(R.string.tv_categoryChild));
						mListViewArrowImage.setVisibility(View.INVISIBLE);
						mCategoryBtnBack.setImageResource(R.drawable.tv_listview_icon_back);
					} else {
						String count = programListJson.getString("count")
								.toString();
						mEpgChannelCountText.setText(count);
						epgChannelCount = Integer.parseInt(count);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	private OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			// A scrolled category list no longer lines up with the arrow, so it is hidden.
			if(view.getId() == R.id.epgCategoryListView){
				mListViewArrowImage.setVisibility(View.INVISIBLE);
			}else if (view.getId() == R.id.epgNowListView) {
				setItemMenuGone();
				// Dragging the channel list hides the bottom bar and cancels a pending raise; when
				// the list flings or stops, the bar is raised 3 s later.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					moveBottomLayout("down");
					mHandler.removeCallbacks(runnable);
				}else{
					mHandler.postDelayed(runnable, 3000);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断是否是最后一个可见item
			if (view.getId() == R.id.epgNowListView) {
				int refreshViewPos = visibleItemCount + firstVisibleItem;
				int currentChannelCount = Integer.parseInt(mEpgChannelCountText
						.getText().toString());
				// A further page loads only when the last row is visible, no load is pending, both
				// the category count and the shown count are at least 30, and no earlier page came
				// back empty.
				if (refreshViewPos == totalItemCount
						&& !isLoadEpgNowListView
						&& epgChannelCount >= 30
						&& isHasMoreChannel
						&& currentChannelCount >= 30) {
					mEpgNowProgressBar.setVisibility(View.VISIBLE);
					isLoadEpgNowListView = true;
					try {
						// The next page starts 30 rows after the last request's start: 0, then 30,
						// then 60.
						EpgNowListViewFirstLoadingCount = param
								.getInt("startIdx") + 30;

						param.put("startIdx", EpgNowListViewFirstLoadingCount);

						if (!isSearch) {
							mController.getNowPlayEpgList(param.toString());
						} else {
							mController.getEpgListByKeyWord(param.toString());
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Raises the bottom bar; moveBottomLayout ignores it unless the bar is parked, TV is playing
	 * and no page is loading.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			moveBottomLayout("up");
		}
	};

	private OnItemClickListener categoryListOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long time) {
			// A top-level tap maps its position to the key pair that sub-group replies and
			// requests use; positions past 5 use the "all" keys.
			if (!isCategoryChild) {
				switch (pos) {
				case 0:
					CategoryChildName = "topName";
					CategoryChildNo = "topNo";
					break;
				case 1:
					CategoryChildName = "favName";
					CategoryChildNo = "favNo";
					break;
				case 2:
					CategoryChildName = "satName";
					CategoryChildNo = "satNo";
					break;
				case 3:
					CategoryChildName = "providerName";
					CategoryChildNo = "providerNo";
					break;
				case 4:
					CategoryChildName = "casName";
					CategoryChildNo = "casNo";
					break;
				case 5:
					CategoryChildName = "hdName";
					CategoryChildNo = "hdNo";
					break;
				default:
					CategoryChildName = "allName";
					CategoryChildNo = "allNo";
					break;
				}
				EpgNowListViewFirstLoadingCount = 30;
				TextView cat = (TextView) v
						.findViewById(R.id.tvCategroyListItemText);
				EpgScheduleController.getInstance().isSelectedCategoryName = cat
						.getText().toString();
				// Top, HD and all load channels at once: search is reset, param is rebuilt from
				// scratch, the list page slides back, and both the group count and the first page
				// are requested.
				if (pos == 6 || pos == 0 || pos == 5) {
					selectedIndexOfCategory = pos;
					try {
						if (selectedIndexOfCategory == 0) {
							mEpgNowSearchText.setEnabled(false);
							mEpgNowSearchBtn.setEnabled(false);
						} else {
							mEpgNowSearchText.setEnabled(true);
							mEpgNowSearchBtn.setEnabled(true);
						}
						mEpgCategoryNameText
								.setText(EpgScheduleController.getInstance().isSelectedCategoryName);

						isSearch = false;
						isHasMoreChannel = true;
						mEpgNowSearchBtn
								.setText(getString(R.string.tv_search));
						mEpgNowSearchBtn.setVisibility(View.GONE);
						mEpgNowSearchText
								.setText(getString(R.string.tv_epg_search_def));
						mEpgNowSearchText.setTextColor(Color
								.parseColor("#7FFFFFFF"));

						param = new JSONObject();
						mEpgNowProgressBar.setVisibility(View.VISIBLE);
						mEpgNowListView.setVisibility(View.GONE);
						moveChannelLayout(21);
						param.put("group", selectedIndexOfCategory);
						param.put("startIdx", 0);
						param.put("count", EpgNowListViewFirstLoadingCount);
						param.put("epgNowOrNextFlag", 1);
						mController.getGroupList(pos);
						mController.getNowPlayEpgList(param.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// For the other categories only the sub-group list is requested; secondGroup
					// remembers which category it was, since selectedIndexOfCategory changes only
					// when a sub-group is picked.
					mController.getGroupList(pos);
					secondGroup = pos;
				}
			} else {
				try {
					// A sub-group tap reads the sub-group number from the row text's tag and its
					// channel count from the tag keyed by R.layout.tv_list_item, then requests the
					// first page with the key pair in param.
					selectedIndexOfCategory = secondGroup;
					TextView t = (TextView) v
							.findViewById(R.id.tvCategroyListItemText);
					CategoryChildNoValue = t.getTag().toString();
					mEpgCategoryNameText.setText(t.getText().toString());
					EpgScheduleController.getInstance().isSelectedCategoryName = t
							.getText().toString();
					isSearch = false;
					isHasMoreChannel = true;

					mEpgNowSearchBtn.setText(getString(R.string.tv_search));
					mEpgNowSearchBtn.setVisibility(View.GONE);
					mEpgNowSearchText.setText(getString(R.string.tv_epg_search_def));
					mEpgNowSearchText.setTextColor(Color.parseColor("#7FFFFFFF"));

					EpgNowListViewFirstLoadingCount = 30;
					mEpgNowProgressBar.setVisibility(View.VISIBLE);
					mEpgNowListView.setVisibility(View.GONE);
					moveChannelLayout(21);
					String count = t.getTag(R.layout.tv_list_item).toString();
					epgChannelCount = Integer.parseInt(count);
					mEpgChannelCountText.setText(count);

					param = new JSONObject();
					param.put("group", selectedIndexOfCategory);
					param.put(CategoryChildNo, CategoryChildNoValue);
					param.put("startIdx", 0);
					param.put("count", EpgNowListViewFirstLoadingCount);
					param.put("epgNowOrNextFlag", 1);

					mController.getNowPlayEpgList(param.toString());
					if (selectedIndexOfCategory == 0) {
						mEpgNowSearchText.setEnabled(false);
						mEpgNowSearchBtn.setEnabled(false);
					} else {
						mEpgNowSearchText.setEnabled(true);
						mEpgNowSearchBtn.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Centres the arrow on the tapped row, adding the title height because the row's y is
			// relative to the list: row y 200, height 100, title 80 and arrow 40 give 200 + 50 +
			// 80 - 20 = 310.
			float arrowY = v.getY() + (v.getHeight() / 2)
					+ mEpgListViewTitleLayout.getHeight()
					- mListViewArrowImage.getHeight() / 2;

			arrowX = windowWidth - windowWidth / 5
					- mListViewArrowImage.getWidth() - 50;
			mListViewArrowImage.setX(arrowX);

			mListViewArrowImage.setY(arrowY);

			mListViewArrowImage.setVisibility(View.VISIBLE);
			setItemMenuGone();
		}
	};

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> v, View view, int pos,
				long millons) {
			// Channel rows react only while the list layout rests at x 0, so taps during a slide
			// or on the category page do not change channel.
			if (mEpgNowListLayout.getX() == 0
					&& v.getId() == R.id.epgNowListView) {
				String epgChannelNameText = ((TextView) view
						.findViewById(R.id.epgChannelNameText)).getText()
						.toString();
				// The channel number is stored as the tag of the channel-name text, and tuning
				// passes it with a second argument of 0, as every setChannel call in this class
				// does.
				String epgChannelNo = ((TextView) view
						.findViewById(R.id.epgChannelNameText)).getTag()
						.toString();
				mController.setChannel(Integer.parseInt(epgChannelNo), 0);
				Toast.makeText(mContext, "Zap: " +epgChannelNameText, Toast.LENGTH_SHORT).show();
				setItemMenuGone();
				mHandler.postDelayed(runnable, 2000);
			} else {
				// An AdapterView without an id (-1) is taken as the search suggestion dropdown,
				// whose tapped row text is searched directly.
				if (v.getId() == -1) {
					TextView t = (TextView) view;
					String keywords = t.getText().toString();
					executeSearch(keywords);
				}
			}
		}
	};

	/**
	 * Keeps the current group in param and adds keyWord, restarting at row 0 with 30 rows;
	 * isSearch makes later pages use the keyword request and the button now reads cancel.
	 */
	private void executeSearch(String keywords) {

		mEpgNowSearchBtn.setText(getString(R.string.cancel));

		mEpgNowSearchText.clearFocus();
		imm.hideSoftInputFromWindow(mEpgNowSearchText.getWindowToken(), 0);

		mEpgNowListView.setVisibility(View.GONE);
		mEpgNowProgressBar.setVisibility(View.VISIBLE);

		EpgNowListViewFirstLoadingCount = 30;

		try {
			isSearch = true;
			isHasMoreChannel = true;
			param.put("startIdx", 0);
			param.put("count", EpgNowListViewFirstLoadingCount);
			param.put("keyWord", keywords);
			mController.getEpgListByKeyWord(param.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// The keyboard's search key saves history and searches the same way the search button
			// does; returning false leaves the key event to default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String keywords = v.getText().toString();
				String searchText = sp.getString("searchTextArr", "");
				if (searchText.isEmpty()) {
					mEditor.putString("searchTextArr", keywords);
				} else {
					if (!searchText.contains(keywords)) {
						mEditor.putString("searchTextArr", searchText + ","
								+ keywords);
					}
				}
				mEditor.commit();

				executeSearch(keywords);

			}
			return false;
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Editing the text after a search turns the button back into search, so pressing it
			// runs a new search instead of cancelling.
			if (isSearch) {
				mEpgNowSearchBtn.setText(getString(R.string.tv_search));
			}
		}
	};

	private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String words = mEpgNowSearchText.getText().toString();
			// Gaining focus with the placeholder shown clears it, shows the button and loads the
			// saved history, split on commas, as suggestions.
			if (hasFocus
					&& words.equals(getString(R.string.tv_epg_search_def))) {
				mEpgNowSearchBtn.setVisibility(View.VISIBLE);
				mEpgNowSearchText.setText("");
				mEpgNowSearchText.setTextColor(Color.WHITE);
				String searchTextArr = sp.getString("searchTextArr", "");
				if (!searchTextArr.isEmpty()) {
					String[] searchArr = searchTextArr.split(",");
					searchAdapter = new ArrayAdapter<String>(mContext,
							android.R.layout.simple_dropdown_item_1line,
							searchArr);
					mEpgNowSearchText.setAdapter(searchAdapter);
				}
			} else {
				// Leaving the field empty restores the dimmed placeholder, hides the button and
				// closes the keyboard.
				if (words.length() == 0) {
					mEpgNowSearchText
							.setText(getString(R.string.tv_epg_search_def));
					mEpgNowSearchBtn.setVisibility(View.GONE);
					mEpgNowSearchText.setTextColor(Color.parseColor("#7FFFFFFF"));
					imm.hideSoftInputFromWindow(mEpgNowSearchText.getWindowToken(), 0);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		if (mController != null) {
			// With the callbacks removed, replies that arrive while paused no longer reach this
			// activity; onResume registers them again.
			mController.removeCallbacks(getTvStatusCallback);
			mController.removeCallbacks(epgGetNowPlayEpgCallback);
			mController.removeCallbacks(getChannelInfoCallback);
			mController.removeCallbacks(getEpgListByKeywordCallback);
			mController.removeCallbacks(getGroupListCallback);
			// The saved group, sub-group key and value, category name and count are what
			// setUpViews restores on the next start.
			mEditor.putInt("timerItemSize", EpgScheduleController.getInstance().list.size());
			mEditor.putInt("group", selectedIndexOfCategory);
			mEditor.putString("secondGroupNo", CategoryChildNo);
			mEditor.putString("secondGroupValue", CategoryChildNoValue);
			mEditor.putString("groupName", mEpgCategoryNameText.getText().toString());
			mEditor.putString("channelCount", epgChannelCount + "");
			mEditor.commit();
		}
		if (tvMainTimer != null) {
			// A cancelled Timer cannot be scheduled again, so it is set to null for onResume to
			// create a new one.
			tvMainTimer.cancel();
			tvMainTimer = null;
		}
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once, when the views first have screen positions: initY becomes the list top plus
		// two divider heights, the bar's laid-out y is kept as its shown position, and the bar is
		// parked at the screen height, below the screen.
		if (isFirstLoad) {
			int[] location = new int[2];
			mEpgNowListView.getLocationOnScreen(location);
			initY = location[1] + mEpgNowListView.getDividerHeight() * 2;
			isFirstLoad = false;
			buttomLayoutY = mEpgNowButtomLayout.getY();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mEpgNowButtomLayout.setY(dm.heightPixels);
		}

	}

	@Override
	protected void onResume() {
		if (mController != null) {
			mController.setCallbacks(getTvStatusCallback);
			mController.setCallbacks(getEpgListByKeywordCallback);
			mController.setCallbacks(getChannelInfoCallback);
			mController.setCallbacks(epgGetNowPlayEpgCallback);
			mController.setCallbacks(getGroupListCallback);

			// Asks the box to start sending status; replies reach getTvStatusCallback.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("tv",
					"start query status", null));
		}

		// Polls info for progNo every 60 s, first after 60 s, on the timer's own thread; progNo is
		// 0 until a status reply names a playing channel.
		if (tvMainTimer == null) {
			tvMainTimer = new Timer("epgMain");
			tvMainTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mController.getChannelInfo(progNo);
				}
			}, 60000, 60000);
		}
		super.onResume();
	}

	private OtherCallback.GetChannelInfoCallback getChannelInfoCallback = new OtherCallback.GetChannelInfoCallback() {

		@Override
		public void exception(int retCode) {

		}

		@Override
		public void call(String data) {
			Log.d(TAG, "channelData:" + data);
			try {
				// Marks the row matching progNo and clears all others; the refresh goes through
				// the Handler with arg1 -3.
				if (adapter != null && channelList.size() > 0) {
					for (int i = 0; i < channelList.size(); i++) {
						Map<String, Object> map = channelList.get(i);
						int channelNo = Integer.parseInt(map.get("channelNo").toString());
						map.put("isSelected", false);
						if (progNo == channelNo) {
							map.put("isSelected", true);
						}
					}
					Message nofifyDataMsg = Message.obtain();
					nofifyDataMsg.arg1 = -3;
					mHandler.sendMessage((nofifyDataMsg));
				}

				JSONObject mChannelInfoJson = new JSONObject(data);
				String channelLogo = mChannelInfoJson.get("logo").toString();
				String channelName = mChannelInfoJson.get("channelName").toString();
				String epgChannelNo = mChannelInfoJson.get("channelNo").toString();
				String serviceId = mChannelInfoJson.get("channelServiceId").toString();
				String epgChannelTpNo = mChannelInfoJson.get("channelTpNo").toString();
				String channelEncrypt = mChannelInfoJson.get("channelEncrypt").toString();
				String channelTsId = mChannelInfoJson.get("channelTsId").toString();
				String channelNetId = mChannelInfoJson.get("channelNetId").toString();
				// An encrypt value of "1" shows the money icon on the playing bar.
				if (channelEncrypt.equals("1")) {
					mEpgNowIsPlayingItemMoneyImg.setVisibility(View.VISIBLE);
				} else {
					mEpgNowIsPlayingItemMoneyImg.setVisibility(View.INVISIBLE);
				}

				mEpgNowIsPlayingItemChannelNameText.setText(channelName);
				JSONArray ja = (JSONArray) mChannelInfoJson.get("epgList");
				String epgName = getString(R.string.tv_epg_no_info), epgTimeText = getString(R.string.tv_epg_default_time),epgShorTxt = "",epgInfoText = "";
				int epgNo = 0;
				isPlayingItemInfoMap.put("epgEndTime", 0);
				isPlayingItemInfoMap.put("epgStartTime", 0);
				if (ja.length() == 0) {
					mEpgNowIsPlayingItemProgressBar.setVisibility(View.GONE);
					mEpgNowIsPlayingItemProgressBar.setProgress(0);
				} else {
					// The first epgList entry is the current programme; its times come in seconds,
					// are multiplied by 1000 and shown as HH:mm.
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					epgShorTxt = ja.getJSONObject(0).getString("epgShortDesc");
					epgInfoText = ja.getJSONObject(0).getString("epgDescription");
					epgNo = Integer.parseInt(ja.getJSONObject(0).getString("epgNo"));
					long epgEndTime = Long.parseLong(ja.getJSONObject(0).getString("epgEndTime")) * 1000;
					long epgStartTime = Long.parseLong(ja.getJSONObject(0).get("epgStartTime").toString()) * 1000;
					epgName = ja.getJSONObject(0).get("epgName").toString();
					epgTimeText = format.format(epgStartTime) + " - " + format.format(epgEndTime);
					// The info map keeps start and end as second-based strings, or 0 when there is
					// no EPG entry.
					isPlayingItemInfoMap.put("epgEndTime",
							ja.getJSONObject(0).getString("epgEndTime").toString());
					isPlayingItemInfoMap.put("epgStartTime",
							ja.getJSONObject(0).get("epgStartTime").toString());
					long nowTime = Calendar.getInstance().getTimeInMillis();

					if (epgEndTime > nowTime && epgStartTime < nowTime) {
						// Progress is the elapsed share: start 1000 s, end 4600 s, now 2800 s
						// leaves 1800 of 3600 s, so 1 - 0.5 gives 50%. Outside the programme's
						// time span, or with no EPG entry, the bar is hidden.
						double precent = 1 - (epgEndTime - nowTime) / ((double) (epgEndTime - epgStartTime));
						int progress = (int) Math.abs(100 * precent);
						if (precent >= 1 || precent <= 0) {
							mEpgNowIsPlayingItemProgressBar.setVisibility(View.GONE);
							mEpgNowIsPlayingItemProgressBar.setProgress(0);
						} else {
							mEpgNowIsPlayingItemProgressBar.setVisibility(View.VISIBLE);
							mEpgNowIsPlayingItemProgressBar.setProgress(progress);
						}

					} else {
						mEpgNowIsPlayingItemProgressBar.setVisibility(View.GONE);
						mEpgNowIsPlayingItemProgressBar.setProgress(0);
					}
				}
				mEpgNowIsPlayingItemEpgNameText.setText(epgName);
				mEpgNowIsPlayingItemTimeText.setText(epgTimeText);
				isPlayingItemInfoMap.put("channelLogo",channelLogo);
				isPlayingItemInfoMap.put("channelName",channelName);
				isPlayingItemInfoMap.put("epgName", epgName);
				isPlayingItemInfoMap.put("epgNo", epgNo);
				isPlayingItemInfoMap.put("channelTpNo", epgChannelTpNo);
				isPlayingItemInfoMap.put("epgDescription", epgInfoText);
				isPlayingItemInfoMap.put("epgShortDesc", epgShorTxt);
				isPlayingItemInfoMap.put("channelNo", epgChannelNo);
				isPlayingItemInfoMap.put("serviceId", serviceId);
				isPlayingItemInfoMap.put("channelTsId", channelTsId);
				isPlayingItemInfoMap.put("channelNetId", channelNetId);
				isPlayingItemInfoMap.put("channelEncrypt", channelEncrypt);
			
				String tagChannelLogo = channelLogo;
				// The logo view is tagged with the logo key and shows the default logo until
				// loadImage fills it.
				mEpgNowIsPlayingItemLogoImg.setTag(tagChannelLogo);
				mEpgNowIsPlayingItemLogoImg.setImageResource(R.drawable.spark_logo);
				loadImage.loadImage(tagChannelLogo, mEpgNowIsPlayingItemLogoImg);
				
				moveBottomLayout("up");

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	};

	private OtherCallback.GetEpgListByKeyWordCallback getEpgListByKeywordCallback = new OtherCallback.GetEpgListByKeyWordCallback() {
		public void handleException(int retCode) {
		};

		public void getEpgListByKeyWord(String data) {
			try {
				// isSearch is set before parsing, so epgListSetAdapter counts the shown results
				// the search way.
				isSearch = true;
				epgListSetAdapter(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	private MultiMediaStatusCallback.GetTvStatusCallback getTvStatusCallback = new MultiMediaStatusCallback.GetTvStatusCallback() {
		public void getStatusCallback(final String data) {
			Log.d(TAG, data);
			try {
				JSONObject jsonObj = new JSONObject(data);
				int channelNo = Integer.parseInt(jsonObj.get("progNo")
						.toString());

				final int playFlag = Integer.parseInt(jsonObj.get("playFlag")
						.toString());
				final String msg = jsonObj.getString("msg");
				// Flags 0, 4, 6 and 7 are treated as playing: the index, group, sub-group and
				// progNo are recorded, 4 also shows the message, 6 marks recording and 7 marks
				// timeshift.
				if (playFlag == 0 || playFlag == 4 ||playFlag == 6 || playFlag == 7) {
					playingIndex = Integer.parseInt(jsonObj.get("index").toString());
					tvCategoryGroupIndex = jsonObj.getInt("group");
					tvCategorySecondGroupIndex = jsonObj.getInt("secondGroup");
					isTvPlaying = true;
					isRecording = false;
					isOpenTimeshift = false;
					progNo = channelNo;
						
					if (playFlag == 4) {
						    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					}else if(playFlag == 6){
						isRecording = true;
					}else if(playFlag == 7){
						isOpenTimeshift = true;
					}					 
				} else {
					if (playFlag == 2) {
						// Flag 2 with "locked" in the message opens the remote screen with
						// isLocked; any other flag 2 message shows a dialog.
						if (msg.contains("locked")) {
							Intent i = new Intent(mContext, RemoteActivity.class);
							i.putExtra("isLocked", true);
							startActivity(i);
						} else {
							// Only the dialog needs a timer: its buttons and countdown cancel it.
							final Timer timer = new Timer("tvPlayerTimer");
							customBuilder = new CustomAlertDialog(mContext)
									.getInstance();
							customBuilder
									.setTitle(R.string.extra_share_message)
									.setMessage(msg)
									.setPositiveButton(R.string.btn_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// OK sends ENTER to the box, preceded by DPAD_LEFT
													// for a message containing "stop it"; Cancel sends
													// BACK and asks for status again.
													seconds = 5;
													timer.cancel();
													if (isStopRecording) {
														mController.postKey(KeyEvent.KEYCODE_DPAD_LEFT);
													}
													mController.postKey(KeyEvent.KEYCODE_ENTER);
													dialog.dismiss();
												}
											})
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													seconds = 5;
													dialog.dismiss();
													timer.cancel();
													mController
															.postKey(KeyEvent.KEYCODE_BACK);
													mController
															.setSTBMediaCtrl(new MultiMediaCtrlObj(
																	"tv",
																	"start query status",
																	null));
												}
											});
							final CustomAlertDialog dialog = customBuilder.create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							if (msg.toLowerCase().contains("stop it")) {
								isStopRecording = true;
							} else {
								isStopRecording = false;
							}
							// These messages close on their own: the task runs at once and then
							// each second, 5 becomes 4, 3, 2, 1 with a label update each time, and
							// at 0 the dialog closes and the count returns to 5.
							if (isStopRecording
									|| msg.toLowerCase().contains("change")
									|| msg.toLowerCase().contains("record?")
									|| msg.toLowerCase().contains("start it")) {
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										seconds--;
										if (seconds == 0) {
											seconds = 5;
											dialog.dismiss();
											timer.cancel();
										} else {
											Message msg = Message.obtain();
											msg.arg1 = -2;
											mHandler.sendMessage(msg);
										}

									}
								}, 0, 1000);
							}
						}
					} else {
						// Flags 3 and 5 only show the box's message.
						if (playFlag == 3 || playFlag == 5) {
							Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
						} else {
							if (playFlag == -1) {
								// Flag -1 after playing clears the playing state, hides the bar
								// and unmarks every row.
								if (isTvPlaying) {
									isTvPlaying = false;
									progNo = 0;
									moveBottomLayout("down");
									if (adapter != null) {
										for (int i = 0; i < channelList.size(); i++) {
											Map<String, Object> map = channelList.get(i);
											map.put("isSelected", false);

										}
										Message nofifyDataMsg = Message.obtain();
										nofifyDataMsg.arg1 = -3;
										mHandler.sendMessage(nofifyDataMsg);
									}

								}
							}
						}
					}
				}

				// For every flag except 2 the reported channel's info is fetched to fill the
				// playing bar.
				if (playFlag != 2) {
					mController.getChannelInfo(channelNo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	private void moveBottomLayout(String dir) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowHeight = dm.heightPixels;
		// Raising needs the bar parked at exactly the screen height, TV playing and no page
		// loading; lowering needs it exactly at its shown y, so a bar mid-animation is left alone.
		if (dir.equals("up") && mEpgNowButtomLayout.getY() == windowHeight
				&& isTvPlaying && !isLoadEpgNowListView) {
			PropertyValuesHolder toY = PropertyValuesHolder.ofFloat("y",
					buttomLayoutY);
			ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(
					mEpgNowButtomLayout, toY);
			objAnim.setDuration(300);
			objAnim.start();
		} else {
			if (dir.equals("down")
					&& mEpgNowButtomLayout.getY() == buttomLayoutY) {
				PropertyValuesHolder toY = PropertyValuesHolder.ofFloat("y",
						windowHeight);
				ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(
						mEpgNowButtomLayout, toY);
				objAnim.setDuration(300);
				objAnim.start();
				
				// Hiding the bar also closes the playing menu and undims the list.
				mEpgNowIsPlayingItemMenuLayout.setVisibility(View.INVISIBLE);
				mEpgNowListView.setAlpha(1.0f);
			}
		}
	}

	
	private void epgListSetAdapter(String data) throws JSONException {
		Log.d(TAG, data);
		int startIdx = param.getInt("startIdx");
		// A first page (startIdx 0) replaces the rows; later pages append to them.
		if (channelList != null && channelList.size() > 0 && startIdx == 0) {
			channelList.clear();
		}

		if (data.replaceAll(" ", "").replaceAll("\n", "").equals("null")) {
			// On the first load a null reply for the saved category falls back to the "all" group
			// (6), dropping the sub-group key and requesting both its count and its first page.
			if(isFirstLoadChannelData){
				isFirstLoadChannelData = false;
				param.put("startIdx", 0);
				param.put("count", EpgNowListViewFirstLoadingCount);
				param.put("group", 6);
				param.remove(CategoryChildNo);
				selectedIndexOfCategory = 6;
				mEpgNowSearchText.setEnabled(true);
				mEpgNowSearchBtn.setEnabled(true);
				param.put("epgNowOrNextFlag", 1);
				mController.getGroupList(6);
				mController.getNowPlayEpgList(param.toString());
				mEpgCategoryNameText.setText(getString(R.string.tv_category_all));
				
			}else{
				mEpgNowProgressBar.setVisibility(View.GONE);
				isLoadEpgNowListView = false;
				// A null reply to a further page means the end: paging stops, the toast shows once
				// and the bar is raised 2 s later; a null first page shows a count of 0 and the
				// empty or no-results toast.
				if(isHasMoreChannel && startIdx != 0){
					isHasMoreChannel = false;
					Toast.makeText(mContext,getString(R.string.tv_have_no_more_channel), Toast.LENGTH_LONG).show();
					mHandler.postDelayed(runnable, 2000);
				}else{
					mEpgChannelCountText.setText("0");
					if(isSearch){
						Toast.makeText(mContext, getString(R.string.tv_no_programs_founded), Toast.LENGTH_LONG).show();
					}else{
						mToast.show();
					}
					if (adapter != null) {
						Message nofifyDataMsg = Message.obtain();
						nofifyDataMsg.arg1 = -3;
						mHandler.sendMessage(nofifyDataMsg);
					}
				}
			}

		} else {

			int channelNo;
			isFirstLoadChannelData = false;
			String channelName;
			String channelLogo;
			String channelTpNo;
			String channelTsId;
			String channelNetId;
			String channelEncrypt;
			JSONObject programListJson = new JSONObject(data);
			JSONArray jb = (JSONArray) programListJson.get("data");
			
			// In search mode the shown count is the result count: 30 on the first page, then 30 +
			// 12 = 42 after a page of 12.
			if(isSearch){
				if(startIdx == 0){
					mEpgChannelCountText.setText(""+jb.length());
				}else{
					int currentCount = Integer.parseInt(mEpgChannelCountText.getText().toString());
					String countText = ""+(jb.length() + currentCount);
					mEpgChannelCountText.setText(countText);
				}
			}
			
			if (jb.length() > 0) {
				for (int i = 0; i < jb.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					channelLogo = jb.getJSONObject(i).getString("logo");
					channelName = jb.getJSONObject(i).getString("channelName");
					channelTpNo = jb.getJSONObject(i).getString("channelTpNo");
					channelNo = Integer.parseInt(jb.getJSONObject(i).getString("channelNo"));
					channelTsId = jb.getJSONObject(i).getString("channelTsId");	
					channelNetId = jb.getJSONObject(i).getString("channelNetId");
					map.put("channelLogo", channelLogo);
					map.put("channelName", channelName);
					map.put("channelTpNo", channelTpNo);
					map.put("channelNo", channelNo);
					map.put("channelTsId", channelTsId);
					map.put("channelNetId", channelNetId);
					// Rows for the channel the box is playing start marked as selected.
					if(progNo == channelNo){
						map.put("isSelected", true);
					}else{
						map.put("isSelected", false);
					}
					map.put("serviceId", jb.getJSONObject(i).getString("channelServiceId"));
					channelEncrypt = jb.getJSONObject(i).getString("channelEncrypt");
					map.put("channelEncrypt", channelEncrypt);
					JSONArray ja = (JSONArray) jb.getJSONObject(i).get("epgList");
					// Without an EPG entry the row gets zero times and the no-info name.
					if (ja.length() == 0) {
						map.put("epgLanguage", 0);
						map.put("epgDescription", "");
						map.put("epgEndTime", 0);
						map.put("epgNo", 0);
						map.put("epgShortDesc", "");
						map.put("epgStartTime", 0);
						map.put("epgName", getString(R.string.tv_epg_no_info));
					} else {
						map.put("epgLanguage", ja.getJSONObject(0).get("epgLanguage"));
						map.put("epgDescription", ja.getJSONObject(0).get("epgDescription"));
						map.put("epgShortDesc", ja.getJSONObject(0).get("epgShortDesc"));
						map.put("epgEndTime", ja.getJSONObject(0).get("epgEndTime"));
						map.put("epgNo", ja.getJSONObject(0).get("epgNo"));
						map.put("epgStartTime", ja.getJSONObject(0).get("epgStartTime"));
						map.put("epgName", ja.getJSONObject(0).get("epgName"));
					}
					channelList.add(map);
				}

				// A first page gets a new adapter and a layout animation in which each row fades
				// in and slides down from one row height above over 100 ms, each row starting half
				// a duration after the one before.
				if (param.getInt("startIdx") == 0) {
					
					adapter = new EpgListViewAdapter(mHandler,loadImage, mInflater);
					mEpgNowListView.setAdapter(adapter);
					isLoadEpgNowListView = false;
					mEpgNowProgressBar.setVisibility(View.GONE);
					mEpgNowListView.setVisibility(View.VISIBLE);
					
					AnimationSet set = new AnimationSet(true);

					Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(100);
					set.addAnimation(animation);

					animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
							0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f

					);
					animation.setDuration(100);
					set.addAnimation(animation);

					LayoutAnimationController controller = new LayoutAnimationController(
							set, 0.5f);
					mEpgNowListView.setLayoutAnimation(controller);
				} else {
					// A further page refreshes the existing adapter through the Handler, clears
					// the loading state and raises the bar 2 s later.
					Message nofifyDataMsg = Message.obtain();
					nofifyDataMsg.arg1 = -3;
					mHandler.sendMessage((nofifyDataMsg));
					isLoadEpgNowListView = false;
					mEpgNowProgressBar.setVisibility(View.GONE);
					mHandler.postDelayed(runnable, 2000);
					Log.d(TAG, channelList.size()+"");
				}
			}
		}
	}
}
