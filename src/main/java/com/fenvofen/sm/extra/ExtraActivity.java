package com.fenvofen.sm.extra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;

/**
 * The extras menu (home grid cell 8): reboots or powers off the box, sends it a message or a URL,
 * and opens the screenshot, STB information, face time, signal meter and search screens.
 */
public class ExtraActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener {
	/**
	 * Seconds a message stays on the box when the time field is left empty.
	 */
	private static final long DEFAULT_MESSAGE_TIME = 10;

	private SparkController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.extra_main);
		setUpView();
	}

	private void setUpView() {
		SparkMobileActionBar actionBar = (SparkMobileActionBar) findViewById(R.id.textInputActionBar);
		actionBar.setViewResource(getString(R.string.extra_title), 0);
		mController = SparkRemoteControlService.getController(this);

		findViewById(R.id.extraRebootBtn).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraPowerOffBtn).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraGrapScreenshot).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraSendMessage).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraSTBinformation).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraFaceTime).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraSendUrl).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraSignalMeter).setOnClickListener(mBtnOnClickListener);
		findViewById(R.id.extraSearch).setOnClickListener(mBtnOnClickListener);
	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.extraRebootBtn:
				mController.shutdown(SparkController.SHUTDOWN_HOST_REBOOT);
				break;
			case R.id.extraPowerOffBtn:
				mController.shutdown(SparkController.SHUTDOWN_HOST);
				break;
			case R.id.extraGrapScreenshot:
				startActivity(new Intent(ExtraActivity.this, ScreenshotActivity.class));
				break;
			case R.id.extraSendMessage:
				showSendMessageDialog(((Button) v).getText().toString());
				break;
			case R.id.extraSTBinformation:
				startActivity(new Intent(ExtraActivity.this, STBInfoActivity.class));
				break;
			case R.id.extraFaceTime:
				startActivity(new Intent(ExtraActivity.this, FacetimeActivity.class));
				break;
			case R.id.extraSendUrl:
				showSendUrlDialog(((Button) v).getText().toString());
				break;
			case R.id.extraSignalMeter:
				startActivity(new Intent(ExtraActivity.this, SignalMeterActivity.class));
				break;
			case R.id.extraSearch:
				startActivity(new Intent(ExtraActivity.this, SearchActivity.class));
				break;
			}
		}
	};

	/**
	 * Message and display time (seconds) in a dialog; its send button posts them to the box. An
	 * empty message sends nothing.
	 */
	private void showSendMessageDialog(String title) {
		View layout = getLayoutInflater().inflate(R.layout.extra_message_main, null);
		final EditText messageText = (EditText) layout.findViewById(R.id.textInputEditText);
		final EditText timeText = (EditText) layout.findViewById(R.id.timeEditText);

		CustomAlertDialog.Builder builder = new CustomAlertDialog(this).getInstance();
		builder.setTitle(title).setContentView(layout).setNegativeButton(R.string.cancel, null);
		final CustomAlertDialog dialog = builder.create();

		layout.findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = messageText.getText().toString();
				if (message.length() > 0) {
					long time = DEFAULT_MESSAGE_TIME;
					try {
						time = Long.parseLong(timeText.getText().toString().trim());
					} catch (NumberFormatException e) {
					}
					mController.postMessage(message, time);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * A URL in a dialog; its button posts it to the box. An empty URL sends nothing.
	 */
	private void showSendUrlDialog(String title) {
		View layout = getLayoutInflater().inflate(R.layout.extra_url_main, null);
		final EditText urlText = (EditText) layout.findViewById(R.id.urlEditText);

		CustomAlertDialog.Builder builder = new CustomAlertDialog(this).getInstance();
		builder.setTitle(title).setContentView(layout).setNegativeButton(R.string.cancel, null);
		final CustomAlertDialog dialog = builder.create();

		layout.findViewById(R.id.goToBoxButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = urlText.getText().toString().trim();
				if (url.length() > 0) {
					mController.postUrl(url);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
}
