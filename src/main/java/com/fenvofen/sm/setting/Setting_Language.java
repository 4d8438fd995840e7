/*
 * Lets the user pick the app's display language from six fixed rows, then restarts the app. The
 * click listener maps the tapped row index to a Locale, applies it to the Resources configuration,
 * saves the index under "language" in the "setting" preferences and relaunches the package.
 * onCreate reads that index back so getView can colour the current choice red. Row order in
 * LanguageAdapter and case order in the switch must stay aligned, since only the index links a
 * label to its locale.
 */
package com.fenvofen.sm.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Setting_Language extends Activity implements SparkMobileActionBar.OnActionBarClickListener{

	private ListView listView;
	private List<Map<String, String>> languagelist;
	private Context mContext;
	private Configuration config;
	private DisplayMetrics dm;
	private Resources resources;
	private  int nowLanguage;
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_language);
		
		// setUpViews runs before the fields below are assigned; this works because getView and the
		// click listener only read mInflater, nowLanguage, config, resources, dm and editor after
		// onCreate has returned.
		setUpViews();
		
		mContext = this;
		resources = getResources();
		config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		// Defaults to 0, the automatic row, when nothing has been saved yet.
		nowLanguage = setting.getInt("language", 0);
		mInflater = LayoutInflater.from(this);
		editor = setting.edit();
		// Prints each available locale's display country, country code, display language and
		// language code to standard output; the result is not used elsewhere.
		Locale[] localList = Locale.getAvailableLocales();
		for (int i=0; i<localList.length;i++) {
			System.out.println(localList[i].getDisplayCountry() + "=" + localList[i].getCountry() + " " + localList[i].getDisplayLanguage() + "=" + localList[i].getLanguage());
		}

	}
	
	private void setUpViews() {
		
		SparkMobileActionBar settingActionBar = (SparkMobileActionBar)findViewById(R.id.settingLanguageActionBar);
		settingActionBar.setViewResource(getString(R.string.setting_language), 0);
		
		listView =(ListView)findViewById(R.id.setting_language_lv);
		listView.setAdapter(new LanguageAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {

				// The index is the adapter row position: case 1 is "English", case 4 is "española"
				// mapped to es-ES, case 5 is "Nederland" mapped to nl-NL.
				switch (index) {
				case 0:
					// automatic: follow the system locale
					config.locale = Locale.getDefault();
					resources.updateConfiguration(config, dm);
					break;
				case 1:
					config.locale = Locale.ENGLISH;
					resources.updateConfiguration(config, dm);
					break;
				case 2:
					config.locale = Locale.SIMPLIFIED_CHINESE;
					resources.updateConfiguration(config, dm);
					break;
				case 3:
					config.locale = Locale.FRENCH;
					resources.updateConfiguration(config, dm);
					break;
				case 4:
					Locale esLocaleEs = new Locale("es", "ES");
					config.locale = esLocaleEs;
					resources.updateConfiguration(config, dm);
					break;
				case 5:
					Locale esLocaleNl = new Locale("nl", "NL");
					config.locale = esLocaleNl;
					resources.updateConfiguration(config, dm);
					break;
				default:
					config.locale = Locale.getDefault();
					resources.updateConfiguration(config, dm);
					break;
				}
				
				// The row index, not the locale, is stored: tapping "française" saves 3, and on
				// the next visit row 3 is shown red. commit writes synchronously, so the value is
				// saved before the restart below.
				editor.putInt("language", index);
				editor.commit();
				
				finish();
				
				//重启程序
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);

			}
		});
	}

	/**
	 * Serves the six language rows, each label stored under the "language" key of its map.
	 */
	public class LanguageAdapter extends BaseAdapter{

		
		public LanguageAdapter() {
			
			languagelist = new ArrayList<Map<String,String>>();
			for(int i = 0;i < 6;i ++){
				Map<String, String> map = new HashMap<String, String>();
				
				if(i == 0){
					map.put("language", getString(R.string.setting_auto));
				}
				
				if(i == 1){
					map.put("language", "English");
				}
				
				if(i == 2){
					map.put("language", "中文");
				}
				
				if(i == 3){
					map.put("language", "française");
				}
				
				if(i == 4){
					map.put("language", "española");
				}
				if(i == 5){
					map.put("language", "Nederland");
				}
				
				languagelist.add(map);
			}
		}
		
		@Override
		public int getCount() {
			return languagelist.size();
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
			
			// A fresh row is inflated on every call, so rows other than the saved one keep the
			// layout's default colour; the saved row gets opaque red (ARGB 0xffff0000).
			View view = mInflater.inflate(R.layout.setting_list_item,parent, false);
			TextView textView = (TextView)view.findViewById(R.id.settingLanguageListItemText);
			textView.setText(languagelist.get(position).get("language"));
			if(position == nowLanguage){
				textView.setTextColor(0xffff0000);
			}
			return view;
		}
		
		
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		
	}
}
