/*
 * Lets the user connect to a host either on the local network, picking from a list of discovered
 * services, or over the internet by typing an ID and a pairing code. onCreate builds mScanHandler
 * first, then has ConnectUtil wrap it in a connect-state callback that is registered with
 * Controller. After that it wires the views and restores the saved ID, pairing code and mode from
 * the default shared preferences. Each onResume starts service discovery, whose results reach
 * mScanHandler as SHOW_SCAN_MESSAGE, and may reconnect to the last command host. onPause saves the
 * current host and stops the scan.
 */
package com.fenvofen.sm.connect;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.net.ScanAdapter;
import com.fenvofen.sm.net.ServiceDiscoveryClient;
import com.fenvofen.sm.net.ServiceDiscoveryStructure;
import com.fenvofen.sm.notification.SparkNotification;
import com.fenvofen.sm.protocol.CallbackManager;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.GlobalAlert;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.Constants;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

public class ConnectActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener {
	private static String TAG = "ConnectActivity";
	/**
	 * These are the msg.what codes that mScanHandler handles. Only SHOW_SCAN_MESSAGE is posted
	 * from this class, by the discovery callback in startScan.
	 */
	public static final int SHOW_SCAN_MESSAGE = 1000;
	public static final int UPDATE_CONNECT_MESSAGE = 1001;
	public static final int REQUEST_LOGIN_PASSWORD = 1501;

	// for scan
	public ScanAdapter mAdapter = null;

	// widget
	private Handler mHandler, mScanHandler;
	private LinearLayout mConnectLayout;
	private LinearLayout mConnectResultLayout;
	private ListView scanContainer;
	private ImageButton mConnectInternetBtn;
	private ImageButton mConnectLocalNetBtn;
	private Button mConnectButton;
	private LinearLayout mConnectInternetLayout;
	private ImageView mConnectNetworkIcon;
	private TextView mConnectNetworkText;
	private EditText mConnectStbIdText;
	private EditText mConnectPairingCodeText;
	private SparkMobileActionBar connectCommandActionBar;

	/**
	 * This is true while the internet panel is showing. The tab handlers check it, so a second tap
	 * on the tab that is already shown changes no views.
	 */
	private boolean isInternetPage = false;

	private SharedPreferences pref;

	/**
	 * The field is static, and onDestroy passes this same reference to
	 * Controller.removeConnectStatesCallback before clearing it.
	 */
	private static CallbackManager.ConnectStateCallback mCallback = null;

	private ConnectUtil mConnectUtil;

