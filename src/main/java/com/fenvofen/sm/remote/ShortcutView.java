/*
 * Shows a floating overlay button that can be dragged around the screen, snaps to the nearest side
 * edge when released, and on a single tap grows into a full-screen panel of shortcuts that start
 * other activities. Touches on the parent layout go first to a gesture detector, which decides
 * expand or collapse on a confirmed tap; any event it does not consume drives dragging, snapping
 * and the idle fade. Before expanding, the collapsed window params are copied into mParams, and
 * collapsing copies them back. A window width equal to the screen width is what marks the panel as
 * expanded. Five seconds with no touch dims the collapsed button to half opacity.
 */
package com.fenvofen.sm.remote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.fenvofen.sm.R;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.text.TextInputActivity;
import com.fenvofen.sm.touchpad.TouchpadActivity;

import java.lang.reflect.Field;

public class ShortcutView extends LinearLayout {

    public static final String TAG = ShortcutView.class.getSimpleName();
    /**
     * Message code that dims the collapsed button; it is queued 5000 ms after setup and after each
     * release, and cleared on each new press.
     */
    private static final int MSG_HIDE = 1;

    private int mScreenHeight;
    private int mScreenWidth;
    private Context mContext;

    private View mMenuView;
    private View mRemoteView;
    private View mTouchpadView;
    private View mTextView;
    private View mHideView;
    private View mShortcutLayout;
    private View mShortcutParentLayout;

    private int mStatusBarHeight;
    private WindowManager mWindowManager;
    private ViewPropertyAnimator mHideanimator;

    /**
     * Snapshot of the collapsed window's position and size, taken in showTool and restored in
     * hideTool.
     */
    private WindowManager.LayoutParams mParams;

    private TouchGestureListener mTouchListener;
    private GestureDetector mGestureDetector;

    /**
     * Runs on the thread that creates the view, so the alpha change is made on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_HIDE:
                    mMenuView.setAlpha(0.5f);
                    break;
            }
            super.handleMessage(msg);
        };
    };

    /**
     * Shared by all four shortcut buttons: it collapses the panel first, then starts the chosen
     * activity unless it is already on top.
     */
    private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            hideTool();

