/*
 * Takes a search term and sends it to the set-top box through the shared controller, either as an
 * app search or as an EPG keyword search for TV programs. Replies come back through two callbacks
 * that are registered in onResume and removed in onDestroy. A reply long enough to hold results
 * opens SearchListActivity with the raw data and a type flag, 0 for apps and 1 for programs. That
 * screen uses the flag to choose how to parse the data. A text watcher keeps both send buttons
 * enabled only while the field holds text.
 */
package com.fenvofen.sm.extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	private static final String TAG = "SearchActivity";
	private Button mSendBtnApp, mSendBtnTv;
	private EditText mEditText;
	private Context mContext;
	private int checkedInt = 0;
	private SparkController mController;
	ArrayList<ResolveInfo> appList = new ArrayList<ResolveInfo>();
	List<ResolveInfo> AllAppList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.extra_search_main);
		setUpView();
		// The controller is set after setUpView, but the listeners wired there use it only on a
		// click, which comes after onCreate returns.
		mController = SparkRemoteControlService.getController(this);

	}

	private void setUpView() {
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.textInputActionBar);
		actionBar.setViewResource(getString(R.string.extra_stb_search), 0);

		mEditText = (EditText) findViewById(R.id.textInputEditText);
		mSendBtnApp = (Button) findViewById(R.id.sendBtnApp);
		mSendBtnTv = (Button) findViewById(R.id.sendBtnTv);

		mSendBtnApp.setOnClickListener(mBtnOnClickListener);
		mSendBtnTv.setOnClickListener(mBtnOnClickListener);
		mEditText.addTextChangedListener(mTextWatcher);

	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		// The menu button opens the remote control screen.
		Intent intent = new Intent();
		intent.setClass(mContext, RemoteActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both callbacks go to the same controller and are removed only in onDestroy, so they stay
		// registered while the screen is paused.
		mController.setCallbacks(getEpgListByKeywordCallback);
		mController.setCallbacks(searchRecordCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mController.removeCallbacks(getEpgListByKeywordCallback);
		mController.removeCallbacks(searchRecordCallback);
	}

	View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String string = mEditText.getText().toString();
			Log.i(TAG, "string.length()" + string.length());
			// Empty text sends nothing, which matches the buttons being disabled for an empty
			// field.
			if(string.length() > 0){
				
			// The app button sends a record search, and any other button sends the EPG query.
			if (v.getId() == R.id.sendBtnApp) {
				mController.searchRecord(string);
			} else {
				JSONObject param = new JSONObject();

				try {
					// Asks for up to 30 entries starting at index 0, and the group and flag values
					// are sent as given.
					param.put("startIdx", 0);
					param.put("count", 30);
					param.put("group", 6);
					param.put("keyWord", string);// 搜索关键字
					param.put("epgNowOrNextFlag", 1);
				} catch (JSONException e) {
					// If building the object fails, the partly filled object is still sent below.
					e.printStackTrace();
				}
				
				mController.getEpgListByKeyWord(param.toString());
			}
			}
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {


		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}


		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}  

		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field rather than s, and both hold the same text.
			if (mEditText.getText().toString().length() != 0) {
				mSendBtnApp.setEnabled(true);
				mSendBtnTv.setEnabled(true);
			}
			else {
				mSendBtnApp.setEnabled(false);
				mSendBtnTv.setEnabled(false);
			}
		}
	};

	private OtherCallback.GetEpgListByKeyWordCallback getEpgListByKeywordCallback = new OtherCallback.GetEpgListByKeyWordCallback() {
		
		@Override
		public void handleException(int retCode) {
			Log.i(TAG, "retCode = " + retCode);
		}

		@Override
		public void getEpgListByKeyWord(String data) {
			Log.i(TAG, "data = " + data);
			// Replies longer than 10 characters are treated as results and passed on with type 1.
			// Shorter replies show a no-programs toast.
			if( data.length() > 10 ){
				Intent intent = new Intent();
				intent.putExtra("data", data);
				intent.putExtra("type", 1);
				intent.setClass(mContext, SearchListActivity.class);
				startActivity(intent);
				// The field is cleared after the list opens, which also disables both buttons
				// through the watcher.
				mEditText.setText("");
			} else {
				Toast.makeText(getApplicationContext(), R.string.tv_no_programs_founded, Toast.LENGTH_SHORT).show();
			}
		}
	}; 
	
	private OtherCallback.SearchRecordCallback searchRecordCallback = new OtherCallback.SearchRecordCallback() {
		
		@Override
		public void searchRecordResult(String data) {
	
			// App results need more than 5 characters. Type 0 makes SearchListActivity parse the
			// data as a bare JSON array.
			if( data.length() > 5 ){ 
				Intent intent = new Intent();
				intent.putExtra("data", data);
				intent.putExtra("type", 0);
				intent.setClass(mContext, SearchListActivity.class);
				startActivity(intent);
				mEditText.setText("");
			} else {
				Toast.makeText(getApplicationContext(), R.string.toast_unfind_app, Toast.LENGTH_SHORT).show();
			} 
		}
		
		@Override
		public void handleException(int retCode) {
			Log.i(TAG, "retCode = " + retCode);
		}
	};
	
	/**
	 * Refills appList in place with the entries of allAppList whose label contains key, ignoring
	 * case. For example, key "Tv" matches a label "MyTV", and an empty key matches every entry.
	 */
	private void getSearchApps(PackageManager pm, List<ResolveInfo> allAppList, List<ResolveInfo> appList, String key){
		
		appList.clear();
		for (ResolveInfo info : allAppList) {
			String name = info.loadLabel(pm).toString();
			if( name.toLowerCase().contains(key.toLowerCase()) ) {
				appList.add(info);
			}
		}
		Log.i("info","appList.size = " + appList.size());
		
	}
	
	/**
	 * Lists launcher activities and sorts them by display label when there are at least two. A
	 * list of zero or one entries is returned unsorted.
	 */
	private List<ResolveInfo> getAllApps(final PackageManager pm){
		
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> data = pm.queryIntentActivities(mainIntent, 0);
		if (data != null) {
            int count = data.size();
            if (count > 1) {
                Collections.sort(data,
                        new ResolveInfo.DisplayNameComparator(pm));
            }
        }
		return data;
		
	}

}
