/*
 * Shows live satellite signal readings from the connected receiver and lets the user open the
 * receiver's own signal screen. While the activity is resumed, a handler asks the controller for
 * signal detail every 300 ms. Replies come back through registered callbacks that parse JSON into
 * the text fields and the two progress bars. Callbacks and polling start in onResume and are
 * undone in onPause, which also blanks the display, while a separate status reply shows or hides
 * the bottom button.
 */
package com.fenvofen.sm.extra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.MultiMediaStatusCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.view.SparkMobileActionBar;

import org.json.JSONObject;

public class SignalMeterActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener {
	private Context mContext;
	private TextView satelliteName;
	private TextView signalSym;
	private TextView signalHv;
	private TextView signalFreq;
	private ProgressBar signalIProgress;
	private ProgressBar signalQProgress;
	private TextView signalIValue;
	private TextView signalQValue;

	private View signalmeterBottomLayout;
	private Button openSingalActivityBtn;

	private SparkController mController;
	private MultiMediaStatusCallback.GetTvSignalDetailStatusCallback signalDetailCallBack = null;
	private MultiMediaStatusCallback.GetSignalActivityStatusCallback singalActivityStatusCallback = null;
	private MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback openSingalActivityStatusCallback = null;

	Handler startQueryhandler = new Handler();

	// Polls the signal detail every 300 ms
	Runnable queryRunnable = new Runnable() {
		@Override
		public void run() {

			if (mController != null) {
				mController.getSingalDetail();
			}

			// Removing any pending copy before reposting keeps a single polling chain running,
			// even if onResume posts the runnable again; the removeCallbacks in onPause ends the
			// chain.
			startQueryhandler.removeCallbacks(queryRunnable);
			startQueryhandler.postDelayed(this, 300);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.extra_signal_main);
		super.onCreate(savedInstanceState);
		setUpViews();
	}

	private void setUpViews() {

		this.mContext = this;

		SparkMobileActionBar actionbar = (SparkMobileActionBar) this
				.findViewById(R.id.signalActionBar);
		actionbar.setViewResource(
				getString(R.string.extra_singalmeter_title), 0);

		mController = SparkRemoteControlService.getController(mContext);

		satelliteName = (TextView) this.findViewById(R.id.satelliteName);
		signalSym = (TextView) this.findViewById(R.id.signalSym);
		signalHv = (TextView) this.findViewById(R.id.signalHv);
		signalFreq = (TextView) this.findViewById(R.id.signalFreq);
		signalIProgress = (ProgressBar) this.findViewById(R.id.signalIProgress);
		signalQProgress = (ProgressBar) this.findViewById(R.id.signalQProgress);
		signalIValue = (TextView) this.findViewById(R.id.signalIValue);
		signalQValue = (TextView) this.findViewById(R.id.signalQValue);

		signalmeterBottomLayout = this
				.findViewById(R.id.signalmeterBottomLayout);
		openSingalActivityBtn = (Button) signalmeterBottomLayout
				.findViewById(R.id.openSingalActivityBtn);
		openSingalActivityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mController != null) {
					mController.openSingalActivity();
				}
			}

		});

		// Handles the reply to getSignalActivityStatus: the bottom layout holding the open button
		// is hidden only when the trimmed reply equals the fixed identifier below, and shown for
		// any other value.
		singalActivityStatusCallback = new MultiMediaStatusCallback.GetSignalActivityStatusCallback() {
			@Override
			public void getStatusCallback(String data) {

				// Hide the button when the signal activity is already in front
				if (data.trim().equals("com.fenvofen.spark2.advanceins")) {
					Log.i("singal", "hide button==============");
					signalmeterBottomLayout.setVisibility(View.GONE);
				} else {
					signalmeterBottomLayout.setVisibility(View.VISIBLE);
				}
			}
		};

		// After the receiver answers the open request, the activity status is queried again so the
		// callback above refreshes the button visibility.
		openSingalActivityStatusCallback = new MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback() {
			@Override
			public void getStatusCallback(String data) {
				mController.getSignalActivityStatus();
			}
		};

		signalDetailCallBack = new MultiMediaStatusCallback.GetTvSignalDetailStatusCallback() {

			@Override
			public void getStatusCallback(String data) {
				Log.i("singal", "data==========" + data);
				// Expects a JSON object with keys i, q, Sate, Sym, HV and Freq; the two parseInt
				// calls reject a non-integer i or q before anything is shown, so such a reply or
				// one missing a key ends in the empty catch and the previous readings stay on
				// screen.
				if (data != null && !data.equals("")) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(data);
						String ivalue = String.valueOf(jsonObj.get("i"));
						String qvalue = String.valueOf(jsonObj.get("q"));
						Integer.parseInt(qvalue);
						Integer.parseInt(ivalue);
						// q is passed before i to match the parameter order of setSingalInfo.
						setSingalInfo(jsonObj.getString("Sate"),
								jsonObj.getString("Sym"),
								jsonObj.getString("HV"),
								jsonObj.getString("Freq"), qvalue, ivalue);
					} catch (Exception e) {

					}
				}
			}
		};
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	protected void onResume() {
		// The three reply handlers are registered before polling and the status query start, so
		// the first replies already have a receiver.
		if (mController != null) {
			mController.setCallbacks(signalDetailCallBack);
			mController.setCallbacks(singalActivityStatusCallback);
			mController.setCallbacks(openSingalActivityStatusCallback);
		}
		if (startQueryhandler != null) {
			startQueryhandler.postDelayed(queryRunnable, 300);
		}

		if (mController != null) {
			mController.getSignalActivityStatus();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (startQueryhandler != null) {
			startQueryhandler.removeCallbacks(queryRunnable);
		}
		if (mController != null) {
			mController.removeCallbacks(signalDetailCallBack);
			mController.removeCallbacks(singalActivityStatusCallback);
			mController.removeCallbacks(openSingalActivityStatusCallback);
		}
		// Blanks the readings so stale values are not shown on return; the "0" strings keep the
		// parseInt calls in setSingalInfo valid.
		setSingalInfo("", "", "", "", "0", "0");
		super.onPause();
	}

	/**
	 * Writes the four text fields, then shows each I/Q value with a letter prefix and also parses
	 * it as the bar progress, e.g. qvalue "57" gives the label Q57 and the Q bar at 57; callers
	 * must pass integer strings.
	 */
	private void setSingalInfo(String sate, String sym, String hv, String freq,
			String qvalue, String ivalue) {

		satelliteName.setText(sate);
		signalSym.setText(sym);
		signalHv.setText(hv);
		signalFreq.setText(freq);

		signalQValue.setText("Q" + qvalue);
		signalQProgress.setProgress(Integer.parseInt(qvalue));
		signalIValue.setText("I" + ivalue);
		signalIProgress.setProgress(Integer.parseInt(ivalue));
	}
}
