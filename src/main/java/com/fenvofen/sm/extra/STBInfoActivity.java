/*
 * Shows the set-top box's reported properties as a two-line list. setUpView registers the reply
 * callback with the shared controller and then asks for the info. The reply string is parsed as a
 * JSON object, and each key/value pair becomes one row. Parsing fills two structures, myKeyList
 * and myList, that are indexed by the same row position. A new InfoListAdapter is attached only
 * after both are built, so the adapter never reads them before they exist.
 */
package com.fenvofen.sm.extra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class STBInfoActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	private static final String TAG = "STBInfoActivity";
	/**
	 * Maps each row position to its JSON key and pairs with myList at the same index.
	 */
	private HashMap<Integer, String> myKeyList;
	/**
	 * Holds one single-entry map per row, key to value, in the order the JSON keys were iterated.
	 */
	private ArrayList<Map<String, String>> myList;
	private ListView infoList;
	private SparkController mController;
	public LayoutInflater mInflater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.extra_stb_info_main);
		setUpView();
	}

	private void setUpView() {
		SparkMobileActionBar actionBar = (SparkMobileActionBar)findViewById(R.id.stbInformationActionBar);
		actionBar.setViewResource(getString(R.string.extra_stb_info_title), 0);
		mInflater = getLayoutInflater();
		infoList = (ListView)findViewById(R.id.stbInformationList);
		mController = SparkRemoteControlService.getController(this);
		// The callback is set before the request so that the reply is delivered to it.
		mController.setCallbacks(mySebInfoCallcabk);
		mController.getStbInfo();
	}
	
	

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		
	}
	
	public class InfoListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return myList.size();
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
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.extra_stb_info_item, parent, false);
			}
			TextView topText = (TextView) convertView.findViewById(R.id.infoTextTop);
			TextView bottomText = (TextView) convertView.findViewById(R.id.infoTextBottom);
			topText.setText(myKeyList.get(position));
			// The row's key is looked up again to pull its value out of that row's one-entry map.
			// For {"model":"A","ver":"2"} iterated in that order, row 1 shows "ver" over "2".
			bottomText.setText(myList.get(position).get(myKeyList.get(position)));
			
			return convertView;
		}
		
	}

	OtherCallback.GetStbInfoCallback mySebInfoCallcabk = new OtherCallback.GetStbInfoCallback() {
		
		@Override
		public void exception(int retCode) {
			
			
		}
		
		@Override
		public void call(String data) {
			// An empty reply is ignored, and the list is left without an adapter.
			if(0 != data.length()){
				try {
					Log.i(TAG, "data = " + data);
					JSONObject jsonObject = new JSONObject(data);
					myKeyList = new HashMap<Integer, String>();
					myList = new ArrayList<Map<String,String>>();
					int idx = 0;
					// Row order follows JSONObject.keys(), which does not promise the order of the
					// source text.
					for (Iterator<?> it = jsonObject.keys(); it.hasNext(); ) {
						Log.i(TAG, "idx = " + idx);
		                String key = it.next().toString();
		                String value = jsonObject.getString(key);
		                Map<String, String> map = new HashMap<String, String>();
		                map.put(key, value);
		                myList.add(map);
		                myKeyList.put(idx++, key);
					}
					infoList.setAdapter(new InfoListAdapter());
				} catch (Exception e) {
					// A parse error is only logged, and no adapter is set, so the list stays as it
					// was.
					Log.e(TAG, "failed to parse stb info: " + data, e);
				
				}
		            
					
			}
			
		}
	};

}
