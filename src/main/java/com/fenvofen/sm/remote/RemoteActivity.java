/*
 * Runs the remote-control screen. Listeners from a RemoteListener, a digit grid and a volume seek
 * bar turn user input into calls on the shared SparkController, while callbacks registered on that
 * controller feed back the box volume and keyboard status. A downward fling slides from the first
 * button page to the second and an upward fling slides back, with isFirstPageOnRemote tracking
 * which page is shown. Keyboard status queries are started in onResume and stopped in onDestroy.
 * While the box reports a visible keyboard, the action bar's menu button is shown and opens
 * TextInputActivity with the reported fields.
 */
package com.fenvofen.sm.remote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.callback.VolumnCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.text.TextInputActivity;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteActivity extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener,
        SparkMobileActionBar.OnActionBarClickListener {
    private GestureDetector mGestureDetector;
    /**
     * Minimum vertical travel in pixels for a fling to switch pages. verticalMin is the speed
     * floor, and at 0 any nonzero vertical velocity qualifies.
     */
    private int verticalMinDistance = 20;
    private int verticalMin = 0;

    /**
     * True while the first button layout is on screen; onFling and onResume read it so a slide is
     * only issued toward the page not yet shown.
     */
    private boolean isFirstPageOnRemote = true;

    /**
     * Display height, read in setUpView and passed to moveLinearLayout as the slide distance.
     */
    private static int WINDOW_HEIGHT;
    private static String TAG = "Remote";

    private ViewGroup mRemoteParentLayout;
    private LinearLayout mLinearLayout_Remote_1;
    private LinearLayout mLinearLayout_Remote_2;
    private LayoutInflater mInflater;
    private GridView mGridView;
    private SeekBar mSeekBar;
    private RemoteListener mRemoteListener;
    private Vibrator mVibrator;

    private SparkController mController;

    /**
     * Last keyboard status JSON from the box, or null until one arrives; launchTextInputActivity
     * reads it.
     */
    private JSONObject mCurrentTextInputStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView adds content, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_main);
        mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        mRemoteListener = new RemoteListener(this);

        mController = SparkRemoteControlService.getController(this);
        // Registers the keyboard status callback; setUpView later adds the volume callback on the
        // same controller, and onDestroy removes both.
        mController.setCallbacks(getKeyboardStatusCallback);
        setUpView();
    }

    private void setUpView() {
        SparkMobileActionBar voiceCommandActionBar = (SparkMobileActionBar) findViewById(R.id.remoteSettingActionBar);
        voiceCommandActionBar.setViewResource(R.drawable.sign_title_home, getString(R.string.remote), R.drawable.touchpad_input);
        // menu button only appears when a textbox requires a soft keyboard
        findViewById(R.id.actionBarMenuBtn).setVisibility(View.GONE);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mGridView = (GridView) findViewById(R.id.remoteGridview);
        mRemoteParentLayout = (ViewGroup) findViewById(R.id.remoteParentLayout);
        mLinearLayout_Remote_1 = (LinearLayout) findViewById(R.id.remoteLayoutOne);
        mLinearLayout_Remote_2 = (LinearLayout) findViewById(R.id.remoteLayoutTwo);
        mGestureDetector = new GestureDetector(this);
        mSeekBar = (SeekBar) findViewById(R.id.remoteVomuteSeekBar);
        mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        LinearLayout mRemoteBtnUp = (LinearLayout) findViewById(R.id.remoteBtnUp);
        // Arrow layouts and arrow image buttons use two different touch listeners from
        // RemoteListener. The voice key also gets a long-click handler, and the remaining keys
        // share one click listener.
        mRemoteBtnUp.setOnTouchListener(mRemoteListener.imageBtnOnTouchListener);
        LinearLayout mRemoteBtnLeft = (LinearLayout) findViewById(R.id.remoteBtnLeft);
        mRemoteBtnLeft.setOnTouchListener( mRemoteListener.imageBtnOnTouchListener);
        ImageButton mRemoteBtnOk = (ImageButton) findViewById(R.id.remoteBtnOk);
        LinearLayout mRemoteBtnRight = (LinearLayout) findViewById(R.id.remoteBtnRight);
        mRemoteBtnRight.setOnTouchListener( mRemoteListener.imageBtnOnTouchListener);
        LinearLayout mRemoteBtnDown = (LinearLayout) findViewById(R.id.remoteBtnDown);
        mRemoteBtnDown.setOnTouchListener(mRemoteListener.imageBtnOnTouchListener);
        ImageButton mRemoteImgBtnUp = (ImageButton) findViewById(R.id.remoteImgBtnUp);
        mRemoteImgBtnUp.setOnTouchListener(mRemoteListener.imgBtnOnTouchListener);
        ImageButton mRemoteImgBtnLeft = (ImageButton) findViewById(R.id.remoteImgBtnLeft);
        mRemoteImgBtnLeft.setOnTouchListener(mRemoteListener.imgBtnOnTouchListener);
        ImageButton mRemoteImgBtnRight = (ImageButton) findViewById(R.id.remoteImgBtnRight);
        mRemoteImgBtnRight.setOnTouchListener(mRemoteListener.imgBtnOnTouchListener);
        ImageButton mRemoteImgBtnDown = (ImageButton) findViewById(R.id.remoteImgBtnDown);
        mRemoteImgBtnDown.setOnTouchListener(mRemoteListener.imgBtnOnTouchListener);
        ImageButton mRemoteBtnVoice = (ImageButton) findViewById(R.id.remoteBtnVoice);
        mRemoteBtnVoice.setOnTouchListener(mRemoteListener.imgBtnOnTouchListener);
        mRemoteBtnVoice.setOnLongClickListener(mRemoteListener.onLongClickListener);
        ImageButton mRemoteBtnTV = (ImageButton) findViewById(R.id.remoteBtnShutDown);
        mRemoteBtnTV.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnHOME = (ImageButton) findViewById(R.id.remoteBtnHOME);
        mRemoteBtnHOME.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnBack = (ImageButton) findViewById(R.id.remoteBtnBack);
        mRemoteBtnBack.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnMeum = (ImageButton) findViewById(R.id.remoteBtnMenu);
        mRemoteBtnMeum.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnNext = (ImageButton) findViewById(R.id.remoteBtnNext);
        mRemoteBtnNext.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnPrev = (ImageButton) findViewById(R.id.remoteBtnPrev);
        mRemoteBtnPrev.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnRed = (ImageButton) findViewById(R.id.remoteBtnAudio);
        mRemoteBtnRed.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnGreen = (ImageButton) findViewById(R.id.remoteBtnOption);
        mRemoteBtnGreen.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnYellow = (ImageButton) findViewById(R.id.remoteBtnText);
        mRemoteBtnYellow.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnBlue = (ImageButton) findViewById(R.id.remoteBtnPlay);
        mRemoteBtnBlue.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnShutdown = (ImageButton) findViewById(R.id.remoteBtnEPG);
        mRemoteBtnShutdown.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnRecord = (ImageButton) findViewById(R.id.remoteBtnInfo);
        mRemoteBtnRecord.setOnClickListener( mRemoteListener.imageBtnOnClickListener);
        ImageButton mRemoteBtnMute = (ImageButton) findViewById(R.id.remoteBtnFind);
        mRemoteBtnMute.setOnClickListener(mRemoteListener.imageBtnOnClickListener);
        WINDOW_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();

        // The parent, the OK button and the grid all send their touches to onTouch, which passes
        // every event to the gesture detector, so a fling works over any of them.
        mRemoteParentLayout.setOnTouchListener(this);
        // Making the parent long-clickable lets its own onTouchEvent consume ACTION_DOWN when
        // onTouch returns false, so the later move and up events still reach the listener and
        // flings can be detected.
        mRemoteParentLayout.setLongClickable(true);
        mRemoteBtnOk.setOnTouchListener(this);
        gridViewInit();

        /*get current volume*/
        mController.getVolume();
        // The reply to getVolume arrives through volumnCallback, which moves the seek bar to the
        // box's level.
        mController.setCallbacks(volumnCallback);
    }

    private void gridViewInit() {
        List<HashMap<String, Object>> gridList = new ArrayList<HashMap<String, Object>>();
        // Builds twelve cells in keypad order: 1 to 9, then EPG, 0 and RECALL. The adapter draws
        // images instead of text at positions 9 and 11.
        for (int i = 1; i <= 12; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            switch (i) {
                case 10:
                    map.put("txt", "EPG");
                    break;
                case 11:
                    map.put("txt", "0");
                    break;
                case 12:
                    map.put("txt", "RECALL");
                    break;
                default:
                    map.put("txt", i + "");
                    break;
            }

            gridList.add(map);
        }
        GridViewAdapter adapter = new GridViewAdapter(gridList, mInflater);
        mGridView.setAdapter(adapter);
        // Cell taps go to RemoteListener; the touch listener on the grid only feeds the gesture
        // detector for page flings.
        mGridView.setOnItemClickListener(mRemoteListener.onItemClickListener);
        mGridView.setOnTouchListener(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(TAG, "ON FLING");
        // A swipe up, where the start point lies more than 20 pixels below the end point, returns
        // to the first page only while the second is showing. A swipe down goes to the second page
        // only from the first, so repeated flings in one direction do nothing.
        if (e1.getY() - e2.getY() > verticalMinDistance && Math.abs(velocityY) > verticalMin && !isFirstPageOnRemote) {
            mRemoteListener.moveLinearLayout("up", WINDOW_HEIGHT, mLinearLayout_Remote_1, mLinearLayout_Remote_2);
            isFirstPageOnRemote = true;
        } else if (e2.getY() - e1.getY() > verticalMinDistance && Math.abs(velocityY) > verticalMin && isFirstPageOnRemote) {
            mRemoteListener.moveLinearLayout("down", WINDOW_HEIGHT, mLinearLayout_Remote_1, mLinearLayout_Remote_2);
            isFirstPageOnRemote = false;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the OK key has its own handling; every view, OK included, still falls through to
        // the gesture detector below.
        switch (v.getId()) {
            case R.id.remoteBtnOk:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        findViewById(R.id.remoteCenterLayout).setBackgroundResource(R.drawable.remote_btn_ok_selected);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The ENTER key is sent on release, after the background returns to
                        // normal. Vibration follows only when RemoteListener's shared flag is on.
                        findViewById(R.id.remoteCenterLayout).setBackgroundResource(R.drawable.remote_btn_ok_nol);
                        mController.postKey(KeyEvent.KEYCODE_ENTER);
                        if (RemoteListener.isOpenRemoteVibrator) {
                            vibrate();
                        }
                        break;
                }
                break;

            default:
                break;
        }

        // The detector's result becomes the listener's result; because onDown returns false,
        // ACTION_DOWN is reported as unconsumed.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onActionBarBackViewClick() {
        // Back in the action bar just closes this screen; onDestroy then removes the controller
        // callbacks.
        finish();

    }

    public void vibrate() {
        mVibrator.vibrate(50);
    }

    @Override
    public void onActionBarMenuViewClick() {
        launchTextInputActivity();
    }

    public void launchTextInputActivity() {
        Log.d(TAG, "mCurrentTextInputStatus: " + mCurrentTextInputStatus);
        try {
            // Opens the text input screen only when the last reported status says the keyboard is
            // shown. A missing key or wrong type in the JSON throws and is caught, so nothing is
            // started.
            if (mCurrentTextInputStatus != null && mCurrentTextInputStatus.getBoolean("show")) {
                Intent i = new Intent(this, TextInputActivity.class);
                // The four extras carry the box's IME options, input type, hint and current text,
                // taken from the status JSON.
                i.putExtra("imeOptions", mCurrentTextInputStatus.getInt("imeOptions"));
                i.putExtra("inputType", mCurrentTextInputStatus.getInt("inputType"));
                i.putExtra("hintText", mCurrentTextInputStatus.getString("hintText"));
                i.putExtra("text", mCurrentTextInputStatus.getString("text"));
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Both callbacks are removed and the box is told to stop keyboard status queries, pairing
        // with the start request sent from onResume.
        if (mController != null) {
            mController.removeCallbacks(getKeyboardStatusCallback);
            mController.removeCallbacks(volumnCallback);
            mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard", "stop query status", null));
        }
        mRemoteListener.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (mController != null) {
            mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard", "start query status", null));
        }
        // An isLocked extra in the launching intent forces the second page. Once the flag flips,
        // later resumes don't slide again.
        boolean isLocked = getIntent().getBooleanExtra("isLocked", false);
        if (isLocked && isFirstPageOnRemote) {
            mRemoteListener.moveLinearLayout("down", WINDOW_HEIGHT, mLinearLayout_Remote_1, mLinearLayout_Remote_2);
            isFirstPageOnRemote = false;
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen's start and stop to Google Analytics through EasyTracker.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Receives volume replies from the controller; only the current-volume and maximum-volume
     * calls do anything.
     */
    private VolumnCallback volumnCallback = new VolumnCallback() {

        @Override
        public void getVolumnCallback(int originalVolumn) {
            // Maps the box volume (out of its maximum) to a 0-100 percentage, e.g. 6 of 15 gives
            // 0.4, so progress is 40.
            double precent = originalVolumn / (double) RemoteListener.MaxVolume;
            int cureentProgress = (int) (precent * 100);
            mSeekBar.setProgress(cureentProgress);
        }

        @Override
        public void getMaxVolumnCallback(int maxVolumnCallback) {
            // Once the maximum is known, the bar is recomputed from the current volume
            // RemoteListener last stored.
            getVolumnCallback(RemoteListener.CurrentVolume);
        }

        @Override
        public void setVolumnCallback() {
        }

        @Override
        public void setMuteCallback() {
        }

        @Override
        public void handleException(int retCode) {
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are sent, so setProgress from volumnCallback doesn't echo back to
            // the box. Progress 50 with a maximum of 15 gives 7.5, truncated to volume 7.
            if (fromUser) {
                double precent = progress / (double) 100;
                int cureentVolume = (int) (precent * RemoteListener.MaxVolume);
                mController.setVolume(cureentVolume);
            }
        }
    };

    /**
     * Handles the box's keyboard status JSON, which has a boolean "show" plus the fields
     * launchTextInputActivity reads. It toggles the action bar menu button and records the status.
     */
    private MultiMediaStatusCallback.GetKeyboardStatusCallback getKeyboardStatusCallback = new MultiMediaStatusCallback.GetKeyboardStatusCallback() {
        @Override
        public void getStatusCallback(String data) {
            Log.d(TAG, data);
            try {
                // A null or empty status is ignored and leaves the previous status in place.
                if (data != null && !data.equals("")) {
                    JSONObject jsonObj = new JSONObject(data);
                    boolean isKeyboardShow = (Boolean) jsonObj.get("show");
                    View view = findViewById(R.id.actionBarMenuBtn);
                    if (isKeyboardShow) {
                        // The attention animation plays only when the button goes from hidden to
                        // shown, not on repeated show reports.
                        if (View.GONE == view.getVisibility()) {
                            view.setVisibility(View.VISIBLE);
                            //scale down
                            PropertyValuesHolder  smallScalePvhX
                                    = PropertyValuesHolder.ofFloat("scaleX", 1f);
                            PropertyValuesHolder smallScalePvhY
                                    = PropertyValuesHolder.ofFloat("scaleY", 1f);
                            ValueAnimator smallVpa =  ObjectAnimator.ofPropertyValuesHolder(view, smallScalePvhX, smallScalePvhY);
                            smallVpa.setDuration(100);

                            //scale up
                            PropertyValuesHolder  scalePvhX
                                    = PropertyValuesHolder.ofFloat("scaleX", 2f);
                            PropertyValuesHolder scalePvhY
                                    = PropertyValuesHolder.ofFloat("scaleY", 2f);
                             ValueAnimator bigVpa =  ObjectAnimator.ofPropertyValuesHolder(view, scalePvhX, scalePvhY);
                             bigVpa.setDuration(200);

                            AnimatorSet animatorSet = new AnimatorSet();
                            // Grows the button to twice its size over 200 ms, then shrinks it back
                            // to normal over 100 ms.
                            animatorSet.play(bigVpa).before(smallVpa);
                            animatorSet.start();
                        }
                    } else {
                        // Hiding needs no animation; a later show report animates again because
                        // the button is then GONE.
                        view.setVisibility(View.GONE);
                    }

                    // record the status
                    mCurrentTextInputStatus = jsonObj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
