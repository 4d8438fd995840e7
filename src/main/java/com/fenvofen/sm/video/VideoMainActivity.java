/*
 * Shows video folders from three sources in separate tabs: the phone, a TV side reached through
 * SparkController, and a backup store. A fourth tab lists favourite videos, and the tabs open
 * folder, player and control screens. Each source keeps a full list of folder maps and a filtered
 * visible list. The visible lists are the same objects the adapters display, so they are refilled
 * in place and the adapter is then notified. The hide set and the favourites live in
 * SharedPreferences named "video", and TV and backup folder data arrive through callbacks attached
 * to the controller in onResume and detached in onPause. A long press toggles an edit mode in
 * which hidden folders appear dimmed and can be toggled, and scrolling the favourites slides a
 * bottom bar away and back.
 */
package com.fenvofen.sm.video;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.util.SparkInterpolator;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.util.TipHelper;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is its own action bar, item, long-press and scroll listener; the scroll listener
 * is set only on the favourites list, while the item and long-press listeners serve the three
 * folder lists and their parent layouts.
 */
@SuppressWarnings("unused")
@SuppressLint("HandlerLeak")
public class VideoMainActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener, AbsListView.OnScrollListener {
    private SparkController mController;
    private final String TAG = "video";
    private Context mContext;
    private ViewGroup mRootView;
    private TabHost myTabhost;
    /**
     * Every tab indicator view built by getMenuItem, in the order the tabs were added.
     */
    private List<LinearLayout> menuItemList;

    private LinearLayout videoFilePhoneParentLayout, videoFileTvParentLayout, videoFileBackupParentLayout;
    private ListView videoFavListView, videoFilePhoneListView, videoFileTvListView, videoFileBackupListView;
    private VideoFileAdapter backupFileAdapter;
    private VideoFileAdapter phoneFileAdapter;
    private VideoFileAdapter tvFileAdapter;

    /**
     * Preferences file named by TAG; the editor below writes both the hide set and the favourites.
     */
    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;
    IntentFilter videoFilter;
    /**
     * Folder paths the user chose to hide; read in getData and replaced by a fresh copy on each
     * toggle in the adapter's click listener.
     */
    private Set<String> hideFilesPath = null;
    /**
     * Paths of favourite videos; each path is also a preference key whose string value holds that
     * video's info for StringsUtil.setVideoFavInfo.
     */
    private Set<String> videoFavPaths = null;
    /**
     * Visible folder lists (phone here, TV and backup below) are the lists the three
     * VideoFileAdapters hold, so the code only clears and refills them and never assigns new
     * lists.
     */
    private List<HashMap<String, Object>> phoneFileList = new ArrayList<HashMap<String, Object>>();
    private List<HashMap<String, Object>> tvFileList = new ArrayList<HashMap<String, Object>>();

    private List<HashMap<String, Object>> backupFileList = new ArrayList<HashMap<String, Object>>();

    /**
     * Every folder of a source with a positive video count, hidden or not; the visible list is
     * rebuilt from it by getNormalList.
     */
    private List<HashMap<String, Object>> allPhoneFileList = new ArrayList<HashMap<String, Object>>();
    private List<HashMap<String, Object>> allTvFileList = new ArrayList<HashMap<String, Object>>();

    private List<HashMap<String, Object>> allBackupFileList = new ArrayList<HashMap<String, Object>>();

    /**
     * Favourite videos shown in the fourth tab, rebuilt from preferences by getFavData.
     */
    private List<HashMap<String, Object>> favVideoList = new ArrayList<HashMap<String, Object>>();

    /**
     * Row last tapped in a folder list, restored as the scroll position when VideoActivity returns
     * with request code 0.
     */
    private int selectItem = 0;
    private LoadImage loadImage;
    private MultiMediaCallback.GetVideoListCallback getRemoteCallback = null;
    private com.fenvofen.sm.callback.BackupMultiMediaCallback.GetVideoListCallback getBackupCallback = null;
    /**
     * Pointed at the list of whichever tab was last selected by the tab change listener; null
     * until the first change.
     */
    private List<HashMap<String, Object>> currentVideoList = null;
    /**
     * True in normal mode, where hidden folders are left out; false in edit mode, where all
     * folders show with a hide toggle.
     */
    private boolean isNormalState = true;
    private SparkMobileActionBar videoActionBar = null;

    private View videoShowBtn;

