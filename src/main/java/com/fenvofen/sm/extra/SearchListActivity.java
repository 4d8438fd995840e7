/*
 * Lists search results passed in by the caller and acts on a tap. The intent's "type" extra
 * decides the layout of the data: 0 means app results with name and packageName, and any other
 * value means channel results with channelName, logo and channelNo. setUpView parses the data into
 * jsonAry, and the adapter turns each array element into a row. Each row's ViewHolder is kept as
 * the row view's tag and carries what the shared click listener needs to launch the package or
 * switch the channel.
 */
package com.fenvofen.sm.extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.view.SparkMobileActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener { 
	private static final String TAG = "SearchListActivity";
	private Context mContext;
	private LoadImage loadImage;
	private ListView mListView;
	private LayoutInflater mInflater;
	private SparkController mController;
	private View.OnClickListener onClick;
	
	/**
	 * Never null after setUpView, because a parse failure leaves it as an empty array, which gives
	 * an empty list.
	 */
	private JSONArray jsonAry;
	private int listType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mInflater = LayoutInflater.from(this);
		setContentView(R.layout.extra_searchlist_main);
		setUpView();
		// The controller is fetched after setUpView, but only the click listener uses it, so it is
		// set before any tap.
		mController = SparkRemoteControlService.getController(this);
	}

	private void setUpView() {
		loadImage = new LoadImage(mContext);
		loadImage.setNeedAnim(false);
		loadImage.setSleepTime(0);
		
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.textInputActionBar);
		actionBar.setViewResource(R.drawable.sign_title_back, getString(R.string.extra_stb_search), R.drawable.theme_menu_control);

		mListView = (ListView)findViewById(R.id.mListView);
		
		Bundle bundle = getIntent().getExtras();
		listType = bundle.getInt("type");
		String data = bundle.getString("data");
		try {
			// Channel replies are an object with the array under "data". App replies are a bare
			// array. If parsing fails, jsonAry is left empty.
			if(listType != 0) {
				jsonAry = (JSONArray) new JSONObject(data).get("data");
			} else {
				jsonAry = new JSONArray(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonAry = new JSONArray();
		}
		
		onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The holder comes from the row view's tag, which getView sets.
				ViewHolder vh = (ViewHolder) v.getTag();
				if( listType == 0 ) { //app
					Log.i(TAG, "vh.packageName = " + vh.packageName);
					mController.lunchProgram(vh.packageName);
				} else { //tv
					mController.setChannel(vh.channelNo, 0);
				}
			}
		};
		
		mListView.setAdapter(new SettingListAdapter(mContext));
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		Intent intent = new Intent();
		intent.setClass(mContext, RemoteActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds per-row state that is reused with recycled views, and getView rewrites its fields each
	 * time it binds a row.
	 */
	public final class ViewHolder {
		public ImageView imageView;
		public TextView  textView;
		public String name;
		public String url;
		public int channelNo;
		public String packageName;
	}

	public class SettingListAdapter extends BaseAdapter {
	
		public SettingListAdapter(Context c) { 
		}

		@Override
		public int getCount() {
			return jsonAry.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A new row view gets a holder stored as its tag, and a recycled view reuses the one
			// it already has.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_list, parent, false);
				vh.imageView = (ImageView)convertView.findViewById(R.id.imageView);
				vh.textView = (TextView)convertView.findViewById(R.id.textView);
				
				convertView.setTag(vh);
			
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			JSONObject jsonObj = (JSONObject) jsonAry.opt(position);
			try {
					// App rows get an empty url. Channel rows first get the default icon before
					// the logo load starts.
					if( listType == 0 ) {
						vh.name = jsonObj.getString("name");
						vh.url = "";
						vh.packageName = jsonObj.getString("packageName");
					} else {
						vh.name = jsonObj.getString("channelName");
						vh.url = jsonObj.optString("logo");
						vh.channelNo = jsonObj.getInt("channelNo");
						vh.imageView.setImageResource(R.drawable.app_launch_icon);
					}
				
				} catch (JSONException e) {
					// A missing key is only printed, and fields not yet reached keep the values
					// from the row this holder last showed.
					e.printStackTrace();
				}
				vh.textView.setText(vh.name);
				vh.imageView.setTag(vh.url);
				loadImage.loadImage(vh.url, vh.imageView);
				
				// Every row shares one listener, which tells rows apart only through the holder
				// tag.
				convertView.setOnClickListener(onClick);
			
		return convertView;
	}
	}

}
