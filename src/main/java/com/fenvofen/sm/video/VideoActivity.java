/*
 * Shows one folder's videos in a list, filled from the TV, the phone or a backup source according
 * to the "fromType" extra, and lets the user play them or mark them as favourites. setUpViews
 * reads the intent and builds the views, then getData creates the list callbacks and asks for the
 * first page through getVideoDataByFolder. Each source's JSON ends in covertVideoData, which
 * appends row maps to videoList and refreshes the adapter. Row taps and favourite changes arrive
 * as messages on MyPlayOrFavHandler, and list scrolling loads later pages and slides the bottom
 * layout out of view and back.
 */
package com.fenvofen.sm.video;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.util.SparkAnimHelper;
import com.fenvofen.sm.util.SparkInterpolator;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import io.vov.vitamio.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener,
		OnScrollListener
{

	private final static String TAG = "video";

	private SparkMobileActionBar videoActionBar = null;// 标题

	private Context mContext;

	private Editor editor;

	private ImageView videoFavImageView = null;

	private boolean isActivityInit = true;

	private String folder = "";

	private List<HashMap<String, Object>> videoList = new ArrayList<HashMap<String, Object>>();

	private ListView videoListView;

	private VideoAdapter videoAdapter;

	private TextView videoNumbersView = null;

	private ImageView fromTypeImage = null;// 入口

	/**
	 * Paths of favourite videos, loaded from the "video" preferences under a key made of
	 * SparkRemoteControlService.stbMacAddr plus "videoFavPaths"; each row's "videoSelected" flag
	 * is checked against it.
	 */
	private Set<String> videoFavPaths = null;

	/**
	 * Set in getData to the same list object as videoList, so rows appended later by
	 * covertVideoData are also passed on by airShow.
	 */
	private List<HashMap<String, Object>> currentVideoList = null;

	private SensorUtil mSensorUtil = null;

	/**
	 * Position of the row last played; -1 until a row is played, and both launch methods turn -1
	 * into 0.
	 */
	private int preIndex = -1;

	private Intent intent = null;

	private SharedPreferences preferences = null;

	private LoadImage loadImage = null;

	private MyPlayOrFavHandler playOrFavHandler;

	private ProgressBar videoProgressBar;

	private View videoBottomParentLayout = null;

	private View videoShowBtn = null;

	private ValueAnimator moveBottomVpa = null;

	private Interpolator interpolator;

	private float initY = 0.0f;

	private float maxY = 0.0f;

	private int preWidgetIndex = 0;

	private String fromType = "Tv";

	private MultiMediaCallback.GetVideoListCallback getRemoteCallback = null;
	
	private BackupMultiMediaCallback.GetVideoListCallback getBackupCallback=null;

	/**
	 * Last state passed to onScrollStateChanged, read by onScroll to load more only while the list
	 * is moving.
	 */
	private int mCcrollState = 0;

	private int totalCount = 0;// 总的数量

	/**
	 * Page size for each request; setUpViews overwrites it with totalCount.
	 */
	private int limit = 5;// 每次数据库加载的量

	/**
	 * One-based page number; the skip sent with a request is (offset - 1) * limit.
	 */
	private int offset = 1;// 当前的页数

	private int totalPageCount = 1;// 总的页数

	/** 遥控控制连着的设备 */
	private SparkController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.video_main);
		super.onCreate(savedInstanceState);
		setUpViews();
	}

	private void setUpViews()
	{
		mContext = this;
		PreferenceManager.getDefaultSharedPreferences(mContext);
		intent = getIntent();
		fromType = intent.getStringExtra("fromType");
		folder = intent.getStringExtra("filePath");
		// parseInt throws if "fileListCount" is missing or not numeric.
		totalCount = Integer
				.parseInt(intent.getStringExtra("fileListCount"));
		// Because limit equals totalCount, the page count works out to one: for 12 files, 12 % 12
		// == 0 and totalPageCount = 12 / 12 = 1.
		limit = totalCount;

		if (totalCount % limit == 0)
		{
			totalPageCount = totalCount / limit;
		}
		else
		{
			totalPageCount = totalCount / limit + 1;
		}

		mController = SparkRemoteControlService
				.getController(mContext);
		loadImage = new LoadImage(mContext);
		videoActionBar = (SparkMobileActionBar) findViewById(R.id.videoActionBar);

		// The phone icon is the default, so any other fromType value keeps it.
		int resource = R.drawable.sgin_tab_phone;
		if (fromType.equals("Phone"))
		{
			resource = R.drawable.sgin_tab_phone;
		}
		else if (fromType.equals("Tv"))
		{
			resource = R.drawable.sgin_tab_tv;
		}
		
		if(fromType.equals("Backup"))
		{
			resource = R.drawable.sgin_tab_backup;
		}

		videoListView = (ListView) findViewById(R.id.videoListView);

		videoNumbersView = (TextView) findViewById(R.id.videoNumbersView);

		fromTypeImage = (ImageView) findViewById(R.id.fromTypeImage);
		fromTypeImage.setImageResource(resource);

		// The adapter holds videoList itself, so adding to that list and calling
		// notifyDataSetChanged is enough to show new rows.
		videoAdapter = new VideoAdapter(mContext, videoList, loadImage,
				mController);
		videoListView.setAdapter(videoAdapter);

		videoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);

		// Must run before the later setup steps, because it starts the first page request, and the
		// "Phone" source fills the list at once.
		getData();
		videoShowBtn = findViewById(R.id.videoShowBtn);
		videoShowBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				airShow();
			}
		});

		mSensorUtil = new SensorUtil(this, mSparkSensorListener);
		videoFavImageView = (ImageView) findViewById(R.id.videoFavImageView);
		videoListView.setOnScrollListener(this);

		// Full display height, used as the y position that pushes the bottom layout off screen.
		maxY = getWindowManager().getDefaultDisplay().getHeight();
		interpolator = new SparkInterpolator();
		videoBottomParentLayout = findViewById(R.id.videoBottomParentLayout);
	}

	/**
	 * 手势切换
	 */
	private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener()
	{

		@Override
		public boolean onMobileShow()
		{
			return false;
		}

		@Override
		public boolean onAirShow()
		{
			airShow();
			return true;
		}
	};

	/**
	 * 获取数据
	 */
	private void getData()
	{
		// Resets "isPlay" on any rows already present; the count shown here is replaced by
		// totalCount at the end of this method.
		int videoSize = 0;
		if (videoList != null && videoList.size() > 0)
		{
			videoSize = videoList.size();

			for (int i = 0; i < videoSize; i++)
			{
				HashMap<String, Object> map = videoList.get(i);
				map.put("isPlay", false);
			}
		}

		videoNumbersView.setText(videoSize + " "
				+ mContext.getString(R.string.video_number));

		preferences = mContext.getSharedPreferences("video",
				Context.MODE_PRIVATE);
		editor = preferences.edit();

		// 收藏的视频路径
		videoFavPaths = preferences.getStringSet(SparkRemoteControlService.stbMacAddr
				+ "videoFavPaths", new HashSet<String>());

		// Replies for other folders are dropped: only data whose query folder from
		// StringUtil.getQueryFolder equals this activity's folder is parsed.
		getRemoteCallback = new MultiMediaCallback.GetVideoListCallback()
		{
			@Override
			public void getVideoListCallback(String data)
			{
				Log.i(TAG, "remote videos==" + data);
				
				if (!data.equals(""))
				{
					String keyUuid=StringUtil.getQueryFolder(data);
					
					if(folder.equals(keyUuid))
					{
						// A parse failure shows the message in a Toast and logs it, and leaves
						// earlier rows in place.
						try
						{
							JSONArray jsonAry = new JSONArray(data);
							covertVideoData(jsonAry);
						}
						catch (Exception e)
						{
							Toast.makeText(mContext, "error=" + e.getMessage(),
									Toast.LENGTH_SHORT).show();
							Log.e(TAG, "error===" + e.getMessage());
						}
					}					
				}
			}

			@Override
			public void handleException(int retCode)
			{

			}
		};
		
		getBackupCallback=new BackupMultiMediaCallback.GetVideoListCallback()
		{
			
			@Override
			public void handleException(int retCode)
			{
				
			}
			
			@Override
			public void getVideoListCallback(String data)
			{
				
				Log.i(TAG, "back up videos==" + data);
				if (!data.equals(""))
				{
					String keyPath=StringUtil.getQueryFolder(data);
					
					if(folder.equals(keyPath))
					{
						try
						{
							JSONArray jsonAry = new JSONArray(data);
							Log.i(TAG, "back up jsonAry=="+jsonAry.length());
							covertVideoData(jsonAry);							
						}
						catch (Exception e)
						{
							Toast.makeText(mContext, "error=" + e.getMessage(),
									Toast.LENGTH_SHORT).show();
							Log.e(TAG, "error===" + e.getMessage());
						}
					}
				}
			}
		};

		getVideoDataByFolder();

		// A folder carrying the default name value is given the default display title instead.
		String actionTitle = intent.getStringExtra("fileName");
		if (actionTitle.equals(mContext
				.getString(R.string.defalut_file_name_value)))
		{
			actionTitle = mContext.getString(R.string.defalut_file_name);
		}
		videoActionBar.setViewResource(actionTitle, 0);

		currentVideoList = videoList;

		videoNumbersView.setText(totalCount + " "
				+ mContext.getString(R.string.video_number));
	}

	/**
	 * 获取数据
	 */
	private void getVideoDataByFolder()
	{
		// Does nothing when no controller is connected. "Tv" and "Backup" only send a request, and
		// their rows come later through the callbacks that onResume registers. "Phone" returns the
		// JSON at once and converts it here. For example, offset 2 with limit 5 asks for 5 items
		// after skipping 5.
		if (mController != null)
		{			
			if (fromType.equals("Tv"))
			{
				mController.getRemoteVideoList(folder, limit,
						(offset - 1) * limit);
			}
			else if (fromType.equals("Phone"))
			{
				JSONArray jsonAry=mController.getLocalVideoListForLocal(folder, limit, (offset - 1) * limit);
				try
				{
					covertVideoData(jsonAry);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if(fromType.equals("Backup"))
			{
				mController.getBackupMultiMediaList(2041, folder, limit, (offset - 1) * limit);
			}
		}
	}

	/**
	 * 转换数据
	 * 
	 * @param jsonAry
	 */
	private void covertVideoData(JSONArray jsonAry) throws Exception
	{
		// An empty or null array adds nothing but still refreshes the adapter and hides the
		// progress bar.
		if (jsonAry != null && jsonAry.length() > 0)
		{
			int len = jsonAry.length();
			for (int i = 0; i < len; i++)
			{
				Object jsonObj = jsonAry.opt(i);
				if (jsonObj != null)
				{
					// An element that is not a JSONObject makes this cast throw, which ends the
					// loop and goes up to the caller's catch.
					JSONObject jsonObject2 = (JSONObject) jsonObj;
					if (jsonObject2 != null)
					{
						HashMap<String, Object> videoMap = new HashMap<String, Object>();
						// getString throws when a key is absent, so every key read here except
						// "thumb" must be present in each element.
						String videoUrl = jsonObject2.getString("data");
						videoMap.put("videoPath", videoUrl);
						String videoName = jsonObject2.getString("title");
						videoMap.put("videoName", videoName);

						String duration = jsonObject2.getString("duration")
								+ "";
						long time = 0;
						// An empty duration string gives a time of 0.
						if (!duration.equals(""))
						{
							time = Long.parseLong(duration);

						}
						videoMap.put("videoTime",
								StringUtils.generateTime(time));
						videoMap.put("videoType",
								jsonObject2.getString("mimetype"));
						videoMap.put("videoSize", jsonObject2.getLong("size"));

						videoMap.put("videoTitle",
								jsonObject2.getString("title"));
						videoMap.put("videoArtist",
								jsonObject2.getString("artist"));

						videoMap.put("videoLanguage",
								jsonObject2.getString("language"));
						videoMap.put("videoReslution",
								jsonObject2.getString("resolution"));
						// dateModified must be numeric text, or parseLong throws. It is in seconds.
						videoMap.put(
								"videoReleaseDate",
								StringsUtil.covertLongTimeToDate(Long
										.parseLong(jsonObject2
												.getString("dateModified")) * 1000));

						videoMap.put("videoAlbum",
								jsonObject2.getString("album"));

						// The video path is used as the image source unless a "thumb" value is
						// present.
						String imageUrl = videoUrl;

						try
						{
							imageUrl = jsonObject2.getString("thumb");
						}
						catch (Exception e)
						{
							// 没有缩略图时使用视频路径
						}
						videoMap.put("videoImage", imageUrl);

						boolean isVideoSelect = false;
						if (videoFavPaths != null
								&& videoFavPaths.contains(videoUrl))
						{
							isVideoSelect = true;
						}
						videoMap.put("videoSelected", isVideoSelect);
						videoList.add(videoMap);
					}

				}
			}
		}
		videoAdapter.notifyDataSetChanged();
		videoProgressBar.setVisibility(View.GONE);
	}

	public void airShow()
	{
		Intent intent = new Intent();
		// If no row has been played yet, the list opens at its first item.
		if (preIndex == -1)
		{
			preIndex = 0;
		}
		intent.putExtra("videoNumber", preIndex);
		intent.putExtra("videoPlayList", (Serializable) currentVideoList);
		intent.setClass(mContext, VideoControlActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{

		if (mController != null)
		{
			// The callbacks are attached only while the activity is resumed and removed again in
			// onPause, so list replies are handled only while it is in the foreground.
			mController.setCallbacks(getRemoteCallback);
			mController.setCallbacks(getBackupCallback);
		}

		if (mSensorUtil != null)
		{
			mSensorUtil.registerSensorService();
		}
		loadImage.reStartLoadImage(); // 重新加载图片
		// A new handler is made on each resume and given to the adapter, which sends row events to
		// it.
		playOrFavHandler = new MyPlayOrFavHandler();
		videoAdapter.setmPlayOrFavHandler(playOrFavHandler);
		super.onResume();
	}

	@Override
	protected void onPause()
	{

		if (mController != null)
		{
			mController.removeCallbacks(getRemoteCallback);
			mController.removeCallbacks(getBackupCallback);
		}
		mSensorUtil.unregisterSensorService();
		loadImage.shutdownLoadImage();
		playOrFavHandler = null;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (loadImage != null)
		{
			loadImage.shutdownLoadImage();
			loadImage.destoryLoadImageCache();
		}

		// The context is cleared after the image loader shuts down, because the loader was built
		// with this context.
		mContext = null;

		if (mSensorUtil != null)
		{
			mSensorUtil.unregisterSensorService();
			mSensorUtil = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onActionBarBackViewClick()
	{
		finish();
	}

	@Override
	public void onActionBarMenuViewClick()
	{

	}

	/**
	 * 播放
	 */
	@SuppressWarnings("unchecked")
	public void playVideoInSmallScreenForAdapter(int position,
			List<HashMap<String, Object>> list)
	{
		Intent intent = new Intent();
		preIndex = position;
		if (preIndex == -1)
		{
			preIndex = 0;
		}
		intent.putExtra("index", preIndex);
		intent.putExtra("videoList", (Serializable) list);
		intent.setClass(mContext, VideoPlayActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Handles adapter messages by their what value: 0 plays a row, 1 removes a favourite, 2 adds
	 * one. Each case reads its own extras from the message bundle.
	 */
	public class MyPlayOrFavHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			switch (msg.what)
			{
			case 0:
				playVideoInSmallScreenForAdapter(bundle.getInt("position"),
						(List<HashMap<String, Object>>) bundle
								.getSerializable("list"));
				break;
			case 1:
				Log.i(TAG, " video remove");
				HashMap<String, Object> removeVideoMap = (HashMap<String, Object>) bundle
						.getSerializable("data");
				String videoUrl = (String) removeVideoMap.get("videoPath");
				// Removing a path that is not in the set changes nothing, but the set is still
				// written back.
				videoFavPaths.remove(videoUrl);

				// Only when preWidgetIndex is 1 are all rows' "videoSelected" flags rebuilt from
				// the favourite set and the list redrawn.
				if (preWidgetIndex == 1)
				{
					HashMap<String, Object> itemMap = null;
					int videoListSize = videoList.size();
					for (int i = 0; i < videoListSize; i++)
					{
						itemMap = videoList.get(i);
						if (itemMap != null)
						{
							boolean isVideoSelect = false;
							String videoPath = (String) itemMap.get("videoPath");
							if (videoFavPaths.contains(videoPath))
							{
								isVideoSelect = true;
							}
							itemMap.put("videoSelected", isVideoSelect);
						}
					}
					videoAdapter.notifyDataSetChanged();
				}

				editor.putStringSet(
						SparkRemoteControlService.stbMacAddr + "videoFavPaths",
						videoFavPaths);
				// Each favourite also has its own preference entry keyed by its path, holding its
				// info string, so removal deletes that entry too.
				editor.remove(videoUrl);
				editor.apply();
				break;
			case 2:
				Log.i(TAG, " video add");
				HashMap<String, Object> addVideoMap = (HashMap<String, Object>) bundle
						.getSerializable("data");
				String addVideoUrl = (String) addVideoMap.get("videoPath");
				videoFavPaths.add(addVideoUrl);
				editor.putStringSet(
						SparkRemoteControlService.stbMacAddr + "videoFavPaths",
						videoFavPaths);
				// Plays a scale animation on the favourite icon starting from the x and y given in
				// the bundle.
				SparkAnimHelper.getHelper().scaleFavView(videoFavImageView,
						bundle.getInt("x"), bundle.getInt("y"));
				String videoInfo = StringsUtil.getVideoFavInfo(addVideoMap);
				editor.putString(addVideoUrl, videoInfo);
				editor.apply();
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reads the bottom layout's resting y only on the first focus change, once layout has run,
		// so later movement never overwrites it; the "up" animation returns to this value.
		if (isActivityInit)
		{
			initY = videoBottomParentLayout.getY();
			isActivityInit = false;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// For example, with first row 3, 5 rows visible and 8 rows loaded, 3 + 5 == 8, so the last
		// row is on screen.
		int refreshViewPos = firstVisibleItem + visibleItemCount;
		// Loads the next page when the last row comes into view during a scroll, which means a
		// state other than SCROLL_STATE_IDLE.
		if (refreshViewPos == videoList.size() && mCcrollState != OnScrollListener.SCROLL_STATE_IDLE)
		{
			// Guards against asking past the last page; offset is raised before the request so the
			// skip moves on by one page.
			if (offset < totalPageCount)
			{
				// 当前是最后一行
				videoProgressBar.setVisibility(View.VISIBLE);
				Log.d(TAG, "取数据 currentpage=" + offset);
				offset++;
				getVideoDataByFolder();
			}
		}
	}

	Handler handler = new Handler();

	/**
	 * Brings the bottom layout back only if it is fully hidden, so a layout already shown is not
	 * animated again.
	 */
	Runnable runnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (videoBottomParentLayout.getAlpha() == 0.0f)
			{
				moveBottomLayout("up");
				handler.removeCallbacks(runnable);
			}
		}
	};

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Two seconds after scrolling stops, the runnable shows the bottom layout again. A new
		// touch scroll cancels that pending show and hides the layout. A fling changes neither.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			// delayed 延迟
			handler.postDelayed(runnable, 2 * 1000);
		}
		else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			handler.removeCallbacks(runnable);
			moveBottomLayout("down");
		}

		mCcrollState = scrollState;

	}

	/**
	 * 移动底部的layout
	 * 
	 * @param dir
	 */
	private void moveBottomLayout(String dir)
	{
		// A dir other than "up" or "down" keeps both targets at 0.
		float alpha = 0.0f, y = 0.0f;
		if (dir.equals("up"))
		{
			alpha = 1.0f;
			y = initY;
		}
		else if (dir.equals("down"))
		{
			alpha = 0.0f;
			y = maxY;
		}

		PropertyValuesHolder alpPvhX = PropertyValuesHolder.ofFloat("alpha",
				alpha);
		PropertyValuesHolder movePvhY = PropertyValuesHolder.ofFloat("y", y);
		// Any running animation is cancelled first so that two animators never drive alpha and y
		// at the same time.
		if (moveBottomVpa != null)
		{
			moveBottomVpa.cancel();
			videoBottomParentLayout.clearAnimation();
			moveBottomVpa = null;
		}
		// Fades and moves the layout together over 400 ms, from its current values to the targets.
		moveBottomVpa = ObjectAnimator.ofPropertyValuesHolder(
				videoBottomParentLayout, alpPvhX, movePvhY);
		moveBottomVpa.setInterpolator(interpolator);
		moveBottomVpa.setDuration(400);
		moveBottomVpa.start();
	}
}