	/**
	 * The client is built lazily in startScan and is stopped and set to null in onPause, so each
	 * resume gets a fresh client.
	 */
	private ServiceDiscoveryClient sdClient = null;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// An editor is made on every click, but it is only committed in the local-network
			// branch.
			final SharedPreferences.Editor editor = pref.edit();
			switch (v.getId()) {
			case R.id.connectBtn:
				EditText connectStbIdText = (EditText) findViewById(R.id.connectStbIdText);
				String stbId = connectStbIdText.getText().toString();
				EditText connectPairingCodeText = (EditText) findViewById(R.id.connectPairingCodeText);
				String pairCode = connectPairingCodeText.getText().toString();
				// An empty ID does nothing. Otherwise the ID is prefixed before connecting, so
				// typing "1234" sends "STB-1234" along with the pairing code.
				if (stbId.compareTo("") != 0) {
					GlobalAlert.resetAlertFlag();
					mConnectUtil.connectInternet("STB-"
							+ stbId, pairCode);
				}
				break;
			case R.id.connectBtnTopLocalNet:
				// The local tab always clears internet mode, resets ConnectUtil.currentState to 0
				// and saves the mode, even when that tab is already shown. The views are only
				// swapped when coming from the internet page.
				Controller.isConnectToInternet = false;
				ConnectUtil.currentState = 0;
				editor.putBoolean("prefIsConnectToInternet",
						Controller.isConnectToInternet);
				editor.commit();
				if (isInternetPage) {
					scanContainer.setVisibility(LinearLayout.VISIBLE);
					mConnectInternetLayout.setVisibility(LinearLayout.GONE);
					v.setBackgroundResource(R.drawable.connect_btn_selected);
					mConnectInternetBtn
							.setBackgroundResource(R.drawable.music_select_button_right_nor);
					mConnectLocalNetBtn
							.setBackgroundResource(R.drawable.music_select_button_left_press);
					mConnectNetworkIcon
							.setImageResource(R.drawable.connect_icon_local);
					mConnectNetworkText
							.setText(getString(R.string.connect_local_network));
					isInternetPage = false;
				}
				break;
			// The internet tab only swaps the views. It does not change
			// Controller.isConnectToInternet or the saved preference.
			case R.id.connectBtnTopInternet:
				if (!isInternetPage) {
					scanContainer.setVisibility(LinearLayout.GONE);
					mConnectInternetLayout.setVisibility(LinearLayout.VISIBLE);
					v.setBackgroundResource(R.drawable.music_select_button_right_press);
					mConnectLocalNetBtn
							.setBackgroundResource(R.drawable.music_select_button_left_nor);
					mConnectNetworkIcon
							.setImageResource(R.drawable.connect_icon_net);
					mConnectNetworkText
							.setText(getString(R.string.connect_internet));
					isInternetPage = true;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * This makes the label strings act as placeholders. On focus, text equal to either label is
	 * cleared. On losing focus with empty text, the field gets its own label back. For example,
	 * focusing the ID field while it shows the ID label empties it.
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText editText = (EditText) v;
			String txt = editText.getText().toString();
			Log.d(TAG, txt);
			String stbIdText = getString(R.string.connect_stb_id);
			String pairingCodeText = getString(R.string.connect_pairing_code);
			// The focus check comes first, so a field that gains focus while empty is left empty
			// rather than refilled.
			if (hasFocus
					&& (txt.equals(stbIdText) || txt.equals(pairingCodeText))) {
				editText.setText("");
			} else if (txt.length() == 0 && v.getId() == R.id.connectStbIdText) {
				editText.setText(stbIdText);
			} else if (txt.length() == 0
					&& v.getId() == R.id.connectPairingCodeText) {
				editText.setText(pairingCodeText);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the window request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_main);

		// The handler must exist before buildConnectStateCallback receives it. Swapping these two
		// steps would hand the callback a null handler.
		startHandler();
		mConnectUtil = new ConnectUtil(this);
		mCallback = mConnectUtil.buildConnectStateCallback(mScanHandler);
		Controller.setConnectStatesCallback(mCallback);

		// The controller is only fetched here when the service reports it has already been set up.
		if (SparkRemoteControlService.isControllerInited()) {
			SparkRemoteControlService.getController(this);
		}

		setUpView();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Looks up the views, attaches the listeners, checks Wi-Fi, then restores the saved
	 * preferences and the mode. pref is first assigned here, and later code such as the listeners,
	 * onResume and onPause depends on it.
	 */
	private void setUpView() {
		connectCommandActionBar = (SparkMobileActionBar) findViewById(R.id.connectSettingActionBar);
		connectCommandActionBar.setViewResource(this
				.getString(R.string.connect),
				R.drawable.action_bar_refresh);
		mConnectLayout = (LinearLayout) findViewById(R.id.connectingLayout);
		mConnectResultLayout = (LinearLayout) findViewById(R.id.connectResult);
		scanContainer = (ListView) findViewById(R.id.scanningResultListView);

		mConnectInternetBtn = (ImageButton) findViewById(R.id.connectBtnTopInternet);
		mConnectLocalNetBtn = (ImageButton) findViewById(R.id.connectBtnTopLocalNet);
		mConnectButton = (Button) findViewById(R.id.connectBtn);
		mConnectInternetLayout = (LinearLayout) findViewById(R.id.connectInternetLayout);
		mConnectNetworkIcon = (ImageView) findViewById(R.id.connectIconNetwork);
		mConnectNetworkText = (TextView) findViewById(R.id.connectTextNetwork);

		mConnectStbIdText = (EditText) findViewById(R.id.connectStbIdText);
		mConnectPairingCodeText = (EditText) findViewById(R.id.connectPairingCodeText);
		mConnectStbIdText.setOnFocusChangeListener(onFocusChangeListener);
		mConnectPairingCodeText.setOnFocusChangeListener(onFocusChangeListener);

		mConnectInternetBtn.setOnClickListener(onClickListener);
		mConnectLocalNetBtn.setOnClickListener(onClickListener);
		mConnectButton.setOnClickListener(onClickListener);

		//check wifi connected
		checkWifiConnectState();
		
		pref = PreferenceManager.getDefaultSharedPreferences(ConnectActivity.this);
		String lastHostId = pref.getString("prefLastHostID", "");
		String lastHostPass = pref.getString("prefLastHostPass","");
		// The pairing code is only restored when a saved ID exists as well.
		if (lastHostId.compareTo("") != 0) {
			mConnectStbIdText.setText(lastHostId);
			if (lastHostPass.compareTo("") != 0) {
				mConnectPairingCodeText.setText(lastHostPass);
			}
		}
		
		Controller.isConnectToInternet = pref.getBoolean("prefIsConnectToInternet", false);
		if (Controller.isConnectToInternet) {
			// performClick runs the internet branch of onClickListener, so the panel switches
			// exactly as if the user had tapped it.
			mConnectInternetBtn.performClick();
		}

		// The adapter binds the map keys "password", "host" and "connected" to the row views, in
		// that order. It is backed by the static ScanAdapter.list.
		if (mAdapter == null)
			mAdapter = new ScanAdapter(this.getApplication(), mConnectUtil,
					ScanAdapter.list, R.layout.scan_connect, new String[] {
							"password", "host", "connected" }, new int[] {
							R.id.message, R.id.accessPoint, R.id.connect });
		// A new adapter is only built when mAdapter is null. The adapter is attached to the list
		// on every setUpView, including after recreate.
		scanContainer.setAdapter(mAdapter);

	}

	/**
	 * First builds the result handler, then checks Wi-Fi in a Runnable. Called from onCreate on
	 * the UI thread, runOnUiThread runs that Runnable at once, and the result is delivered to the
	 * handler as a message. Both outcomes hide the connecting layout and show the result layout
	 * and the action bar. Only the no-Wi-Fi case also shows a dialog.
	 */
	private void checkWifiConnectState() {
		Log.d(TAG, "handle");
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// msg.obj carries the autoboxed boolean set by the Runnable below.
				boolean isConnectWifi = (Boolean) msg.obj;
				if (!isConnectWifi) {
					CustomAlertDialog.Builder customBuilder = new CustomAlertDialog(
							ConnectActivity.this).getInstance();
					customBuilder
							.setTitle(R.string.unconnect_wifi_network_title)
							.setMessage(R.string.unconnect_wifi_network_text)
							.setPositiveButton(R.string.setting,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Choosing settings opens the system Wi-Fi settings
											// and closes this screen.
											Intent intent = new Intent(
													Settings.ACTION_WIFI_SETTINGS);
											startActivity(intent);
											finish();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancel moves to the internet panel with the same
											// view changes as the internet tab and sets
											// isInternetPage. The mode preference is not written.
											dialog.dismiss();
											scanContainer.setVisibility(LinearLayout.GONE);
											mConnectInternetLayout.setVisibility(LinearLayout.VISIBLE);
											mConnectInternetBtn
													.setBackgroundResource(R.drawable.connect_btn_nor);
											mConnectInternetBtn
													.setBackgroundResource(R.drawable.music_select_button_right_press);
											mConnectLocalNetBtn
													.setBackgroundResource(R.drawable.music_select_button_left_nor);
											mConnectNetworkIcon
													.setImageResource(R.drawable.connect_icon_net);
											mConnectNetworkText
													.setText(getString(R.string.connect_internet));
											isInternetPage = true;
										}
									});
					Dialog dialog = customBuilder.create();
					dialog.show();
					mConnectLayout.setVisibility(LinearLayout.GONE);
					mConnectResultLayout.setVisibility(LinearLayout.VISIBLE);
					connectCommandActionBar.setVisibility(LinearLayout.VISIBLE);
				}
				else {
					mConnectLayout.setVisibility(LinearLayout.GONE);
					mConnectResultLayout.setVisibility(LinearLayout.VISIBLE);
					connectCommandActionBar.setVisibility(LinearLayout.VISIBLE);
				}
			}
		};

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Wi-Fi counts as connected if any entry returned by getAllNetworkInfo is a
				// connected Wi-Fi network.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean isWifiConnected = false;
				if (connectivityManager != null) {
					NetworkInfo[] networkInfo = connectivityManager
							.getAllNetworkInfo();
					for (NetworkInfo info : networkInfo) {
						if (info.getType() == ConnectivityManager.TYPE_WIFI
								&& info.isConnected()) {
							isWifiConnected = true;
						}
					}
				}

				Message msg = Message.obtain();
				msg.obj = isWifiConnected;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * The handler is created with the no-argument constructor during onCreate, so it runs on the
	 * main thread's looper. Adapter and dialog work therefore happens on the UI thread, whichever
	 * thread posted the message.
	 */
	private void startHandler() {
		mScanHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case SHOW_SCAN_MESSAGE:
					try {
						// obj is the discovery result map. Failures from the cast or the adapter
						// are printed and then swallowed, so the screen keeps running.
						mAdapter.updateData((HashMap<String, ServiceDiscoveryStructure>) msg.obj);
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case UPDATE_CONNECT_MESSAGE:
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager nm = (NotificationManager) getSystemService(ns);
					// A notification is shown only when arg1 is 1 and the notificationSetting
					// preference is on. In every other case, all of this app's notifications are
					// cancelled.
					boolean isOpenNotification = pref.getBoolean(
							"notificationSetting", false);
					// show notification
					if (msg.arg1 == 1 && isOpenNotification) {
						SparkNotification.show(ConnectActivity.this, nm);
					} else {
						nm.cancelAll();
					}
					try {
						// The flag passed here is true only when arg1 is 1 and
						// ConnectUtil.currentState is 2. For example, arg1 = 1 with state 0 passes
						// false.
						mAdapter.updateData((String) msg.obj,
								msg.arg1 == 1
										&& ConnectUtil.currentState == 2);
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case REQUEST_LOGIN_PASSWORD:
					// Asks for a password in a dialog. Connect passes the typed text to
					// mConnectUtil.login and then resets the global alert flag. Cancel only closes
					// the dialog.
					CustomAlertDialog.Builder editBuilder = new CustomAlertDialog(
							ConnectActivity.this).getInstance();
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(
							R.layout.common_edit_dialog_content, null);

					final EditText input = (EditText) layout
							.findViewById(R.id.commonEditDialog);
					editBuilder
							.setTitle(R.string.pair_code_warn)
							.setContentView(layout)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(R.string.connect,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											String value = input.getText()
													.toString();
											Log.d(TAG, value);
											mConnectUtil.login(value);
											dialog.dismiss();
											GlobalAlert.resetAlertFlag();
										}
									});

					editBuilder.create().show("");
					break;
				default:
					break;
				}

			}
		};
	}

	/**
	 * The back view just closes the activity.
	 */
	public void onActionBarBackViewClick() {
		finish();
	}

	/**
	 * Refresh detaches the adapter and recreates the activity. This runs onPause, which stops the
	 * scan, and onDestroy before a new onCreate rebuilds everything.
	 */
	public void onActionBarMenuViewClick() {
		scanContainer.setAdapter(null);
		this.recreate();

	}

	@Override
	synchronized protected void onResume() {
		Log.w(TAG, "onResume");
		super.onResume();
		startScan();
		if (SparkRemoteControlService.HOST == null) {
			if (SparkRemoteControlService.isControllerInited()) {
				SparkRemoteControlService.HOST = pref.getString(
						"prefServicePrevHOST",
						Constants.DEFAULT_SERVICE_PREV_HOST);
				if (SparkRemoteControlService.HOST == null
						|| SparkRemoteControlService.HOST == "") {
					ConnectUtil.currentState = 0;
				}
			} else {
				ConnectUtil.currentState = 0;
			}
		}
		if (SparkRemoteControlService.HOST == null
				|| ConnectUtil.currentState == 0) {
			String host = pref.getString("prefCommandHost",
					Constants.DEFAULT_COMMAND_HOST);
			String pass = pref.getString("prefCommandPass_" + host, "");
			if (!Controller.isConnectToInternet && host != null
					&& Utility.inSameSubNet(host)) {
				mConnectUtil.connectHost(host,
						(pass != null && pass != "") ? true : false);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The same callback that onCreate registered is removed, so Controller stops calling into
		// this activity.
		Controller.removeConnectStatesCallback(mCallback);
		mCallback = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.w(TAG, "onPause");
		SharedPreferences.Editor editor = pref.edit();
		// The current host is saved so that the next onResume can restore
		// SparkRemoteControlService.HOST from it.
		editor.putString("prefServicePrevHOST", SparkRemoteControlService.HOST);
		editor.commit();
		// The scan is stopped and the client dropped, so startScan builds a new client on the next
		// resume.
		sdClient.stopScan();
		sdClient = null;
		super.onPause();
	}

	private void startScan() {
		// get search results
		if (sdClient == null) {
			// The callback does not touch the adapter itself. It forwards the map to mScanHandler
			// as SHOW_SCAN_MESSAGE, so the list update happens on the main thread.
			sdClient = new ServiceDiscoveryClient(this,
					new ServiceDiscoveryClient.ScanCallback() {
						@Override
						public void getScanResult(
								HashMap<String, ServiceDiscoveryStructure> data) {
							Message msg = Message.obtain();
							msg.what = SHOW_SCAN_MESSAGE;
							msg.obj = data;
							mScanHandler.sendMessage(msg);
						}
					});
		}
		sdClient.startScan();
	}
}
