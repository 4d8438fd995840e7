/*
 * Asks the user to pick one of two labelled options in a dialog and remembers the pick per key in
 * the SharedPreferences file "backup". The constructor loads the saved radio button id under type
 * + "mCheckedId", and init checks that button and wires the dialog. showSelectWindow then sets the
 * title, labels and key before showing. OK saves the checked id under the current key and reports
 * it. Cancel, or any dismissal without a button, reports onCancelBtnClick.
 */
package com.fenvofen.sm.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenvofen.sm.R;

public class SparkMobileSelectWindow {
	protected static final String TAG = "window";
	private Context mContext;
	private SelectDialogBtnListener btnListener;
	private CustomAlertDialog selectDialog;
	private RadioGroup selectWindowBtnGroup;
	private RadioButton radioButtonTrue, radioButtonFalse;
	/**
	 * The constructor overwrites this with the saved id, whose default is radioButtonFalse.
	 */
	private int mCheckedId = R.id.radioButtonTrue;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	public interface SelectDialogBtnListener {
		public void onOkBtnClick(int check);
		public void onCancelBtnClick();
	}
	/**
	 * Tells the dismiss listener whether a button already reported the result; it is reset on each
	 * show.
	 */
	private boolean isClilckBtn = false;
	private String mType;
	
	public SparkMobileSelectWindow(Context context, SelectDialogBtnListener listener, String type) {
        this.mContext = context;  
		mType = type;
		btnListener = listener;
		preferences = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
		// A view id is stored, not an index; if the stored id matches neither button, init checks
		// none.
		mCheckedId = preferences.getInt(type + "mCheckedId", R.id.radioButtonFalse);
		editor = preferences.edit();
        init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View layout = inflater.inflate(R.layout.select_window_layout,null);
		selectWindowBtnGroup = (RadioGroup) layout.findViewById(R.id.selectWindowBtnGroup);
		radioButtonTrue = (RadioButton) selectWindowBtnGroup.findViewById(R.id.radioButtonTrue);
		radioButtonFalse = (RadioButton) selectWindowBtnGroup.findViewById(R.id.radioButtonFalse);
		if(mCheckedId == R.id.radioButtonTrue) {
			radioButtonTrue.setChecked(true);
		} else if(mCheckedId == R.id.radioButtonFalse){
			radioButtonFalse.setChecked(true);
		}
		isClilckBtn = false;
		CustomAlertDialog.Builder selectBuilder = new CustomAlertDialog(mContext).getInstance();
		selectBuilder.setTitle(mContext.getString(R.string.select_title_operate));
		selectBuilder.setContentView(layout);
		selectBuilder.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				editor.putInt(mType + "mCheckedId", mCheckedId);
				editor.apply();
				// The listener receives R.id.radioButtonTrue or R.id.radioButtonFalse, or -1 if no
				// button was checked.
				btnListener.onOkBtnClick(mCheckedId);
				isClilckBtn = true;
			}
		});
		selectBuilder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				btnListener.onCancelBtnClick();
				isClilckBtn = true;
			}
		});
		selectDialog = selectBuilder.create();
		
		// Dismissing without pressing a button counts as cancel
		selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!isClilckBtn) {
					btnListener.onCancelBtnClick();
				}
				
				// Set here as well, so a later dismiss of the same showing does not report cancel
				// a second time.
				isClilckBtn = true;
			}
		});
		
		selectWindowBtnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Keeps mCheckedId equal to the group's checked id, so OK saves what is on screen.
				mCheckedId = checkedId;
			}
		});
		
		selectDialog.setBuilder(selectBuilder);
	}
	
	public void showSelectWindow(String title, String check1, String check2, String tag) {
		// RadioGroup returns -1 when no button is checked.
		mCheckedId = selectWindowBtnGroup.getCheckedRadioButtonId();
		selectDialog.setTitle(title);
		radioButtonTrue.setText(check1);
		radioButtonFalse.setText(check2);
		// Later OK clicks save under this tag rather than the constructor's type; for example, tag
		// "x" stores key "xmCheckedId".
		mType = tag;
		isClilckBtn = false;
		selectDialog.show();
	}
}
