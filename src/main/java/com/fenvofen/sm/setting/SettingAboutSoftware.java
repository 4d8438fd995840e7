/*
 * Shows the installed app's version name and version code, and lets the user ask the
 * remote-control controller to check for an update. onCreate inflates the layout, then setUpViews
 * wires the action bar title, the update button and both labels.
 */
package com.fenvofen.sm.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.view.SparkMobileActionBar;

public class SettingAboutSoftware extends Activity implements SparkMobileActionBar.OnActionBarClickListener{
	private Button versionBtn;
	private TextView versionNameTextView,applicationTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_aboutsoftware);
		setUpViews();
	}
	
	private void setUpViews(){
		SparkMobileActionBar aboutSoftwareActionBar = (SparkMobileActionBar) findViewById(R.id.settingAboutSoftwareActionBar);
		aboutSoftwareActionBar.setViewResource("About software",0);
		versionBtn = (Button) findViewById(R.id.aboutSoftwareVersionBtn);
		versionBtn.setOnClickListener(onClickListener);
		versionNameTextView = (TextView) findViewById(R.id.aboutVersionName);
		applicationTextView = (TextView) findViewById(R.id.aboutApplication);
		try {
			// get the package info
            PackageManager pm= this.getPackageManager();
            // Flag 0 asks for basic package info only. If the lookup throws, the two labels keep
            // their layout text.
            PackageInfo pi=pm.getPackageInfo(this.getPackageName(), 0);
            String versionName=pi.versionName;
            // The numeric versionCode is what the "Application:" label shows.
            int versionCode=pi.versionCode;
            versionNameTextView.setText("Version:"+versionName);
            applicationTextView.setText("Application:"+versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SparkController mController = SparkRemoteControlService
					.getController(SettingAboutSoftware.this);
			// When the service has no controller yet, the tap does nothing and the button stays
			// enabled for another try.
			if (mController != null) {
				mController.checkUpdate(true);
				// The button stays disabled for as long as this screen is open, so it sends at
				// most one update check.
				versionBtn.setEnabled(false);
			}
		}
	};
	
	
	@Override
	public void onActionBarBackViewClick() {
		finish();
	}
	
	@Override
	public void onActionBarMenuViewClick() {
		
		
		
	}

}
