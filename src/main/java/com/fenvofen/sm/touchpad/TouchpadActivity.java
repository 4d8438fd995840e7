/*
 * Turns this screen into a remote touchpad that sends pointer moves, taps, two-finger horizontal
 * swipes, scrolls and key presses through a SparkController. Touches on the pad area pass first
 * through a raw touch listener, which measures and scales movement, and then through a
 * GestureDetector that catches double taps. A separate strip turns vertical drags into scroll
 * amounts. A slider sets the pointer speed and saves it to SharedPreferences. A keyboard-status
 * callback stores the last JSON it received and shows or hides the action-bar button that opens
 * text input.
 */
package com.fenvofen.sm.touchpad;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.text.TextInputActivity;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchpadActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	
	private static final String TAG = "Tonchpad";
	private SparkController mController;
	
	private SparkMobileActionBar actionBar;
			
	private LinearLayout mTouchpad;
	private GestureDetector mTouchpadGestureDetector;
	private ViewGroup mScroll;
	private GestureDetector mScrollGestureDetector;
	private ImageView mClickImage;
	private ImageButton mBtnMenu, mBtnBack, mBtnHome;
	private SharedPreferences.Editor editor;
	
	/**
	 * Static, so every instance shares it; setUpView sets it from the display width, and the help
	 * slide and speed slider use it.
	 */
	private static int WINDOW_WIDTH;
	private ImageView mSpeedMoveImage;
	/**
	 * Upper bound of the speed scale; the slider maps its full range onto 0..20, and pointer moves
	 * divide by it.
	 */
	private int mSpeedMax = 20;
	/**
	 * Used when no positive speed has been saved; 5 gives a move factor of 5/20*5 = 1.25.
	 */
	private float mPointerSpeed = 5;
	
	/**
	 * X of the first finger at ACTION_DOWN, compared with X at ACTION_UP to detect a two-finger
	 * swipe.
	 */
	private float mPointerDownX;
	private float mPointerX;
	private float mPointerY;
	/**
	 * Minimum horizontal travel in pixels, strictly exceeded, before a two-finger gesture counts
	 * as a swipe.
	 */
	private int doubleTouchDistance = 20;
	private long downTime = 0;
	/**
	 * Set on any move that has two pointers and cleared on the next ACTION_DOWN, so one two-finger
	 * moment turns the whole gesture into a swipe.
	 */
	private boolean isPointerCountTwo = false;
	
	private Context ctx;
	/**
	 * Last keyboard-status JSON from the callback; it stays null until a non-empty status arrives.
	 */
	private JSONObject mCurrentTextInputStatus;
	
	private LinearLayout mTouchPadLayoutContent;
	private LinearLayout mTouchPadLayoutHelp;
	private LinearLayout mTouchPadSpeedLayout;
	
	private ImageButton mTouchPadBtnSpeed;
	private ImageButton mTouchPadBtnHelp;
	private ImageButton mTouchPadBtnHelpBack;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.touchpadBtnSpeed:
				// INVISIBLE rather than GONE keeps the slider's space in the layout while it is
				// hidden.
				if (mTouchPadSpeedLayout.getVisibility() == View.VISIBLE) {
					mTouchPadSpeedLayout.setVisibility(View.INVISIBLE);
				} else {
					mTouchPadSpeedLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.touchpadBtnHelp:
				// Slides the content out to the left and the help page in from the right over one
				// window width.
				moveLinearLayout("left",WINDOW_WIDTH,mTouchPadLayoutContent,mTouchPadLayoutHelp);
				actionBar.setViewResource(getString(R.string.touchpad_help_title), -1);
				break;
			case R.id.btnBack:
				mController.postKey(KeyEvent.KEYCODE_BACK);
				break;
			case R.id.btnHome:
				mController.postKey(KeyEvent.KEYCODE_HOME);
				break;
			case R.id.btnMenu:
				mController.postKey(KeyEvent.KEYCODE_MENU);
				break;
			case R.id.touchpadBtnHelpBack:
				moveLinearLayout("right",WINDOW_WIDTH,mTouchPadLayoutContent,mTouchPadLayoutHelp);
				actionBar.setViewResource(getString(R.string.touchpad_title),R.drawable.touchpad_input);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touchpad_main);				
		
		ctx = this;
		
		// The controller must be fetched before setUpView, because the listeners set up there all
		// post through it.
		mController = SparkRemoteControlService.getController(ctx);
		
		//set callback
		mController.setCallbacks(getKeyboardStatusCallback);
		
		setUpView();
		
	}
	
	private void setUpView(){
		
		actionBar = (SparkMobileActionBar) findViewById(R.id.touchpadActionBar);
		actionBar.setViewResource(R.drawable.sign_title_home, getString(R.string.touchpad_title),
				R.drawable.touchpad_input);
		findViewById(R.id.actionBarMenuBtn).setVisibility(View.GONE);		
		
		mSpeedMoveImage = (ImageView) findViewById(R.id.speedMoveImage);
		mSpeedMoveImage.setOnTouchListener(mProgressBarOnTouchListener);
		mSpeedMoveImage.setX(0);
		
		// Only double taps are used from this detector; raw movement and single taps are handled
		// in mTouchpadOnTouchListener.
		mTouchpadGestureDetector = new GestureDetector(mTouchpadOnGestureListener);
		mTouchpadGestureDetector.setOnDoubleTapListener(onTouchpadDoubleTapListener);
		mTouchpad = (LinearLayout) findViewById(R.id.touchpad);
		mTouchpad.setOnTouchListener(mTouchpadOnTouchListener);
		// Long-clickable views consume ACTION_DOWN in View.onTouchEvent, so the view still gets
		// the moves and the up event when the listener returns false.
		mTouchpad.setLongClickable(true);
		
		mScroll = (ViewGroup) findViewById(R.id.scrollLayout);
		WINDOW_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
		// Centres the speed thumb by default; a saved moveX replaces this below.
		mSpeedMoveImage.setX(WINDOW_WIDTH/2);
		mScrollGestureDetector = new GestureDetector(mScrollOnGestureListener);
		mScroll.setOnTouchListener(mScrollOnTouchListener);
		mScroll.setLongClickable(true);
		
		
		mClickImage = (ImageView) findViewById(R.id.touchpadClickImage);
		mBtnBack = (ImageButton) findViewById(R.id.btnBack);
		mBtnMenu = (ImageButton) findViewById(R.id.btnMenu);
		mBtnHome = (ImageButton) findViewById(R.id.btnHome);
		mBtnBack.setOnClickListener(mOnClickListener);
		mBtnMenu.setOnClickListener(mOnClickListener);
		mBtnHome.setOnClickListener(mOnClickListener);
		
		mTouchPadLayoutContent = (LinearLayout) findViewById(R.id.touchpadContent);
		mTouchPadLayoutHelp = (LinearLayout) findViewById(R.id.touchpadHelp);
		mTouchPadSpeedLayout = (LinearLayout) findViewById(R.id.touchpadSpeedProgressBar);
		mTouchPadBtnHelp = (ImageButton) findViewById(R.id.touchpadBtnHelp);
		mTouchPadBtnHelp.setOnClickListener(mOnClickListener);
		mTouchPadBtnHelpBack = (ImageButton) findViewById(R.id.touchpadBtnHelpBack);
		mTouchPadBtnHelpBack.setOnClickListener(mOnClickListener);
		mTouchPadBtnSpeed = (ImageButton) findViewById(R.id.touchpadBtnSpeed);
		mTouchPadBtnSpeed.setOnClickListener(mOnClickListener);
		
		// The "SpeedPoint" and "moveX" values read here are written by
		// mProgressBarOnTouchListener; zero or missing values keep the defaults.
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		// One editor is kept for the activity; the slider puts values into it while dragging and
		// commits on release.
		editor = sp.edit();
		float speedPoint = sp.getFloat("SpeedPoint", 0.0f);
		float moveX = sp.getFloat("moveX", 0.0f);
		if (speedPoint>0) {
			mPointerSpeed = speedPoint;
		}
		if (moveX!=0) {
			mSpeedMoveImage.setX(moveX);
		}

				
	}
	
	public void launchTextInputActivity() {
		Log.d(TAG, "mCurrentTextInputStatus: " + mCurrentTextInputStatus);
		
		try {
			// Does nothing until a status with show true has arrived. A missing key throws a
			// JSONException, which is caught and printed, so no activity starts.
			if (mCurrentTextInputStatus != null && mCurrentTextInputStatus.getBoolean("show")) {
				Intent i = new Intent(ctx, TextInputActivity.class);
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
	
	
	private GestureDetector.OnDoubleTapListener onTouchpadDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap sends the same postTouch(0, 0) as a quick single tap.
			mController.postTouch(0, 0);
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	};
	
	private GestureDetector.OnGestureListener mTouchpadOnGestureListener = new GestureDetector.OnGestureListener() { 
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
	};

	public View.OnTouchListener mTouchpadOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Largest left and top positions that keep the finger marker inside the pad; the
			// marker moves only while strictly between 0 and these bounds.
			int MaxX = mTouchpad.getWidth() - mClickImage.getWidth();
			int MaxY = mTouchpad.getHeight() - mClickImage.getHeight();
			Calendar cal = Calendar.getInstance();
			
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				// The time of the down event is saved so ACTION_UP can tell a quick tap from a
				// drag.
				downTime = cal.getTimeInMillis();
				isPointerCountTwo = false;
				mPointerX = event.getX();
				mPointerY = event.getY();
				mPointerDownX = event.getX();
				// Centres the marker image under the finger.
				mClickImage.setX(mPointerX - mClickImage.getWidth()/2);
				mClickImage.setY(mPointerY - mClickImage.getHeight()/2);
				break;
			case MotionEvent.ACTION_UP:
				float mPointerUpX = event.getX();
				long upTime = cal.getTimeInMillis();
				// ACTION_UP fires when the last finger lifts, and getX reads pointer 0. A
				// two-finger gesture whose X falls by more than 20 px posts F2, and one whose X
				// rises by more than 20 px posts F3; an up X of 0 or less sends nothing.
				if (isPointerCountTwo) {
					// 多点触控
					if ((mPointerDownX - mPointerUpX) > doubleTouchDistance && mPointerUpX > 0) {
						mController.postKey(KeyEvent.KEYCODE_F2);
					} else if ( (mPointerUpX - mPointerDownX) > doubleTouchDistance && mPointerUpX > 0) {
						mController.postKey(KeyEvent.KEYCODE_F3);
					}
				} else {
					// 单点触控
					if ((upTime-downTime)<150) {
						// A single-finger press released within 150 ms is sent as postTouch(0, 0),
						// even if it moved a little.
						mController.postTouch(0, 0);
					}
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				int pointCount = event.getPointerCount();
				// With one finger, each move sends the change since the last event, scaled by
				// speed squared over mSpeedMax. At speed 10 a 10 px move becomes 10*(10/20)*10 =
				// 50.
				if (pointCount == 1) {
					// 单点触控
					float distanceX = (event.getX() - mPointerX)*(mPointerSpeed/mSpeedMax)*mPointerSpeed;
					float distanceY = (event.getY() - mPointerY)*(mPointerSpeed/mSpeedMax)*mPointerSpeed;
					
					mController.postTouch(distanceX, distanceY, 0, 0);
					// Storing the new position makes each move relative to the previous event
					// rather than to the down point.
					mPointerX = event.getX();
					mPointerY = event.getY();

					float mClickImageMoveX = mPointerX
							- mClickImage.getWidth() / 2;
					float mClickImageMoveY = mPointerY
							- mClickImage.getHeight() / 2;
					if (mClickImageMoveX > 0 && mClickImageMoveX < MaxX) {
						mClickImage.setX(mClickImageMoveX);

					}
					if (mClickImageMoveY > 0 && mClickImageMoveY < MaxY) {
						mClickImage.setY(mClickImageMoveY);
					}
				} else if (pointCount == 2) {
					// 多点触控
					isPointerCountTwo = true;
				}
                break;
			}
			
			// The detector sees every event, including those handled above, so double taps are
			// still recognised.
			return mTouchpadGestureDetector.onTouchEvent(event);
		}

	};
	
	private MultiMediaStatusCallback.GetKeyboardStatusCallback getKeyboardStatusCallback = new MultiMediaStatusCallback.GetKeyboardStatusCallback() {

		@Override
		public void getStatusCallback(String data) {
			Log.d(TAG, data);
			Log.i(TAG, "data = "+data);
			
			try {
				// An empty or null payload is ignored, and the previous status and button state
				// stay as they were.
				if (data != null && !data.equals("")) {
					JSONObject jsonObj = new JSONObject(data);
					boolean isKeyboardShow = (Boolean) jsonObj.get("show");
					View v1 = findViewById(R.id.actionBarMenuBtn);
					if (isKeyboardShow) {
						// The pop animation runs only when the button goes from GONE to visible,
						// so repeated show reports do not replay it. It grows to twice its size in
						// 200 ms, then shrinks back in 200 ms.
						if (v1.getVisibility() == View.GONE) {
							v1.setVisibility(View.VISIBLE);
							PropertyValuesHolder allOfElements = PropertyValuesHolder.ofFloat("scaleX", 1f);
							PropertyValuesHolder allOfElementsy = PropertyValuesHolder.ofFloat("scaleY", 1f);
							ValueAnimator normalVpa = ObjectAnimator.ofPropertyValuesHolder(v1,allOfElements,allOfElementsy);
							normalVpa.setDuration(200);
							PropertyValuesHolder allOfElements2 = PropertyValuesHolder.ofFloat("scaleX", 2f);
							PropertyValuesHolder allOfElementsy2 = PropertyValuesHolder.ofFloat("scaleY", 2f);
							ValueAnimator bigVpa = ObjectAnimator.ofPropertyValuesHolder(v1, allOfElements2,allOfElementsy2);
							bigVpa.setDuration(200);
							AnimatorSet animatorSet = new AnimatorSet();
							animatorSet.play(bigVpa).before(normalVpa);
							animatorSet.start();
						}
					} else {
						v1.setVisibility(View.GONE);
					}
					
					// Saved only after parsing succeeds, so launchTextInputActivity reads the same
					// status that set the button.
					mCurrentTextInputStatus = jsonObj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
	};
	
	private GestureDetector.OnGestureListener  mScrollOnGestureListener = new GestureDetector.OnGestureListener() { 
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			// GestureDetector gives distanceY as the previous Y minus the current Y, so dragging
			// up gives a positive value. A 30 px step becomes a scroll of 3.
			float scrollY = distanceY / 10;
			mController.postScroll(scrollY);
			
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
	};
	
	private View.OnTouchListener mScrollOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			mScrollGestureDetector.onTouchEvent(event);
			
			// Returning true keeps this strip receiving the rest of the gesture whatever the
			// detector returns.
			return true;
		}
	};
	
	private View.OnTouchListener mProgressBarOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			int ParentWidth = mTouchPadSpeedLayout.getWidth();
			// The slider is taken to be centred in the window. For a 1080 px window and an 800 px
			// parent this gives 140 px of margin, and rightDistance is the parent width minus the
			// thumb width.
			int leftDistance = (WINDOW_WIDTH-ParentWidth)/2;
			int rightDistance = ParentWidth - v.getWidth();
			// Thumb left edge that would centre it under the finger. For a raw X of 560, a margin
			// of 140 and a 40 px thumb, x is 560 - 140 - 20 = 400.
			float x = event.getRawX()-leftDistance-v.getWidth()/2;
						
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				
				// The thumb moves only while x lies within 0..rightDistance. The speed below is
				// recomputed on every move, whether or not the thumb moved.
				if (x<=rightDistance && x>=0) {
					v.setX(x);
					editor.putFloat("moveX", x);
				}
				
				double pecent = (double)x/WINDOW_WIDTH;
				// Speed is x as a share of the window width, scaled to mSpeedMax. For x = 400 in a
				// 1080 px window that is 20*400/1080, about 7.4.
				mPointerSpeed = (float) (mSpeedMax * pecent);

				break;
			case MotionEvent.ACTION_UP:
				// Both values are written to disk only on release, together with the moveX values
				// put while dragging.
				editor.putFloat("SpeedPoint", mPointerSpeed);
				editor.commit();
				break;
			}
			
			return true;
		}
	};
	
	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		launchTextInputActivity();
	}
	
	/**
	 * Slides v1 and v2 by the given distance over 500 ms. "left" and "down" hide v1 and bring in
	 * v2, while "right" and any other string show v1 and move v2 away.
	 */
	public void moveLinearLayout(String ori, int windowHeightOrWidth, View v1, View v2) {
		Animation anim_1,anim_2;
		if (ori.equalsIgnoreCase("down")) {
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.VISIBLE);
			
			anim_1 = new TranslateAnimation(0, 0, 0, windowHeightOrWidth);
			anim_2 = new TranslateAnimation(0, 0, -windowHeightOrWidth, 0);
		} else if (ori.equalsIgnoreCase("left")) {
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.VISIBLE);
			
			anim_1 = new TranslateAnimation(0, -windowHeightOrWidth, 0, 0);
			anim_2 = new TranslateAnimation(windowHeightOrWidth, 0, 0, 0);
		} else if (ori.equalsIgnoreCase("right")) {
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
			
			anim_1 = new TranslateAnimation(-windowHeightOrWidth, 0, 0, 0);
			anim_2 = new TranslateAnimation(0, windowHeightOrWidth, 0, 0);
		} else {
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
			
			anim_1 = new TranslateAnimation(0, 0, windowHeightOrWidth, 0);
			anim_2 = new TranslateAnimation(0, 0, 0, -windowHeightOrWidth);
		}
		anim_2.setDuration(500);
		anim_1.setDuration(500);
		v1.setAnimation(anim_1);
		v2.setAnimation(anim_2);
		anim_1.startNow();
		anim_2.startNow();
	}
	
	@Override
	protected void onDestroy() {
		if (mController != null) {
			mController.removeCallbacks(getKeyboardStatusCallback);
			// Pairs with the start request in onResume, and runs after the callback is removed.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard", "stop query status", null));
		}		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		if (mController != null) {
			// Asks the controller to start reporting keyboard status each time the screen resumes.
			// Those reports reach getKeyboardStatusCallback.
			mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard", "start query status", null));
		}		
		super.onResume();
	}
	
	@Override
	public void onStart() {
        super.onStart();
        // Reports the screen to the analytics tracker; onStop ends the report.
        EasyTracker.getInstance(this).activityStart(this);
    }
 
    @Override
    public void onStop() {
    	   super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
