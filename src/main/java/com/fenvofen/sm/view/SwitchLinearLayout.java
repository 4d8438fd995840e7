/*
 * Draws a settings row with a label, an optional middle text, an ON/OFF switch and a go arrow. The
 * mode decides which parts are visible and how taps behave. init inflates the layout into this
 * RelativeLayout, and setMode hides the parts a mode does not use. A touch released on the switch
 * background toggles the state through changeSwitch, which moves the knob, swaps the background
 * and notifies the listener. Tapping the row starts the stored intent in the arrow modes.
 * onWindowFocusChanged reapplies text and switch state, because knob placement needs the
 * background's laid-out position.
 */
package com.fenvofen.sm.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;

public class SwitchLinearLayout extends RelativeLayout{
	
	private static String TAG = "SwitchLinearLayout";
	View mRoot;
	private Context mContext;
	public TextView textView;
	public TextView textViewMid;
	public String text = "", textMid = "";
	public LinearLayout switchBg;
	public TextView switchText;
	public ImageView switchBtn;
	public boolean isSwitch = false,go;
	public Intent intent;
	public ImageView goImg;
	/**
	 * The mode values passed to setMode.
	 */
	public static int MODE_GO = 0,MODE_SWITCH_1 = 1,MODE_SWITCH_2 = 2,MODE_SWITCH_3 = 3;
	
	public LinearLayout layout;
	
	/**
	 * -1 means setMode was never called, so focus changes reapply nothing and row taps start no
	 * activity.
	 */
	private int mode = -1;
	
	
	public SwitchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MySwitchLayout);
		// The indices follow the attribute order in the MySwitchLayout styleable; text is null
		// when its attribute is absent.
		isSwitch = typedArray.getBoolean(0, false);
		text = typedArray.getString(1);
		typedArray.recycle();
		init();
	}
	public SwitchLinearLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	/**
	 * MODE_GO keeps the label and arrow, MODE_SWITCH_1 the label and switch, MODE_SWITCH_2 the
	 * label, middle text and switch, and MODE_SWITCH_3 the label, middle text and arrow. Any other
	 * value hides nothing.
	 */
	public void setMode(int mode_) {
		mode = mode_;
		if(mode == MODE_GO) {
			switchBg.setVisibility(View.GONE);
			switchBtn.setVisibility(View.GONE);
			textViewMid.setVisibility(View.GONE);
		}else if(mode == MODE_SWITCH_1) {
			goImg.setVisibility(View.GONE);
			textViewMid.setVisibility(View.GONE);
		}else if(mode == MODE_SWITCH_2) {
			goImg.setVisibility(View.GONE);
		}else if(mode == MODE_SWITCH_3) {
			switchBg.setVisibility(View.GONE);
			switchBtn.setVisibility(View.GONE);
		}
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		mRoot = inflater.inflate(R.layout.switch_list,this);
		mRoot.setOnClickListener(new MyOnclick());
		textView = (TextView) mRoot.findViewById(R.id.switchListText);
		textViewMid = (TextView) mRoot.findViewById(R.id.switchListTextMid);
		switchBg = (LinearLayout) mRoot.findViewById(R.id.switchListSwitchBg);
		switchText = (TextView) mRoot.findViewById(R.id.switchListSwitchText);
		switchBtn = (ImageView) mRoot.findViewById(R.id.switchSwitchBtn);
		// Argument 1 selects the toggle branch of MySwitchOnTouch.
		switchBg.setOnTouchListener(new MySwitchOnTouch(1));
		goImg = (ImageView) mRoot.findViewById(R.id.switchGoImg);
	}
	
	public void setText(String text_) {
		text = text_;
		textView.setText(text);
	}
	
	public void setTextMid(String text_) {
		textMid = text_;
		textViewMid.setText(textMid);
	}
	
	public boolean getSwitch() {
		return isSwitch;
	}
	
	public void setSwitch(boolean isSwitch_) {
		
		this.isSwitch = isSwitch_;
		changeSwitch(isSwitch);
	}
	
	public void setNextActivity(Intent intent_) {
		intent = intent_;
	}	
	/**
	 * Before layout, switchBg has x and width 0, so changeSwitch is run again here, once positions
	 * are known. In the switch modes, each focus change also notifies the listener with the
	 * current state.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mode != -1) {
			if(mode == MODE_GO) {
				setText(text);
			}else if(mode == MODE_SWITCH_1) {
				setText(text);
				changeSwitch(isSwitch);
			}else if(mode == MODE_SWITCH_2){
				setText(text);
				setTextMid(textMid);
				changeSwitch(isSwitch);
			}else if(mode == MODE_SWITCH_3){
				setText(text);
				setTextMid(textMid);
			}
			
		}
			
	}
	
	/**
	 * Knob positions come from the background's laid-out bounds. With x 100, width 120 and knob
	 * width 50, ON puts the knob at 100 and OFF at 100 + 120 - 50 = 170. The listener is called on
	 * every call, even when the state is unchanged.
	 */
	public void changeSwitch(boolean isOn) {
		int x =(int) switchBg.getX(),w = switchBg.getWidth();
		if(isOn) {
			switchBtn.setX(x);
			switchBg.setBackgroundResource(R.drawable.photo_airshow_control_button_on);
			switchText.setText("ON");
			switchText.setGravity(Gravity.RIGHT);
			isSwitch = true;
		}else { 
			switchBtn.setX(x+w-switchBtn.getWidth());
			switchBg.setBackgroundResource(R.drawable.photo_airshow_control_button_off);
			switchText.setText("OFF");
			switchText.setGravity(Gravity.LEFT);
			isSwitch = false;
		}
		if(switchChangeLinister != null) {
			switchChangeLinister.onSwithChange(isSwitch, SwitchLinearLayout.this);
		}
	}
	
	class MySwitchOnTouch implements OnTouchListener {
		private int nowTouch = 0;
		MySwitchOnTouch(int touch) {
			nowTouch = touch;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(nowTouch) {
			case 0:
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP: {
					if(mode == MODE_GO) {
						mContext.startActivity(intent);
					}
				}
				default:
					return false;
				}
			case 1:
				// Toggle the switch when the touch is released
				switch (event.getAction()) {
				// After toggling, ACTION_UP falls through to the default branch and returns true.
				case MotionEvent.ACTION_UP: {
					if(isSwitch) {
						changeSwitch(false);
					}else {
						changeSwitch(true);
					}
				}
				default:
					// Returning true for every action, ACTION_DOWN included, keeps the touch
					// events coming, so ACTION_UP is delivered.
					return true;
				}
			default:
				return false;
			}
		}
		
	}
	
	class MyOnclick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Only MODE_GO and MODE_SWITCH_3 show the arrow, and only they start the intent given
			// to setNextActivity.
			if(mode == MODE_GO) {
				mContext.startActivity(intent);
			}else if(mode == MODE_SWITCH_3) {
				mContext.startActivity(intent);
			}
		}
		
	}
	
	/**
	 * Set through setOnSwitchChangeLisinter; while it is null, switch changes are not reported.
	 */
	private OnSwitchChangeLinister switchChangeLinister;
	
	public interface OnSwitchChangeLinister {
		public void onSwithChange(boolean isOn,View view);
	}
	public void setOnSwitchChangeLisinter(OnSwitchChangeLinister linister) {
		switchChangeLinister = linister;
	}
}
