/*
 * Maps touches on one layout to remote key ids that are passed to mRemoteListener. A drag more
 * than 60 px along a dominant axis picks a direction, and a runnable that re-posts itself every
 * 135 ms sends that direction again for as long as the finger stays down. A tap shorter than 100
 * ms sends back or OK, depending on whether it started below 60% of the display height. onDestroy
 * clears the pending repeats.
 */
package com.fenvofen.sm.remote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.fenvofen.sm.R;

import java.util.Calendar;

public class TestRemoteActivity extends Activity implements View.OnTouchListener {

    private static String TAG = "TestRemote";
    private GestureDetector mGestureDetector;
    private LinearLayout mMainLayout;
    private RemoteListener mRemoteListener;
    private static int windowHeight = 0;

    /**
     * Pixel distance a drag must pass along one axis before a direction is chosen.
     */
    private int flingDistance = 60;

    private float downX, downY, upX, upY;
    private long downTime, upTime;

    private Handler mHandler;
    private Runnable runnable;
    /**
     * Delay in ms between repeated sends of the held direction.
     */
    private int RUNNABLE_TIME = 135;

    /**
     * Key id of the current drag direction; 0 means none yet, and no repeat is sent.
     */
    private int directionId = 0;
    private boolean isEnoughtDistance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_main);
        setUpView();
    }

    private void setUpView() {
        mMainLayout = (LinearLayout) findViewById(R.id.testOrientationLayout);
        mMainLayout.setOnTouchListener(this);
        // Making the layout long-clickable lets it consume the down event itself, so move and up
        // still arrive even though onTouch returns false.
        mMainLayout.setLongClickable(true);
        // Each message's what field carries a key id and is forwarded as a click.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                int viewId = msg.what;
                mRemoteListener.doSwitchOnClickListener(viewId, true);
            };
        };

        windowHeight = getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Calendar c = Calendar.getInstance();
        float nowX, nowY;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            downTime = c.getTimeInMillis();
            // Reset so a new press does not repeat the last gesture's direction.
            directionId = 0;

            // Repeats the current direction while the finger stays down
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (directionId != 0) {
                        Message msg = Message.obtain();
                        msg.what = directionId;
                        mHandler.sendMessage(msg);
                    }

                    // Re-posts itself until the finger lifts or the gesture is cancelled.
                    mHandler.postDelayed(this, RUNNABLE_TIME);
                }
            };
            mHandler.postDelayed(runnable, RUNNABLE_TIME);
            break;
        case MotionEvent.ACTION_MOVE:
            nowX = event.getX();
            nowY = event.getY();

            float motionX = event.getX() - downX;
            float motionY = event.getY() - downY;
            // Example: motion (80, 20) gives slope 0.25, under 1, and 80 > 60, so right. Zero
            // horizontal motion gives Infinity, or NaN when both are 0; NaN fails every test
            // below. A slope of exactly 1 matches no case.
            float slope = Math.abs(motionY) / Math.abs(motionX);

            if ((nowX - downX) > flingDistance && slope < 1) {
                directionId = R.id.remoteBtnRight;
            } else if ((downX - nowX) > flingDistance && slope < 1) {
                directionId = R.id.remoteBtnLeft;
            } else if ((nowY - downY) > flingDistance && slope > 1) {
                directionId = R.id.remoteBtnDown;
            } else if ((downY - nowY) > flingDistance && slope > 1) {
                directionId = R.id.remoteBtnUp;
            }

            break;
        case MotionEvent.ACTION_UP:
            upX = event.getX();
            upY = event.getY();
            upTime = c.getTimeInMillis();

            // Stops the repeat loop before any tap is handled.
            mHandler.removeCallbacks(runnable);

            // A short tap: lower part of the screen means back, upper part means OK
            if ((upTime - downTime) < 100) {
                // Example: display height 1920 gives 1152; a press at y 1500 is below that, so
                // back.
                int separate = (int) (windowHeight * 0.6);
                if (downY > separate) {
                    directionId = R.id.remoteBtnBack;
                } else {
                    directionId = R.id.remoteBtnOk;
                }
                mRemoteListener.doSwitchOnClickListener(directionId, true);
            }

            break;
        case MotionEvent.ACTION_CANCEL:
            mHandler.removeCallbacks(runnable);
            break;
        }
        // Returning false leaves the event to the layout's own handling.
        return false;
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