            // Reads the class name of the top activity in the most recent task, so a shortcut to
            // the page already showing returns without starting anything.
            ComponentName cn = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(1).get(0).topActivity;
            String destPageClass = cn.getClassName();
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.shortcutRemote:
                    if (!RemoteActivity.class.getName().equals(destPageClass)) {
                        intent.setClass(mContext, RemoteActivity.class);
                    } else return;
                    break;
                case R.id.shortcutTouchpad:
                    if (!TouchpadActivity.class.getName().equals(destPageClass)) {
                        intent.setClass(mContext, TouchpadActivity.class);
                    } else return;
                    break;
                case R.id.shortcutText:
                    if (!TextInputActivity.class.getName().equals(destPageClass)) {
                        intent.setClass(mContext, TextInputActivity.class);
                    } else return;
                    break;
                case R.id.shortcutHide:
                    if (!HomeControlActivity.class.getName().equals(destPageClass)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mContext, HomeControlActivity.class);
                    } else return;
                    break;
            }

            // This replaces the flags set for the hide shortcut, so every launch uses NEW_TASK
            // with CLEAR_TOP; NEW_TASK is needed because mContext may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    };

    /**
     * Handles drag and snap for the overlay and always returns true, so the parent layout keeps
     * getting the rest of the gesture.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Events the gesture detector reports as consumed skip the drag logic below.
            if (!mGestureDetector.onTouchEvent(event)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Screen size is read again on each press so the snap targets follow
                        // rotation.
                        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
                        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
                        // A press cancels any pending dim and brings the button back to full
                        // opacity.
                        mHandler.removeMessages(MSG_HIDE);
                        mMenuView.setAlpha(1.0f);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                        // Centres the window on the finger. Raw coordinates are measured from the
                        // screen top, so the status bar height is taken off y.
                        lp.x = (int) (event.getRawX() - getWidth() / 2);
                        lp.y = (int) (event.getRawY() - getStatusBarHeight() - getHeight() / 2);
                        mWindowManager.updateViewLayout(ShortcutView.this, lp);
                        break;
                    case MotionEvent.ACTION_UP:
                        lp = (WindowManager.LayoutParams) getLayoutParams();
                        // Snap the collapsed button to the nearest screen edge
                        if (lp.width != mScreenWidth) {
                            if (lp.x <= mScreenWidth / 2 && lp.x != 0) {
                                startTranslateAnimation(lp.x, 0);
                            } else if (lp.x >= mScreenWidth / 2 && (lp.x + lp.width) != mScreenWidth) {
                                // Example with screen width 1080: lp.x 300 is at most 540, so it
                                // slides to 0; lp.x 700 slides to 1080 minus the view width. An x
                                // of exactly 540 takes the left branch, which is checked first.
                                startTranslateAnimation(lp.x, mScreenWidth - getWidth());
                            }
                        }

                        // Each release starts a new 5 s dim countdown.
                        Message msg = mHandler.obtainMessage(MSG_HIDE);
                        mHandler.sendMessageDelayed(msg, 5000);
                        break;
                }
            }
            return true;
        }

    };

    public ShortcutView(Context context) {
        super(context);
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        setupViews();
    }

    /**
     * Inflates the layout into this view, caches its children and wires the listeners. Every child
     * id used must exist in the layout or the find calls return null.
     */
    void setupViews() {
        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
        LayoutInflater.from(mContext).inflate(R.layout.shortcut_layout, this);
        mTouchListener = new TouchGestureListener();
        mGestureDetector = new GestureDetector(mContext, mTouchListener);
        mMenuView = findViewById(R.id.shortcutMenu);
        mRemoteView = findViewById(R.id.shortcutRemote);
        mTouchpadView = findViewById(R.id.shortcutTouchpad);
        mTextView = findViewById(R.id.shortcutText);
        mHideView = findViewById(R.id.shortcutHide);
        mShortcutLayout = findViewById(R.id.shortcutLayout);
        mShortcutParentLayout = findViewById(R.id.shortcutParentLayout);

        // Drag and tap handling sit on the parent layout, while clicks go to the individual
        // shortcut buttons inside it.
        mShortcutParentLayout.setOnTouchListener(mOnTouchListener);
        mRemoteView.setOnClickListener(mViewOnClickListener);
        mTouchpadView.setOnClickListener(mViewOnClickListener);
        mTextView.setOnClickListener(mViewOnClickListener);
        mHideView.setOnClickListener(mViewOnClickListener);

        // Empty placeholder until showTool copies the real params into it.
        mParams = new WindowManager.LayoutParams();
        Message msg = mHandler.obtainMessage(MSG_HIDE);
        mHandler.sendMessageDelayed(msg, 5000);
    }

    /**
     * Reads the platform's internal status bar dimension by reflection and caches it. A result of
     * 0 means the lookup failed or has not run, so it is tried again on the next call; the drag
     * offset then uses 0.
     */
    private int getStatusBarHeight() {
        if (mStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                mStatusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return mStatusBarHeight;
    }

    /**
     * Animates the window's x from startX to endX over 300 ms; each frame moves the window through
     * TranslateAnimatorUpdateListener.
     */
    public void startTranslateAnimation(int startX, int endX) {
        ValueAnimator translateAnimation = ValueAnimator.ofInt(startX, endX);
        translateAnimation.setDuration(300);
        translateAnimation.addUpdateListener(new TranslateAnimatorUpdateListener());
        translateAnimation.start();
    }

    /**
     * Saves the current params, hides the button and scales the shortcut layout up from 0.3 to
     * full size after a 50 ms delay.
     */
    private void showTool() {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        mParams = new WindowManager.LayoutParams();
        mParams.copyFrom(lp);

        // The panel starts at 0.3 scale so the animation can grow it to 1.0.
        mMenuView.setVisibility(View.GONE);
        mShortcutLayout.setScaleX(0.3f);
        mShortcutLayout.setScaleY(0.3f);

        Log.d(TAG, "mShortcutLayout x: " + mShortcutLayout.getX() + " width: " + mShortcutLayout.getWidth()
                + " height: " + mShortcutLayout.getHeight());

        ViewPropertyAnimator animator = mShortcutLayout.animate();

        animator.scaleX(1.0f).scaleY(1.0f).setStartDelay(50).setInterpolator(new LinearInterpolator())
                .setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // When the animation starts, the window is resized to fill the screen. That full
                // width is what later taps and releases check to treat the panel as open.
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                lp.width = mScreenWidth;
                lp.height = mScreenHeight;
                mWindowManager.updateViewLayout(ShortcutView.this, lp);
                mShortcutLayout.setVisibility(View.VISIBLE);

                super.onAnimationStart(animation);
            }

        });

        animator.start();
    }

    /**
     * Shrinks the panel to 0.3 scale over 300 ms, then swaps back to the button and restores the
     * saved window params.
     */
    public void hideTool() {
        // Only a legacy view Animation counts here; an animation started with animate() does not
        // make getAnimation() non-null.
        if (mShortcutLayout.getAnimation() == null) {

            Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The button fades in from 0.3 to full opacity as it reappears.
                    mMenuView.setAlpha(0.3f);
                    mMenuView.animate().alpha(1.0f).setDuration(300).start();
                    mMenuView.setVisibility(View.VISIBLE);
                    mShortcutLayout.setVisibility(View.GONE);

                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                    // Restores the size and position saved in showTool, which also brings the
                    // width back below screen width.
                    lp.copyFrom(mParams);
                    mWindowManager.updateViewLayout(ShortcutView.this, lp);
                }
            };
            mHideanimator = mShortcutLayout.animate()
                    .scaleX(0.3f).scaleY(0.3f).setInterpolator(new LinearInterpolator()).setDuration(300);
            mHideanimator.setListener(animatorListener);
            mHideanimator.start();
        }
    }

    /**
     * Toggles the panel on a confirmed single tap, which the detector reports only once a double
     * tap has been ruled out.
     */
    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
            // A width that is not the screen width means collapsed, so expand; otherwise collapse.
            if (lp.width != mScreenWidth) {
                showTool();
            } else {
                hideTool();
            }
            return true;
        }

    }

    /**
     * Writes each animated x value into the window params and applies them, which moves the
     * overlay window itself rather than the view inside it.
     */
    public class TranslateAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Integer dx = (Integer) animation.getAnimatedValue();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
            lp.x = dx;
            mWindowManager.updateViewLayout(ShortcutView.this, lp);
        }
    }

}