    /**
     * Bottom bar holding the button that opens VideoControlActivity; shown only on the favourites
     * tab when it has entries.
     */
    private View videoBottomParentLayout = null;
    /**
     * Animator currently sliding the bottom bar, kept so a new slide can cancel it first.
     */
    private ValueAnimator moveBottomVpa = null;
    private Interpolator interpolator;
    /**
     * Y of the bottom bar as laid out, captured on the first window focus; it is the "up" target
     * of moveBottomLayout, while maxY, the display height, is the "down" target below the screen.
     */
    private float initY = 0;
    private float maxY = 0;
    /**
     * Lets onWindowFocusChanged capture initY only once.
     */
    private boolean isActivityInit = true;
    private MyPlayOrFavHandler playOrFavHandler;
    /**
     * Position of the favourite last played, reused by airShow; 0 until something is played.
     */
    private int preIndex = 0;
    private SensorUtil mSensorUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate and before setUpViews, which looks up views from
        // it.
        setContentView(R.layout.video_category);
        super.onCreate(savedInstanceState);
        setUpViews();
    }

    /**
     * Builds the four tabs and the adapters, wires listeners, records the display height, loads
     * data and creates the SensorUtil.
     */
    @SuppressWarnings("deprecation")
    private void setUpViews() {
        mContext = this;
        mController = SparkRemoteControlService.getController(mContext);
        this.loadImage = new LoadImage(mContext);
        videoActionBar = (SparkMobileActionBar) findViewById(R.id.videoActionBar);
        videoActionBar.setViewResource(R.drawable.sign_title_home, getString(R.string.video_title), 0);
        menuItemList = new ArrayList<LinearLayout>();
        myTabhost = (TabHost) findViewById(R.id.tabhost);
        myTabhost.setup();
        mRootView = myTabhost.getTabContentView();

        // Tabs are added as phone, TV, backup, favourites; onResume relies on the favourites tab
        // being index 3.
        myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_video_phone))
                .setIndicator(getMenuItem(R.drawable.sgin_tab_phone, R.drawable.tab_left_round_selector))
                .setContent(R.id.videoFilePhoneParentLayout));
        myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_video_tv))
                .setIndicator(getMenuItem(R.drawable.sgin_tab_tv, R.drawable.tab_center_round_selector))
                .setContent(R.id.videoFileTvParentLayout));

        myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_video_backup))
                .setIndicator(getMenuItem(R.drawable.sgin_tab_backup, R.drawable.tab_center_round_selector))
                .setContent(R.id.videoFileBackupParentLayout));

        myTabhost.addTab(myTabhost.newTabSpec(getString(R.string.video_tab_fav))
                .setIndicator(getMenuItem(R.drawable.sign_music_tab_playlist, R.drawable.tab_right_round_selector))
                .setContent(R.id.videoFavListView));

        // On each tab change the image loader is stopped and restarted, dropping loads queued for
        // the old tab, and the bottom bar is hidden. This listener reads videoBottomParentLayout
        // and mSensorUtil, which are assigned near the end of setUpViews.
        myTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Log.i(TAG, "tabId===" + tabId);
                if (loadImage != null) {
                    loadImage.shutdownLoadImage();
                    loadImage.reStartLoadImage();
                }
                videoBottomParentLayout.setVisibility(View.INVISIBLE);
                // The show button's click listener is set again on every tab change, always
                // leading to airShow.
                videoShowBtn = videoBottomParentLayout.findViewById(R.id.videoShowBtn);
                videoShowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        airShow();
                    }
                });
                if (tabId.equals(getString(R.string.video_tab_fav))) {
                    currentVideoList = favVideoList;
                    // Only the favourites tab with at least one entry shows the bar and starts the
                    // sensor; the three folder tabs stop it.
                    if (favVideoList.size() > 0) {
                        videoBottomParentLayout.setVisibility(View.VISIBLE);
                        mSensorUtil.registerSensorService();
                    }

                } else if (tabId.equals(getString(R.string.video_tab_video_phone))) {
                    currentVideoList = phoneFileList;
                    mSensorUtil.unregisterSensorService();
                } else if (tabId.equals(getString(R.string.video_tab_video_tv))) {
                    currentVideoList = tvFileList;
                    mSensorUtil.unregisterSensorService();
                } else if (tabId.equals(getString(R.string.video_tab_video_backup))) {
                    currentVideoList = backupFileList;
                    mSensorUtil.unregisterSensorService();
                }
            }
        });

        videoFilePhoneParentLayout = (LinearLayout) mRootView.findViewById(R.id.videoFilePhoneParentLayout);
        videoFileTvParentLayout = (LinearLayout) mRootView.findViewById(R.id.videoFileTvParentLayout);
        videoFileBackupParentLayout = (LinearLayout) mRootView.findViewById(R.id.videoFileBackupParentLayout);
        videoFavListView = (ListView) mRootView.findViewById(R.id.videoFavListView);
        // getFavData replaces favAdapter whenever favourites exist, so other code goes through the
        // field rather than keeping this instance.
        favAdapter = new VideoAdapter(mContext, favVideoList, loadImage, mController);
        videoFavListView.setAdapter(favAdapter);
        // Only the favourites list reports scrolling, which drives the bottom bar in
        // onScrollStateChanged.
        videoFavListView.setOnScrollListener(this);

        videoFilePhoneListView = (ListView) mRootView.findViewById(R.id.videoFilePhoneListView);
        phoneFileAdapter = new VideoFileAdapter(mContext, phoneFileList);
        videoFilePhoneListView.setAdapter(phoneFileAdapter);

        videoFileTvListView = (ListView) mRootView.findViewById(R.id.videoFileTvListView);
        tvFileAdapter = new VideoFileAdapter(mContext, tvFileList);
        videoFileTvListView.setAdapter(tvFileAdapter);

        videoFileBackupListView = (ListView) mRootView.findViewById(R.id.videoFileBackupListView);
        backupFileAdapter = new VideoFileAdapter(mContext, backupFileList);
        videoFileBackupListView.setAdapter(backupFileAdapter);
        // Long-pressing a tab's parent layout toggles edit mode through onLongClick, just as
        // long-pressing a row does through onItemLongClick.
        videoFilePhoneParentLayout.setLongClickable(true);
        videoFilePhoneParentLayout.setOnLongClickListener(this);

        videoFileTvParentLayout.setLongClickable(true);
        videoFileTvParentLayout.setOnLongClickListener(this);

        videoFileBackupParentLayout.setLongClickable(true);
        videoFileBackupParentLayout.setOnLongClickListener(this);

        videoFilePhoneListView.setOnItemLongClickListener(this);
        videoFilePhoneListView.setOnItemClickListener(this);
        videoFileBackupListView.setOnItemLongClickListener(this);
        videoFileBackupListView.setOnItemClickListener(this);
        videoFileTvListView.setOnItemLongClickListener(this);
        videoFileTvListView.setOnItemClickListener(this);

        WindowManager manager = getWindowManager();
        Display ds = manager.getDefaultDisplay();
        // Display height in pixels, used as the off-screen target when the bottom bar slides down.
        maxY = ds.getHeight();
        interpolator = new SparkInterpolator();
        videoBottomParentLayout = findViewById(R.id.videoBottomParentLayout);
        // getData needs the adapters and list views made above, because the phone folders are
        // converted and displayed synchronously inside it.
        getData();
        mSensorUtil = new SensorUtil(this, mSparkSensorListener);
    }

    /**
     * Loads preferences, then, only when a controller exists, loads phone folders, builds the TV
     * and backup callbacks, requests both lists and loads favourites. Without a controller no
     * list, favourites included, is filled here.
     */
    private void getData() {
        preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Favourites are stored under a key prefixed with SparkRemoteControlService.stbMacAddr, so
        // each prefix value keeps its own set, while the hide set has one fixed key.
        videoFavPaths = preferences.getStringSet(SparkRemoteControlService.stbMacAddr + "videoFavPaths", new HashSet<String>());
        hideFilesPath = preferences.getStringSet("hideFilesPath", new HashSet<String>());
        if (mController != null) {
            getLoaclData();
            getRemoteCallback = new MultiMediaCallback.GetVideoListCallback() {
                @Override
                public void getVideoListCallback(String data) {
                    Log.i(TAG, "remote videos==" + data);
                    // An empty reply is ignored, and StringUtil.isListFolder must accept the text
                    // before it is parsed.
                    if (!data.equals("")) {
                        if (StringUtil.isListFolder(data)) {
                            try {
                                JSONArray jsonAry = new JSONArray(data);
                                // A reply containing "__data_count__" is treated as TV folders;
                                // other replies go to getTempVideoMap, which maps each video path
                                // to its details.
                                if (data.indexOf("__data_count__") > -1) {
                                    covertVideoFileData(jsonAry, "Tv");
                                } else {
                                    getTempVideoMap(jsonAry);
                                }

                            } catch (Exception e) {
                                Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "error===" + e.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void handleException(int arg0) {

                }
            };

            getBackupCallback = new BackupMultiMediaCallback.GetVideoListCallback() {

                @Override
                public void handleException(int arg0) {

                }

                @Override
                public void getVideoListCallback(String data) {
                    Log.i(TAG, "back up videos==" + data);
                    // The backup callback also drops "[]", so an empty backup reply leaves the
                    // previous backup folders unchanged.
                    if (!data.equals("") && !data.equals("[]")) {
                        if (StringUtil.isListFolder(data)) {
                            try {
                                JSONArray jsonAry = new JSONArray(data);
                                if (data.indexOf("__data_count__") > -1) {
                                    covertVideoFileData(jsonAry, "Backup");
                                } else {
                                    getTempVideoMap(jsonAry);
                                }

                            } catch (Exception e) {
                                Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "error===" + e.getMessage());
                            }
                        }
                    }
                }
            };
            getRemoteData();
            getFavData();
        }
    }

    /**
     * this method is get Local multimedia information.
     */
    private void getLoaclData() {
        // The phone list comes back from the controller directly; a failure in covertVideoFileData
        // is reported by toast rather than thrown on.
        JSONArray jsonAry = mController.getLocalVideoListForLocal();
        try {
            covertVideoFileData(jsonAry, "Phone");
        } catch (Exception e) {
            Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "error===" + e.getMessage());
        }
    }

    private void getRemoteData() {
        // Results of both requests come back through getRemoteCallback and getBackupCallback, not
        // as return values.
        mController.getRemoteVideoList();
        mController.getBackupMultiMediaList(2041);
    }

    private VideoAdapter favAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from onItemClick; on return the current folder tab is scrolled back
        // to the tapped row if that row still exists.
        switch (requestCode) {
        case 0:
            String tabId = myTabhost.getCurrentTabTag();
            if (!tabId.equals(getString(R.string.video_tab_fav))) {
                if (tabId.equals(getString(R.string.video_tab_video_phone))) {
                    if (videoFilePhoneListView.getCount() > selectItem) {
                        videoFilePhoneListView.setSelection(selectItem);
                    }
                } else if (tabId.equals(getString(R.string.video_tab_video_tv))) {
                    if (videoFileTvListView.getCount() > selectItem) {
                        videoFileTvListView.setSelection(selectItem);
                    }
                } else if (tabId.equals(getString(R.string.video_tab_video_backup))) {
                    if (videoFileBackupListView.getCount() > selectItem) {
                        videoFileBackupListView.setSelection(selectItem);
                    }
                }
            }
            break;
        default:
            break;
        }
        // Favourites are reloaded after every result; as this runs before onResume, the adapter
        // receives the handler nulled by onPause here and the new one from onResume.
        getFavData();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * format the video files data.
     */
    private void covertVideoFileData(JSONArray jsonAry, String type) throws Exception {
        // Clears the full list of the given source first, so a reply replaces the previous
        // folders; a type other than "Phone", "Tv" or "Backup" changes no list.
        if (type.equals("Phone")) {
            allPhoneFileList.clear();
        } else if (type.equals("Tv")) {
            allTvFileList.clear();
        } else if (type.equals("Backup")) {
            allBackupFileList.clear();
        }
        Log.d(TAG, "jsonAry==" + jsonAry);
        // A null or empty array leaves the full list empty, so the visible list is rebuilt empty
        // and its ListView is hidden.
        if (jsonAry != null && jsonAry.length() > 0) {
            int len = jsonAry.length();
            for (int i = 0; i < len; i++) {
                Object jsonObj = jsonAry.opt(i);
                if (jsonObj != null) {
                    // The cast and getString calls throw if an element is not an object or lacks a
                    // field; the loop ends, the full list keeps only earlier folders and the
                    // visible list is not rebuilt.
                    JSONObject jsonItem = (JSONObject) jsonObj;
                    if (jsonItem != null) {
                        HashMap<String, Object> videoFileMap = new HashMap<String, Object>();
                        String videoNumbers = jsonItem.getString("__data_count__");
                        // Folders with a zero count are skipped: "__data_count__" "0" adds
                        // nothing, while "3" adds a folder whose row reads "3 videos"; parseInt
                        // throws on a non-numeric count.
                        if (Integer.parseInt(videoNumbers) > 0) {
                            String filePath = jsonItem.getString("__original_data__");
                            videoFileMap.put("filePath", filePath);
                            videoFileMap.put("fileName", StringsUtil.getFileNameByPath(filePath));
                            videoFileMap.put("videoTitle", jsonItem.getString("title"));
                            videoFileMap.put("fromType", type);
                            String thumb;
                            try {
                                // "thumb" is optional; when it is absent the "data" value becomes
                                // the folder image.
                                thumb = jsonItem.getString("thumb");
                            } catch (Exception e) {
                                thumb = jsonItem.getString("data");
                            }
                            videoFileMap.put("fileImage", thumb);
                            videoFileMap.put("fileListCount", videoNumbers);
                            boolean isHide = false;
                            if (hideFilesPath != null) {
                                if (hideFilesPath.contains(filePath)) {
                                    isHide = true;
                                }
                            }
                            // isHide is set here from the hide set and set again by getNormalList
                            // on every rebuild.
                            videoFileMap.put("isHide", isHide);

                            if (type.equals("Phone")) {
                                allPhoneFileList.add(videoFileMap);
                            } else if (type.equals("Tv")) {
                                allTvFileList.add(videoFileMap);
                            } else if (type.equals("Backup")) {
                                allBackupFileList.add(videoFileMap);
                            }
                        }

                    }
                }

            }
        }

        // The visible list is refilled in place for the adapter that holds it; an empty result
        // hides the ListView.
        if (type.equals("Phone")) {
            phoneFileList.clear();
            phoneFileList.addAll(getNormalList(allPhoneFileList, isNormalState));
            if (phoneFileList == null || phoneFileList.size() == 0) {
                videoFilePhoneListView.setVisibility(View.INVISIBLE);
            } else {
                videoFilePhoneListView.setVisibility(View.VISIBLE);
            }
            phoneFileAdapter.notifyDataSetChanged();
        } else if (type.equals("Tv")) {
            tvFileList.clear();
            tvFileList.addAll(getNormalList(allTvFileList, isNormalState));
            if (tvFileList == null || tvFileList.size() == 0) {
                videoFileTvListView.setVisibility(View.INVISIBLE);
            } else {
                videoFileTvListView.setVisibility(View.VISIBLE);
            }
            tvFileAdapter.notifyDataSetChanged();
        } else if (type.equals("Backup")) {
            backupFileList.clear();
            backupFileList.addAll(getNormalList(allBackupFileList, isNormalState));
            if (backupFileList == null || backupFileList.size() == 0) {
                videoFileBackupListView.setVisibility(View.INVISIBLE);
            } else {
                videoFileBackupListView.setVisibility(View.VISIBLE);
            }
            backupFileAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Switches mode and rebuilds all three visible lists from their full lists, so folders hidden
     * during edit mode disappear only when normal mode returns.
     */
    private void changeFileHideState(boolean isNormal) {
        isNormalState = isNormal;
        phoneFileList.clear();
        tvFileList.clear();
        backupFileList.clear();
        phoneFileList.addAll(getNormalList(allPhoneFileList, isNormalState));
        tvFileList.addAll(getNormalList(allTvFileList, isNormalState));
        backupFileList.addAll(getNormalList(allBackupFileList, isNormalState));
        if (phoneFileList == null || phoneFileList.size() == 0) {
            videoFilePhoneListView.setVisibility(View.INVISIBLE);
        } else {
            videoFilePhoneListView.setVisibility(View.VISIBLE);
        }
        if (tvFileList == null || tvFileList.size() == 0) {
            videoFileTvListView.setVisibility(View.INVISIBLE);
        } else {
            videoFileTvListView.setVisibility(View.VISIBLE);
        }
        if (backupFileList == null || backupFileList.size() == 0) {
            videoFileBackupListView.setVisibility(View.INVISIBLE);
        } else {
            videoFileBackupListView.setVisibility(View.VISIBLE);
        }
        phoneFileAdapter.notifyDataSetChanged();
        tvFileAdapter.notifyDataSetChanged();
        backupFileAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a new list and rewrites isHide on each shared folder map from the current hide set.
     * With folders A and B and B hidden, normal mode yields [A] and edit mode [A, B] with B marked
     * hidden.
     */
    private List<HashMap<String, Object>> getNormalList(List<HashMap<String, Object>> allFileList, boolean isNormalState) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> fileMap : allFileList) {
            String filePath = (String) fileMap.get("filePath");
            boolean isHide = false;
            if (hideFilesPath.contains(filePath)) {
                isHide = true;
            }
            fileMap.put("isHide", isHide);
            if (isNormalState) {
                if (!isHide) {
                    list.add(fileMap);
                }
            } else {
                list.add(fileMap);
            }
        }
        return list;
    }

    /**
     * Rebuilds favVideoList: each stored path is read as a key, its string turned into a map by
     * StringsUtil.setVideoFavInfo, and null results are skipped; a missing key passes "".
     */
    private void getFavData() {
        favVideoList.clear();
        videoFavPaths = preferences.getStringSet(SparkRemoteControlService.stbMacAddr + "videoFavPaths", new HashSet<String>());
        int videoFavSize = videoFavPaths.size();
        if (videoFavSize > 0) {
            for (String videoPath : videoFavPaths) {
                String videoInfo = preferences.getString(videoPath, "");
                HashMap<String, Object> itemMap = StringsUtil.setVideoFavInfo(videoInfo);
                if (itemMap != null) {
                    favVideoList.add(itemMap);
                }
            }
            // With favourites a new adapter is made and set, which also resets the list's scroll;
            // with none the existing adapter is just notified of the empty list.
            favAdapter = new VideoAdapter(mContext, favVideoList, loadImage, mController);
            videoFavListView.setAdapter(favAdapter);
        } else if (videoFavSize == 0) {
            favAdapter.notifyDataSetChanged();
        }
        // Hands the current handler, which may be null between onPause and onResume, to whichever
        // adapter is now in use.
        favAdapter.setmPlayOrFavHandler(playOrFavHandler);
    }

    @Override
    public void onActionBarBackViewClick() {
        finish();
    }

    @Override
    public void onActionBarMenuViewClick() {
        // The menu icon is set to sign_hide on entering edit mode and cleared on leaving; a press
        // here leaves edit mode and does nothing in normal mode.
        if (!isNormalState) {
            videoActionBar.setMenuBarResource(0);
            changeFileHideState(true);
            isNormalState = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops image loading and drops its cache, stops the sensor and clears pending work on
        // both handlers so no delayed slide or favourite action runs afterwards.
        if (loadImage != null) {
            loadImage.shutdownLoadImage();
            loadImage.destoryLoadImageCache();
        }
        if (mSensorUtil != null) {
            mSensorUtil.unregisterSensorService();
            mSensorUtil = null;
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (playOrFavHandler != null) {
            playOrFavHandler.removeCallbacksAndMessages(null);
            playOrFavHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Detaches both list callbacks from the controller, mirroring onResume.
        if (mController != null) {
            mController.removeCallbacks(getRemoteCallback);
            mController.removeCallbacks(getBackupCallback);
        }
        mSensorUtil.unregisterSensorService();
        loadImage.shutdownLoadImage();
        // The adapter loses its handler and the field is dropped; onResume makes a new one.
        favAdapter.removemPlayOrFavHandler();
        playOrFavHandler = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mController != null) {
            mController.setCallbacks(getRemoteCallback);
            mController.setCallbacks(getBackupCallback);
        }
        playOrFavHandler = new MyPlayOrFavHandler();
        favAdapter.setmPlayOrFavHandler(playOrFavHandler);
        loadImage.reStartLoadImage();

        // Tab index 3 is the favourites tab; the sensor is started only there and only with at
        // least one favourite.
        if (myTabhost.getCurrentTab() == 3 && favVideoList.size() > 0) {
            mSensorUtil.registerSensorService();
        }
    }


    /**
     * Builds one tab indicator: the selector background gives the left, middle or right rounded
     * shape, and the image gives the icon; each view is kept in menuItemList.
     */
    public View getMenuItem(int imgResource, int bgResource) {
        LinearLayout tabwidgetll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.control_tab_item, null);
        ImageView controlTabItemImage = ((ImageView) tabwidgetll.findViewById(R.id.controlTabItemImage));
        controlTabItemImage.setBackgroundResource(bgResource);
        controlTabItemImage.setImageResource(imgResource);
        menuItemList.add(tabwidgetll);
        return tabwidgetll;
    }

    /**
     * Adapter for one folder list; it keeps the list it is given, so the activity's refills show
     * after notifyDataSetChanged. One click listener serves every hide toggle and finds its row
     * through the position stored as the view's tag.
     */
    public class VideoFileAdapter extends BaseAdapter {
        private MyOnClickListener myClickListener;

        public VideoFileAdapter(Context context, List<HashMap<String, Object>> mContentList) {
            super();
            this.mContentList = mContentList;
            this.mContext = context;
            mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myClickListener = new MyOnClickListener();
        }

        private List<HashMap<String, Object>> mContentList;

        private LayoutInflater mInflater;

        private Context mContext;

        /**
         * View holder stored as the row's tag, so recycled rows skip findViewById.
         */
        private class CellHolder {
            private ImageView videoFileImageView;
            private TextView videoFileName, videoFileNumber;
            private ImageView videoFileFromImage;
            private ImageView videoFileSelectView;
            private ImageView videoIsHideImageView;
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
            // Row ids are always 0.
            return 0;
        }

        int mCount = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder cellHolder;
            if (convertView == null) {
                cellHolder = new CellHolder();
                convertView = mInflater.inflate(R.layout.video_file_item, parent, false);
                cellHolder.videoIsHideImageView = (ImageView) convertView.findViewById(R.id.videoIsHideImageView);
                cellHolder.videoFileFromImage = (ImageView) convertView.findViewById(R.id.videoFileFromImage);
                cellHolder.videoFileImageView = (ImageView) convertView.findViewById(R.id.videoFileImageView);
                cellHolder.videoFileName = (TextView) convertView.findViewById(R.id.videoFileName);
                cellHolder.videoFileNumber = (TextView) convertView.findViewById(R.id.videoFileNumber);
                cellHolder.videoFileSelectView = (ImageView) convertView.findViewById(R.id.videoFileSelectView);
                convertView.setTag(cellHolder);
            } else {
                cellHolder = (CellHolder) convertView.getTag();
            }
            HashMap<String, Object> dataMap = mContentList.get(position);
            String fileName = "" + dataMap.get("fileName");
            // A folder whose name equals the defalut_file_name_value string is shown with the
            // defalut_file_name string instead.
            if (fileName.equals(mContext.getString(R.string.defalut_file_name_value))) {
                fileName = mContext.getString(R.string.defalut_file_name);
            }
            cellHolder.videoFileName.setText(fileName);
            // fileListCount holds the count string from the reply, so "12" reads "12 videos".
            cellHolder.videoFileNumber.setText(dataMap.get("fileListCount") + " videos");
            String from = (String) dataMap.get("fromType");
            // The source icon is cleared first so a recycled row with an unmatched fromType does
            // not keep the previous row's icon; every map from covertVideoFileData has fromType
            // set.
            cellHolder.videoFileFromImage.setImageResource(0);
            if (from.equals("Tv")) {
                cellHolder.videoFileFromImage.setImageResource(R.drawable.multimedia_source_tv);
            } else if (from.equals("Phone")) {
                cellHolder.videoFileFromImage.setImageResource(R.drawable.multimedia_source_mobile);
            } else if (from.equals("Backup")) {
                cellHolder.videoFileFromImage.setImageResource(R.drawable.sgin_tab_backup);
            }
            // In edit mode the toggle shows the row's state and a hidden row's parent is drawn at
            // 30% opacity; in normal mode full opacity is restored because a recycled row may
            // still be dimmed.
            if (!isNormalState) {
                cellHolder.videoIsHideImageView.setVisibility(View.VISIBLE);
                // isHide is always present, since getNormalList sets it on every map before
                // display.
                boolean isHide = (Boolean) dataMap.get("isHide");
                if (isHide) {
                    cellHolder.videoIsHideImageView.setImageResource(R.drawable.sign_hide);
                    ((View) cellHolder.videoIsHideImageView.getParent()).setAlpha(0.3f);
                } else {
                    cellHolder.videoIsHideImageView.setImageResource(R.drawable.sign_show);
                    ((View) cellHolder.videoIsHideImageView.getParent()).setAlpha(1.0f);
                }
                cellHolder.videoIsHideImageView.setTag(position);
                cellHolder.videoIsHideImageView.setOnClickListener(myClickListener);
            } else {
                cellHolder.videoIsHideImageView.setVisibility(View.GONE);
                ((View) cellHolder.videoIsHideImageView.getParent()).setAlpha(1.0f);
                cellHolder.videoFileSelectView.setVisibility(View.GONE);
            }

            // fileImage holds either a path or URL string, loaded asynchronously, or a Bitmap set
            // directly; an empty string leaves the previous image in place.
            Object obj = dataMap.get("fileImage");

            if (obj instanceof String) {
                String url = (String) obj;
                if (!url.equals("")) {
                    // The image view's tag holds the URL last requested for it, so a recycled row
                    // with the same URL is not reloaded.
                    Object tag = cellHolder.videoFileImageView.getTag();
                    if (tag == null) {
                        loadImage(url, cellHolder.videoFileImageView);
                    } else if (!tag.equals(url)) {
                        loadImage(url, cellHolder.videoFileImageView);
                    }
                }
            } else if (obj instanceof Bitmap) {
                cellHolder.videoFileImageView.setImageBitmap((Bitmap) obj);
            }
            // onItemClick reads the row's map back from this tag.
            cellHolder.videoFileName.setTag(dataMap);
            return convertView;
        }

        /**
         * Clears the image and tags the view with the URL before loading so getView can compare it
         * later; URLs containing "http" use the remote loader, anything else the local video
         * loader.
         */
        private void loadImage(String url, ImageView imageView) {
            imageView.setImageResource(R.color.transparent);
            imageView.setTag(url);
            if (url.indexOf("http") > -1) {
                loadImage.loadImage(url, imageView);
            } else {
                loadImage.loadImage(url, imageView, "local", "video");
            }
        }
        
        /**
         * Flips one folder's hidden flag in edit mode: icon and row opacity change at once, the
         * hide set is saved and the map updated. Visible lists are not rebuilt, so the row stays
         * until normal mode returns.
         */
        private class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int position = ((Integer) v.getTag()).intValue();
                HashMap<String, Object> dataMap = mContentList.get(position);
                boolean isHide = (Boolean) dataMap.get("isHide");
                boolean isTempHide;
                if (!isHide) {
                    isTempHide = true;
                } else {
                    isTempHide = false;
                }
                String key = (String) dataMap.get("filePath");
                // The set is copied before changing it, since a set returned by getStringSet must
                // not be modified, and each toggle writes a new set object.
                hideFilesPath = new HashSet<String>(hideFilesPath);
                if (isTempHide) {
                    ((ImageView) v).setImageResource(R.drawable.sign_hide);
                    hideFilesPath.add(key);
                    ((View) v.getParent()).setAlpha(0.3f);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.sign_show);
                    hideFilesPath.remove(key);
                    ((View) v.getParent()).setAlpha(1.0f);
                }
                editor.putStringSet("hideFilesPath", hideFilesPath);
                editor.apply();

                dataMap.put("isHide", isTempHide);

            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<HashMap<String, Object>> changeMapToList(HashMap<String, Object> fileMap) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        if (fileMap.size() > 0) {
            Iterator<String> it = fileMap.keySet().iterator();
            while (it.hasNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                String key = it.next();
                map.put("key", key);
                map.put("name", StringsUtil.getFileName(key));

                List<HashMap<String, Object>> videoList = (List<HashMap<String, Object>>) fileMap.get(key);
                map.put("list", videoList);
                Object image = "";
                if (videoList != null && videoList.size() > 0) {
                    String fromType = (String) videoList.get(0).get("fromType");
                    image = videoList.get(0).get("videoImage");
                    map.put("from", fromType);
                }
                map.put("image", image);
                boolean isHide = true;
                if (!hideFilesPath.contains(key)) {
                    isHide = false;
                }
                map.put("isHide", isHide);
                if (isNormalState) {
                    if (!isHide) {
                        list.add(map);
                    }
                } else {
                    list.add(map);
                }
            }
        }
        return list;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles edit mode whatever row was pressed: entering calls TipHelper.Vibrate with 300
        // and sets the hide icon on the action bar, leaving clears it.
        boolean isNormalStateTemp = isNormalState;
        if (isNormalStateTemp) {
            TipHelper.Vibrate((Activity) mContext, 300);
            videoActionBar.setMenuBarResource(R.drawable.sign_hide);
            changeFileHideState(false);
        } else {
            videoActionBar.setMenuBarResource(0);
            changeFileHideState(true);
        }
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so onActivityResult can scroll back to this row.
        selectItem = position;
        View textView = view.findViewById(R.id.videoFileName);
        if (textView != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dataMap = (HashMap<String, Object>) textView.getTag();
            if (dataMap != null) {
                Intent intent = new Intent();
                // Fields are passed as strings through "" + value, so a missing field arrives as
                // "null".
                intent.putExtra("fileName", "" + dataMap.get("fileName"));
                intent.putExtra("filePath", "" + dataMap.get("filePath"));
                intent.putExtra("fromType", "" + dataMap.get("fromType"));
                intent.putExtra("fileListCount", "" + dataMap.get("fileListCount"));
                intent.setClass(mContext, VideoActivity.class);
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * video list to map.
     */
    private HashMap<String, Object> getTempVideoMap(JSONArray jsonAry) throws JSONException {
        // Maps each video's "data" path to its path, display name, mime type and size; a repeated
        // path keeps the last entry, and a missing field throws JSONException to the caller.
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (jsonAry != null && jsonAry.length() > 0) {
            int len = jsonAry.length();
            for (int i = 0; i < len; i++) {
                Object jsonObj = jsonAry.opt(i);
                if (jsonObj != null) {
                    JSONObject jsonItem = (JSONObject) jsonObj;
                    if (jsonItem != null) {
                        HashMap<String, Object> videoMap = new HashMap<String, Object>();
                        String url = jsonItem.getString("data");
                        videoMap.put("videoPath", url);
                        String videoName = jsonItem.getString("displayName");
                        videoMap.put("videoName", videoName);
                        videoMap.put("videoType", jsonItem.getString("mimetype"));
                        videoMap.put("videoSize", jsonItem.getInt("size"));
                        map.put(url, videoMap);
                    }
                }
            }
        }
        return map;
    }

    @Override
    public boolean onLongClick(View v) {
        // Same mode toggle as onItemLongClick, reached from the folder tabs' parent layouts.
        boolean isNormalStateTemp = isNormalState;
        if (isNormalStateTemp) {
            TipHelper.Vibrate((Activity) mContext, 300);
            videoActionBar.setMenuBarResource(R.drawable.sign_hide);
            changeFileHideState(false);
        } else {
            videoActionBar.setMenuBarResource(0);
            changeFileHideState(true);
        }
        return true;
    }

    /**
     * Handler given to the favourites adapter: what 0 plays a favourite, what 1 removes one, and
     * other codes are ignored.
     */
    public class MyPlayOrFavHandler extends Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
            case 0:
                // play the selected favourite video
                Intent playIntent = new Intent();
                int pos = bundle.getInt("position");
                // Position -1 is treated as the first video; the position is saved in preIndex so
                // airShow starts from the same one.
                if (pos == -1) {
                    pos = 0;
                }
                preIndex = pos;
                playIntent.putExtra("index", pos);
                playIntent.putExtra("videoList", bundle.getSerializable("list"));
                playIntent.setClass(mContext, VideoPlayActivity.class);
                mContext.startActivity(playIntent);
                break;
            case 1:
                // remove the video from the favourites
                Log.i(TAG, " video remove");
                HashMap<String, Object> data = (HashMap<String, Object>) bundle.getSerializable("data");
                String videoUrl = (String) data.get("videoPath");
                // Removal updates the stored set and deletes the video's info entry in one apply,
                // then reloads the favourites, which replaces the adapter if any remain.
                videoFavPaths.remove(videoUrl);
                editor.putStringSet(SparkRemoteControlService.stbMacAddr + "videoFavPaths", videoFavPaths);
                editor.remove(videoUrl);
                editor.apply();
                getFavData();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bar's laid-out position is read on first focus, after layout has run, and the bar is
        // then hidden until a tab shows it.
        if (isActivityInit) {
            initY = videoBottomParentLayout.getY();
            videoBottomParentLayout.setVisibility(View.INVISIBLE);
            isActivityInit = false;
        }
    }

    private void moveBottomLayout(String dir) {
        float alpha = 0, y = 0;
        // "up" fades the bar in while moving it to initY; "down" fades it out while moving it to
        // maxY; any other value animates to alpha 0 at y 0.
        if (dir.equals("up")) {
            alpha = 1.0f;
            y = initY;
        } else if (dir.equals("down")) {
            alpha = 0.0f;
            y = maxY;
        }

        // Construct and run the parallel ObjectAnimator
        PropertyValuesHolder alpPvhX = PropertyValuesHolder.ofFloat("alpha", alpha);
        PropertyValuesHolder movePvhY = PropertyValuesHolder.ofFloat("y", y);

        // A slide already running is cancelled first so two animators do not drive the same
        // properties.
        if (moveBottomVpa != null) {
            moveBottomVpa.cancel();
            videoBottomParentLayout.clearAnimation();
            moveBottomVpa = null;
        }
        moveBottomVpa = ObjectAnimator.ofPropertyValuesHolder(videoBottomParentLayout, alpPvhX, movePvhY);
        moveBottomVpa.setInterpolator(interpolator);
        moveBottomVpa.setDuration(400); // 动画的持续时间
        moveBottomVpa.start();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops the bar is scheduled to return after 2000 ms; a touch scroll
        // cancels that and slides it away, and a fling changes nothing here.
        if (scrollState == SCROLL_STATE_IDLE) {
            handler.postDelayed(runnable, 2000);
        } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            handler.removeCallbacks(runnable);
            moveBottomLayout("down");
        }
    }

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Slides the bar back only when it is fully transparent, as after a finished "down"
            // slide: the finger lifts, the list goes idle, and two seconds later the bar returns.
            // Queued copies are then removed.
            if (videoBottomParentLayout.getAlpha() == 0) {
                moveBottomLayout("up");
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Opens VideoControlActivity with all favourites and the last played position, reached from
     * the bar's button and from the sensor; the cast holds because favVideoList is an ArrayList.
     */
    public void airShow() {
        Intent intent = new Intent();
        if (preIndex == -1) {
            preIndex = 0;
        }
        intent.putExtra("videoNumber", preIndex);
        intent.putExtra("videoPlayList", (Serializable) favVideoList);
        intent.setClass(mContext, VideoControlActivity.class);
        startActivity(intent);
    }

    /**
     * Only the air-show event acts; onMobileShow does nothing and returns false.
     */
    private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener() {

        @Override
        public boolean onMobileShow() {
            return false;
        }

        @Override
        public boolean onAirShow() {
            airShow();
            return true;
        }
    };
}
