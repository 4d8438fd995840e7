/*
 * Turns the phone into a remote keyboard and touchpad for the device reached through
 * SparkController. Each edit to the text box posts the whole current text as JSON with "enter"
 * false, and the editor action on a single-line field posts an enter flag and closes the screen.
 * Finger moves on the content layout become relative pointer moves scaled by a stored speed, while
 * quick taps and double taps post a zero touch. onResume and onPause bracket the session with
 * "start query status" and "stop query status" keyboard controls, and onResume also raises the
 * soft keyboard after one second.
 */
package com.fenvofen.sm.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TextInputActivity extends Activity implements
        SparkMobileActionBar.OnActionBarClickListener {

    private static final String TAG = "TextInput";

    private SparkController mController;
    
    private EditText mTextInputEditText;
    
    private LinearLayout mTextInputContentLayout;
    
    private GestureDetector mTextInputGestureDetector;
    
    /**
     * Replaced in setUpView by the "SpeedPoint" value from the "SP" preferences when that value is
     * positive.
     */
    private float mPointerSpeed = 7;
    
    /**
     * Last pointer position seen, so each ACTION_MOVE sends only the motion since the previous
     * event.
     */
    private float mPointerX, mPointerY;
    
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to detect a quick tap.
     */
    private long downTime = 0;
    
    private int mSpeedMax = 20;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textinput_main);

        // Obtained before setUpView because setText there fires mTextWatcher, which posts through
        // mController.
        mController = SparkRemoteControlService.getController(this);

        setUpView();
        
    }
    
    private void setUpView() {
  
        SparkMobileActionBar actionBar = (SparkMobileActionBar)findViewById(R.id.textInputActionBar);
        actionBar.setViewResource(getString(R.string.textinput_title), 0);
        
        mTextInputEditText = (EditText) findViewById(R.id.textInputEditText);
        // The watcher is attached before the intent's text is set below, so that initial text is
        // posted once on start.
        mTextInputEditText.addTextChangedListener(mTextWatcher);
        mTextInputEditText.setOnEditorActionListener(mOnEditorActionListener);
        
        mTextInputContentLayout = (LinearLayout)findViewById(R.id.textInputContent);
        mTextInputContentLayout.setOnTouchListener(mTextInputOnTouchListener);
        // Being long-clickable makes the layout's own onTouchEvent consume ACTION_DOWN when the
        // listener returns false, so the listener keeps receiving the MOVE and UP events of the
        // same gesture.
        mTextInputContentLayout.setLongClickable(true);
        
        mTextInputGestureDetector = new GestureDetector(mTextInputOnGestureListener);
        mTextInputGestureDetector.setOnDoubleTapListener(onTextInputDoubleTapListener);
        
        // Callers configure the field through the extras "text", "hintText", "inputType" (default
        // TYPE_CLASS_TEXT) and "imeOptions" (default 0).
        Intent intent = getIntent();
        mTextInputEditText.setText(intent.getStringExtra("text"));
        mTextInputEditText.setHint(intent.getStringExtra("hintText"));
        mTextInputEditText.setInputType(intent.getIntExtra("inputType", InputType.TYPE_CLASS_TEXT));
        mTextInputEditText.setImeOptions(intent.getIntExtra("imeOptions", 0));
        
        SharedPreferences sp = this.getSharedPreferences("SP", MODE_PRIVATE);
        float speedPoint = sp.getFloat("SpeedPoint", 0);
        if (speedPoint > 0) {
            mPointerSpeed = speedPoint;
        }
        
    }

    @Override
    public void onActionBarBackViewClick() {
        finish();
    }

    @Override
    public void onActionBarMenuViewClick() {
    }
    
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // single-line input: the editor action submits the text
            int type = mTextInputEditText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            // Only a single-line field sends enter and closes; in a multi-line field the action is
            // still consumed by returning true, but nothing is posted.
            if (type == 0) {
                mController.postText("{'enter':true}");
                TextInputActivity.this.finish();
            }
            return true;
        }
        
    };
    
    private View.OnTouchListener mTextInputOnTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Calendar c = Calendar.getInstance();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPointerX = event.getX();
                    mPointerY = event.getY();
                    downTime = c.getTimeInMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    long upTime = c.getTimeInMillis();
                    // A press shorter than 150 ms counts as a tap and posts the same postTouch(0,
                    // 0) that onDoubleTap uses.
                    if (upTime - downTime < 150) {
                        mController.postTouch(0, 0);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    
                    // The delta is multiplied by speed squared over mSpeedMax: at the default
                    // speed 7 that is 49/20 = 2.45, so a 10 px finger move posts 24.5; at speed 20
                    // the factor is 20.
                    float distanceX = (event.getX()-mPointerX)*(mPointerSpeed/mSpeedMax)*(mPointerSpeed);
                    float distanceY = (event.getY()-mPointerY)*(mPointerSpeed/mSpeedMax)*(mPointerSpeed);
                    mController.postTouch(distanceX, distanceY, 0, 0);
                    
                    mPointerX = event.getX();
                    mPointerY = event.getY();
                    break;
                default:
                    break;
            }
            // Each event is also fed to the gesture detector so it can recognise double taps; its
            // result becomes this listener's return value.
            return mTextInputGestureDetector.onTouchEvent(event);

        }
    };
    
    private GestureDetector.OnDoubleTapListener onTextInputDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mController.postTouch(0, 0);
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
        
    };

    /**
     * Every callback returns false and does nothing, so the detector acts only through
     * onTextInputDoubleTapListener.
     */
    private GestureDetector.OnGestureListener mTextInputOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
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
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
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
        
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The full content is sent on each change rather than the changed range; typing "ab"
            // posts content "a" and then "ab".
            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("enter", false);
                jsonObj.put("content", mTextInputEditText.getText().toString());

                mController.postText(jsonObj.toString());
                Log.i(TAG, "text posted, length = " + mTextInputEditText.getText().length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
     
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {
            
        }
        
    };
    
    
    @Override
    protected void onResume() {
        // Tells the controller the keyboard screen is active; onPause sends the matching "stop
        // query status".
        mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard","start query status",null));
        
        // After a one-second delay, a timer thread asks the input method manager to show the soft
        // keyboard for the edit text.
        Timer timer = new Timer("TextInputTimer");
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)mTextInputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(mTextInputEditText, 0);  
            }
        }, 1000);
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard","stop query status",null));
        super.onPause();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics tracker sees the span during which
        // this screen is started.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
