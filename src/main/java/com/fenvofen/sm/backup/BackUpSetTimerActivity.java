/*
 * Lets the user pick the backup interval, in hours, from a fixed list of seven values. The choice
 * is stored as a string under "backupTimer" in the "backup" preferences. getData builds one row
 * map per value, marks the saved value (default "24") as selected, and remembers its row in
 * prePosition. A tap clears the old row's flag, sets the new one, saves the value and redraws the
 * list through TimerAdapter.
 */
package com.fenvofen.sm.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 备份间隔时间
 * 
 *
 */
public class BackUpSetTimerActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {

	private final String TAG = "backup settimer";
	private Context mContext = null;
	private SparkController mController;
	private SparkMobileActionBar backUpSetTimerActionBar = null;
	private ListView backupSetTimerListView;
	private List<HashMap<String, Object>> timerList = new ArrayList<HashMap<String, Object>>();
    private SharedPreferences.Editor defEditor;
	/**
	 * Row of the currently selected interval. It stays 0 when the stored value matches none of the
	 * rows, so the first tap then clears row 0, which was unselected anyway.
	 */
	private int prePosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_settimer_layout);
		setUpViews();
	}
	
	private void setUpViews(){
		mContext = this;
		backUpSetTimerActionBar = (SparkMobileActionBar)findViewById(R.id.backUpSetTimerActionBar);
		backUpSetTimerActionBar.setViewResource(
	    		getString(R.string.backup_settimer), 0);
		backupSetTimerListView = (ListView) findViewById(R.id.backupSetTimerListView);
		getData();
		
	}
	
	private void getData() {
		mController = SparkRemoteControlService.getController(mContext);
		SharedPreferences preferences = mContext.getSharedPreferences("backup", 0);  
        defEditor = preferences.edit();
        // Falls back to "24" when no interval has been saved yet.
        String timer = preferences.getString("backupTimer", "24");
        // LinkedHashSet keeps insertion order, so list positions follow 0.1, 0.5, 1, 3, 5, 12, 24.
        LinkedHashSet<String> timerSet = new LinkedHashSet<String>();
        timerSet.add("0.1");
        timerSet.add("0.5");
        timerSet.add("1");
        timerSet.add("3");
        timerSet.add("5");
        timerSet.add("12");
        timerSet.add("24");
        // index is incremented before the comparison, hence the minus one: "24" is the seventh
        // value, so index is 7 and prePosition is 6.
        int index = 0;
        for(String timerValue : timerSet) {
        	System.out.println(timerValue);
        	HashMap<String, Object> timerMap = new HashMap<String, Object>();
        	timerMap.put("timer", timerValue);
        	boolean isSelect = false;
        	index++;
        	if(timerValue.equals(timer)) {
        		isSelect = true;   
        		prePosition = index - 1;
        	}
			timerMap.put("isSelect", isSelect);
        	timerList.add(timerMap);
        }
        final TimerAdapter timerAdapter = new TimerAdapter(mContext, timerList);
        backupSetTimerListView.setAdapter(timerAdapter);
        backupSetTimerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears the previous row before marking the tapped one, so at most one row shows
				// as selected.
				HashMap<String, Object> preTimerMap = timerList.get(prePosition);
				if(preTimerMap != null) {
					preTimerMap.put("isSelect", false);  
				}
				HashMap<String, Object> timerMap = timerList.get(position);
				if(timerMap != null) {
					timerMap.put("isSelect", true); 
					// The value is saved as its string, for example "0.5", matching what getData
					// reads back.
					defEditor.putString("backupTimer", "" + timerMap.get("timer")); 
					defEditor.apply();
				}
				// The tapped row becomes the one to clear on the next tap.
				prePosition = position;
				timerAdapter.notifyDataSetChanged();
			}
		});
	}
	

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	
	/**
	 * Renders timerList rows, which are shared with the click listener; getItemId returns 0 for
	 * every row.
	 */
	public class TimerAdapter extends BaseAdapter {
		private Context mContext;
		private List<HashMap<String, Object>> mContentList;
		private LayoutInflater mInflater;
		
		public TimerAdapter(Context context, List<HashMap<String, Object>> mCotentList) {
			mContentList = mCotentList;
			mContext = context;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mContentList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mContentList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> dataMap = mContentList.get(position);
			CellHolder cellHolder = null;
			// A new row view is inflated only when no recycled one exists, and its child views are
			// cached in a CellHolder tag.
			if(convertView == null) {
				cellHolder = new CellHolder();
				convertView = mInflater.inflate(R.layout.backup_timer_listview_item, parent, false);
				cellHolder.backupTimer = (TextView)convertView.findViewById(R.id.backupTimer);
				cellHolder.backupTimerSelected = (ImageView)convertView.findViewById(R.id.backupTimerSelected);
				convertView.setTag(cellHolder);
			} else {
				cellHolder = (CellHolder)convertView.getTag();
			}
			// Shows the value followed by the localized hours word, for example "3 " plus the
			// backup_hours string.
			cellHolder.backupTimer.setText(dataMap.get("timer") + " " + mContext.getString(R.string.backup_hours));
			// Parses the flag's string form, so anything other than "true" counts as unselected.
			boolean isSelect = Boolean.valueOf(dataMap.get("isSelect") + "");
			// A selected row shows the check icon with red text; other rows hide the icon and use
			// text_color_hl.
			if(isSelect) {
				cellHolder.backupTimerSelected.setVisibility(View.VISIBLE);
				cellHolder.backupTimer.setTextColor(mContext.getResources().getColor(R.color.red));
			} else {
				cellHolder.backupTimer.setTextColor(mContext.getResources().getColor(R.color.text_color_hl));
				cellHolder.backupTimerSelected.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private class CellHolder {
			private TextView backupTimer;
			private ImageView backupTimerSelected;
		}
		
	}

}
