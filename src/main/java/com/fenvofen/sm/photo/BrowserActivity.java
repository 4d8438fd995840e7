/*
 * Shows a full-screen photo browser in a CoverflowView and fills the shared list mData from one of
 * four sources picked by the "fromType" extra. The local list is fetched at once. The TV and
 * backup lists arrive later through callbacks that append pages. Any other type builds the list
 * from the file name. The adapter serves bitmaps from BitmapReadHelper, which decodes against
 * mData and posts results to the view's load handler. The listener feeds position changes through
 * MainThreadHandler to the "n / count" caption and toggles the top and bottom bars. Teardown in
 * clear() runs once, guarded by bClear, and sensor or button air-show opens
 * BrowserAirShowActivity.
 */
package com.fenvofen.sm.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.MultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.SensorUtil;
import com.fenvofen.sm.view.CustomButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class BrowserActivity extends Activity {

    private static String TAG = "BrowserActivity";

    private LinearLayout mLinearTop, mLinearBottom;// 顶部和底部控制栏的容器
    private ImageButton mBackBtn, mStartBtn;// 返回按钮，开始播放的按钮
    private TextView mTopTextView;// 顶部信息栏
    private CoverflowView mCoverflowView;
    private CustomButton mAirshowBtn;
    private BitmapReadHelper mBitmapReadHelper;

    private String mFilePath, mFileName;
    private String mFromType;
    /**
     * mPosition is the zero-based index of the shown image. mCount is the total announced by the
     * caller, which can exceed mData.size() while remote pages are still arriving.
     */
    private int mPosition = 0, mCount = 0;
    /**
     * The TV and backup callbacks append to this list instead of replacing it, so the instance
     * handed to BitmapReadHelper.setData in setUpViews is the one that grows.
     */
    private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    private int viewWidth, viewHeight;

    /**
     * Set by clear() so that the back button, back press and onDestroy tear down only once between
     * them.
     */
    private boolean bClear;
    private boolean bPlay;

    private Handler mMainThreadHandler;
    /**
     * Message code for a position update; msg.obj carries the new zero-based position.
     */
    private final static int MSG_DRAW_POSITION = 1;

    private int mOffset;
    private final static int PAGE_LIMIT = 50;

    private MultiMediaCallback.GetImageListCallback mGetRemoteCallback;
    private BackupMultiMediaCallback.GetImageListCallback mGetBackupCallback;

    private Context mContext;
    private SparkController mController = null;

    /**
     * 传感器抽象类
     */
    private SensorUtil mSensorUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_browser);
        mContext = getApplicationContext();
        // The controller must exist before setUpViews, because initData calls it to request the
        // list.
        mController = SparkRemoteControlService.getController(mContext);
        setUpViews();
    }

    void setUpViews() {
        // The launching intent must carry these extras; "fromType" must be non-null, since
        // initData calls equals on it.
        Bundle b = getIntent().getExtras();
        mPosition = b.getInt("position");
        mFileName = b.getString("fileName");
        mFilePath = b.getString("filePath");
        mFromType = b.getString("fromType");
        mCount = b.getInt("fileListCount");
        // For TV and backup the callbacks use mBitmapReadHelper and mCoverflowView, which are
        // assigned below, so they must not fire before this method returns.
        initData();
        mCoverflowView = (CoverflowView) findViewById(R.id.coverflowView);

        mCoverflowView.setCoverflowViewListener(new AirshowCoverflowViewListener());
        mCoverflowView.setAdapter(new AirshowCoverflowViewAdapter());

        mLinearTop = (LinearLayout) findViewById(R.id.topLayout);
        mLinearBottom = (LinearLayout) findViewById(R.id.bottomLayout);

        mTopTextView = (TextView) mLinearTop.findViewById(R.id.photoAirShowTopText);
        mBackBtn = (ImageButton) mLinearTop.findViewById(R.id.photoAirShowBackBtn);

        mAirshowBtn = (CustomButton) mLinearBottom.findViewById(R.id.airShowBtn);
        mAirshowBtn.setAirShow(true);
        mAirshowBtn.setText(R.string.photo_airshow);

        mMainThreadHandler = new MainThreadHandler();
        // The image list and decoders are released before finishing, so onDestroy later finds
        // bClear set and skips clear().
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bClear) {
                    clear();
                }
                finish();
            }
        });

        mAirshowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airShow();
            }
        });

        mBitmapReadHelper = new BitmapReadHelper();

        mController = SparkRemoteControlService.getController(mContext);

        // The caption is one-based, e.g. mPosition 0 with mCount 12 shows "1 / 12".
        mTopTextView.setText((mPosition + 1) + " / " + mCount);
        mBitmapReadHelper.setHander(mCoverflowView.getLoadImgHandler(), 8);
        // Called after initData so the helper receives the list reference chosen there, including
        // the one replaced in the Phone and default branches.
        mBitmapReadHelper.setData(mData);
        // 注册传感器
        mSensorUtil = new SensorUtil(getApplicationContext(), mSparkSensorListener);
    }

    private boolean initData() {
        // Exactly one branch runs, so at most one of the two callback fields is ever set, which
        // clear() relies on.
        if (mFromType.equals("Phone")) { // Phone
            // Synchronous fetch; if parsing throws, mData stays the empty list created with the
            // field.
            JSONArray json = mController.getLocalImageListForLocal(mFilePath, mCount,0);
            try {
                Log.i(TAG, "json = " + json);
                mData = PhotoGetListClass.getDataList(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mFromType.equals("Tv")) { // TV
            // Each response delivers a page of JSON for the remote folder, handled on whatever
            // thread the controller uses.
            mGetRemoteCallback = new MultiMediaCallback.GetImageListCallback() {
                @Override
                public void handleException(int retCode) {

                }

                @Override
                public void getImageListCallback(String data) {
                    Log.i(TAG, "getImageListCallback = " + data);
                    // An empty response is ignored. Otherwise idx is the size before appending, so
                    // loading starts at the first new entry, e.g. 20 entries plus 10 new gives idx
                    // 20 and entries 20 to 29.
                    if (!data.equals("")) {
                        try {
                            JSONArray jsonAry = new JSONArray(data);
                            List<HashMap<String, Object>> dataList = PhotoGetListClass.getDataList(jsonAry);
                            int idx = mData.size();
                            mData.addAll(dataList);
                            mBitmapReadHelper.getBitmap(idx, mCoverflowView.getPosition());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };


            mGetRemoteCallback.settag(1);
            // The callback must be registered before the request is sent so that the first
            // response is not missed.
            mController.setCallbacks(mGetRemoteCallback);
            mController.getRemoteImageList(1, mFilePath, mCount,0);
        } else if (mFromType.equals("Backup")) {
            mGetBackupCallback = new BackupMultiMediaCallback.GetImageListCallback() {

                @Override
                public void handleException(int retCode) {

                }

                @Override
                public void getImageListCallback(String data) {
                    Log.i(TAG, "getImageListCallback = " + data);
                    // Same append-and-load steps as the TV callback, applied to the backup list.
                    if (!data.equals("")) {
                        try {
                            JSONArray jsonAry = new JSONArray(data);
                            List<HashMap<String, Object>> dataList = PhotoGetListClass.getDataList(jsonAry);
                            int idx = mData.size();
                            mData.addAll(dataList);
                            mBitmapReadHelper.getBitmap(idx, mCoverflowView.getPosition());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            mGetBackupCallback.settag(1);
            mController.setCallbacks(mGetBackupCallback);
            mController.getBackupMultiMediaList(1, 2043, mFilePath, mCount, 0);
        } else {
            // The built list's first entry is dropped, so it must hold at least one element, or
            // remove(0) throws.
            mData = PhotoGetListClass.setFondData(mFileName, mContext);
            mData.remove(0);
        }


        // Always returns true; setUpViews ignores the result.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The view only has a real size after layout, so it is read on gaining focus. Each focus
        // gain, e.g. after returning from the air-show screen, also re-applies mPosition.
        if (hasFocus) {
            getWidthHeight();
            mBitmapReadHelper.setWidthAndHeight(viewWidth, viewHeight);
            mCoverflowView.setPosition(mPosition);
        }
    }

    private void getWidthHeight() {
        viewWidth = mCoverflowView.getWidth();
        viewHeight = mCoverflowView.getHeight();
        Log.d(TAG, " viewWidth: " + viewWidth + " viewHeight: " + viewHeight);
    }

    @Override
    public void onBackPressed() {
        // Resources are released before the default handling finishes the activity.
        if (!bClear) {
            clear();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // 注册传感器监听
        mSensorUtil.registerSensorService();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // 取消传感器监听
        mSensorUtil.unregisterSensorService();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "====================onLowMemory==================");
        super.onLowMemory();
    }

    /**
     * Unregisters whichever list callback initData installed, then empties the shared list and
     * destroys the helper and view so no decoding continues afterwards.
     */
    private void clear() {
        if (mGetRemoteCallback != null) {
            mController.removeCallbacks(mGetRemoteCallback);
        } else if (mGetBackupCallback != null) {
            mController.removeCallbacks(mGetBackupCallback);
        }
        mData.clear();
        mBitmapReadHelper.destory();
        mCoverflowView.destory();
        bClear = true;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "--------onDestroy----------");
        if (!bClear) {
            clear();
        }
        mContext = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        // Re-lays out the bottom bar after a rotation; the caption and view sizes are refreshed
        // through onSizeChange, not here.
        mLinearBottom.requestLayout();
        Log.d(TAG, " viewWidth: " + viewWidth + " viewHeight: " + viewHeight);
    }

    /**
     * 隔空操作
     */
    private void airShow() {
        // The air-show screen receives the same extras this activity was started with, but with
        // the current position, so it opens on the image being viewed.
        Intent intent = new Intent();
        intent.putExtra("fileName", mFileName);
        intent.putExtra("filePath", mFilePath);
        intent.putExtra("fromType", mFromType);
        intent.putExtra("fileListCount", mCount);
        intent.putExtra("position", mPosition);
        intent.setClass(mContext, BrowserAirShowActivity.class);
        startActivity(intent);
    }

    class MainThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAW_POSITION: {
                    // The position was boxed into msg.obj by setPosition and is recovered by
                    // parsing its string form.
                    int position = Integer.parseInt(msg.obj.toString());
                    mTopTextView.setText((position + 1) + " / " + mCount);
                    break;
                }
            }
        }
    }

    /**
     * getCount is the announced total and getSize is how many entries have loaded. getBitmap
     * returns null for indices not yet loaded, e.g. idx 15 when only 10 entries have arrived.
     */
    public class AirshowCoverflowViewAdapter implements CoverflowView.CoverflowViewAdapter {
        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getSize() {
            return mData.size();
        }

        @Override
        public Bitmap getBitmap(int idx, int position) {
            Bitmap retBmp = null;
            if (idx >= 0 && idx < mData.size()) {
                retBmp = mBitmapReadHelper.getBitmap(idx, position);
            }
            return retBmp;
        }
    }

    private class AirshowCoverflowViewListener implements CoverflowView.CoverflowViewListener {

        @Override
        public void setPosition(final int position) {
            // mPosition is updated at once so airShow and the next focus gain use it, while the
            // caption update is queued on the main-thread handler.
            mPosition = position;
            Message.obtain(mMainThreadHandler, MSG_DRAW_POSITION, position).sendToTarget();
        }

        @Override
        public void toggleShowSideBar() {

            // Cancelling running animations lets a quick second tap reverse the bars from their
            // current state.
            if (mLinearTop.getAnimation() != null) {
                mLinearTop.clearAnimation();
            }
            if (mLinearBottom.getAnimation() != null) {
                mLinearBottom.clearAnimation();
            }

            // Visibility of the top bar alone decides the direction; both bars are hidden and
            // shown together, so they stay in step.
            if (mLinearTop.getVisibility() != View.GONE) {
                // Slides the top bar up by its own height. Fill-after keeps it off-screen until
                // onAnimationEnd sets it GONE.
                TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -mLinearTop.getHeight());
                ta.setDuration(500);
                ta.setFillAfter(true);
                ta.setZAdjustment(Animation.ZORDER_TOP);

                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLinearTop.setVisibility(View.GONE);
                    }
                };
                ta.setAnimationListener(listener);
                mLinearTop.startAnimation(ta);

                // Slides the bottom bar down by its own height and sets it GONE when the animation
                // ends.
                TranslateAnimation taBottom = new TranslateAnimation(0, 0, 0, mLinearBottom.getHeight());
                taBottom.setDuration(500);
                taBottom.setZAdjustment(Animation.ZORDER_TOP);

                Animation.AnimationListener listenerBottom = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLinearBottom.setVisibility(View.GONE);
                    }
                };
                taBottom.setAnimationListener(listenerBottom);
                mLinearBottom.startAnimation(taBottom);
            } else {
                // Both bars are made visible first so they can be drawn while they slide back from
                // off-screen to their resting place.
                mLinearTop.setVisibility(View.VISIBLE);
                mLinearBottom.setVisibility(View.VISIBLE);

                TranslateAnimation ta = new TranslateAnimation(0, 0, -mLinearTop.getHeight(), 0);
                ta.setDuration(500);
                ta.setFillAfter(true);
                ta.setZAdjustment(Animation.ZORDER_TOP);

                mLinearTop.startAnimation(ta);

                mLinearBottom.setVisibility(View.VISIBLE);
                TranslateAnimation taBottom = new TranslateAnimation(0, 0, mLinearBottom.getHeight(), 0);
                taBottom.setDuration(500);
                taBottom.setFillAfter(true);
                taBottom.setZAdjustment(Animation.ZORDER_TOP);

                mLinearBottom.startAnimation(taBottom);
            }
        }

        @Override
        public void stopPlay() {
            if (bPlay) {

            }
        }

        @Override
        public void next() {

        }

        @Override
        public void prev() {
        }

        @Override
        public void zoom(float scale, float dx, float dy, int flag) {
        }

        @Override
        public void move(float dx, float dy, int flag) {
        }

        /**
         * Keeps the helper's decode size matched to the view whenever the view is resized, e.g.
         * after rotation.
         */
        @Override
        public void onSizeChange(int width, int height) {
            viewWidth = width;
            viewHeight = height;
            mBitmapReadHelper.setWidthAndHeight(viewWidth, viewHeight);
        }
    }

    /**
     * 传感器监听器
     */
    private SensorUtil.SparkSensorListener mSparkSensorListener = new SensorUtil.SparkSensorListener() {
        // A sensor air-show gesture does the same as the air-show button and returns true.
        @Override
        public boolean onAirShow() {
            airShow();
            return true;
        }

        // The mobile-show gesture does nothing here and returns false.
        @Override
        public boolean onMobileShow() {
            return false;
        }
    };

}
