/*
 * Shows dialogs and a status bar notification for app-wide events: being kicked out by another
 * client, login and connection failures, a database that will not open (with a choice of backup
 * disk), low disk space, and update checks. Most alerts are shown only once by using the static
 * bitmask alertShownFlag. updateContext clears it when an activity context arrives. Every dialog
 * is built on mContext while holding a lock on it. checkUpdate does its check on a background
 * thread and passes the result to mCheckUpdateHandler, which shows the dialogs. Choosing a disk
 * leads to a wait window, then a result dialog, then a restart of the activity.
 */
package com.fenvofen.sm.protocol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.uploadapk.DownloadApkUtil;
import com.fenvofen.sm.util.CheckUpdateUtil;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobilePromptWindow;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalAlert {
	
	/**
	 * Each constant is one bit of alertShownFlag. A value of 0x24, for example, means the kick-out
	 * alert (0x04) and the no-update alert (0x20) have already been shown.
	 */
	private static final int ALART_NONE = 0x00;
	private static final int ALART_LOW_DISK_SPACE = 0x01;
	private static final int ALART_BATABASE_NOT_OPEN = 0x02;
	private static final int ALART_KICK_OUT = 0x04;
	private static final int ALART_LOGIN_FAIL = 0x08;
	private static final int ALART_WEBRTC_CONNTCT_FAIL = 0x10;
	private static final int ALART_NO_NEED_UPDATE = 0x20;
	private static final int ALART_SHOW_UPDATE = 0x40;
	
	public static final int NOTIFICATION_ID = 0x2711;
	private static final String TAG="GlobalAlert";
	
	/**
	 * Static, so all instances share it. The constructor and updateContext reset it to ALART_NONE,
	 * which lets every alert show again.
	 */
	public static int alertShownFlag = 0;
	public static Boolean isKickedOut = false;
	
	/**
	 * Set only after the login-failure dialog really appears, and cleared only by resetAlertFlag.
	 */
	private static boolean isFailShownForOne = false;
	/**
	 * Holds the class name of the top activity the last time the database alert got past its
	 * checks. updateContext clears it.
	 */
	private static String priviousActivity = "";
	/**
	 * These values go in Message.arg1 to tell mCheckUpdateHandler which branch to take.
	 */
	private static int CHECK_UPDATE = 8848;
	private static int WARN_NO_UPDATE = 8849;
	private SparkMobilePromptWindow promptDialog=null;
	
	
	private Controller mController;
	private Context mContext;
	
	public GlobalAlert(Controller controller, Context c) {
		mController = controller;
		mContext = c;
		alertShownFlag = ALART_NONE;
	}
	
	public synchronized void updateContext(Context c) {
		// The check is on the exact class name. Only a context whose runtime class is
		// android.app.Application itself is ignored, so an application context cannot replace the
		// activity that dialogs need.
		if (c.getClass().getName().compareTo("android.app.Application") != 0) {
			mContext = c;
			priviousActivity = "";
			alertShownFlag = ALART_NONE;
		}
	}
	
	public static void resetAlertFlag() {
		isFailShownForOne = false;
	}
	
	public void showNoNeedUpdateAlert() { 
		if (mContext != null && (alertShownFlag & ALART_NO_NEED_UPDATE) == 0) {
			alertShownFlag |= ALART_NO_NEED_UPDATE;
			synchronized(mContext) {
				try {
					CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
					alert.setTitle(R.string.update_warn_title);
					alert.setMessage(R.string.no_need_update_warn);
					alert.setPositiveButton(R.string.btn_ok, null);
					alert.create().show();			
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void handleKickOutError(String otherClient) {
		// The kicked-out state is set and the protocol is released before the flag check. Because
		// of that order they happen even when the dialog has already been shown.
		isKickedOut = true;
		ConnectUtil.currentState = 0;
		if (mController.getProtocol() != null) {
			mController.getProtocol().onRelease();
		}
		if (mContext != null && (alertShownFlag & ALART_KICK_OUT) == 0) {
			alertShownFlag |= ALART_KICK_OUT;			
			synchronized(mContext) {
				try {
					String sKickOutWarnFormat = mContext.getResources().getString(R.string.connect_kick_out_warn);
					CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
					alert.setTitle(R.string.login_warn_title);
					// A null otherClient throws here and the catch swallows it. No dialog appears,
					// and the catch clears the flag so a later kick-out can show it.
					alert.setMessage(String.format(sKickOutWarnFormat, otherClient.trim()));
					alert.setPositiveButton(R.string.btn_ok, null);
					alert.create().show();
				} catch (Exception e) {
					alertShownFlag &= ~ALART_KICK_OUT;
				}
			}
		}
	}
	
	public void handleLoginFailedError() {
		// Shows only while there is no internet connection and the dialog has not appeared since
		// the last resetAlertFlag. If show throws, the flag stays false and the next call tries
		// again.
		if (!Controller.isConnectToInternet && !isFailShownForOne && mContext != null) {		
			synchronized(mContext) {
				try {
					String sConnectFailWarnFormat = mContext.getResources().getString(R.string.connect_fail_warn);
					CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
					alert.setTitle(R.string.login_warn_title);
					alert.setMessage(String.format(sConnectFailWarnFormat, ConnectUtil.connectedHost));
					alert.setPositiveButton(R.string.btn_ok, null);
					alert.create().show();
					isFailShownForOne = true;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Cleared only by the OK button or by a failed show. Further connection errors are ignored
	 * while the dialog is up.
	 */
	private boolean isErrorShown=false;
	public void handleWebRTCConnectError(String room) {
			if(mContext!=null&&!isErrorShown){
				synchronized(mContext) {
				try {
					String sConnectFailWarnFormat = mContext.getResources().getString(R.string.connect_fail_warn);
					CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
					alert.setTitle(R.string.login_warn_title);
					alert.setMessage(String.format(sConnectFailWarnFormat, room));
					alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isErrorShown=false;
						}
					});
					alert.create().show();
					isErrorShown=true;
				} catch (Exception e) {
					e.printStackTrace();
					isErrorShown=false;
				}
			}
			}
		
	}
	
	
	public void handleDatabaseNotOpenError(final String diskMsg) {
		if (mContext != null && (alertShownFlag & ALART_BATABASE_NOT_OPEN) == 0) {
			// The bit is set before the activity checks, so an early return below still blocks
			// this alert until updateContext clears it.
			alertShownFlag |= ALART_BATABASE_NOT_OPEN;
			synchronized(mContext) {
				ActivityManager manager = (ActivityManager)mContext.getApplicationContext().getSystemService("activity");
				// Only the top task is read. The class name of its top activity decides whether
				// the alert shows at all.
				List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1); 
				final ActivityManager.RunningTaskInfo cinfo = runningTasks.get(0);
				final ComponentName component = cinfo.topActivity; 
				final String className = component.getClassName();
				// An activity whose name starts with the one recorded last time gets no second
				// alert.
				if (priviousActivity.compareTo("") != 0) {
					if (className.startsWith(priviousActivity)) {
						return;
					}
				}
				priviousActivity = className;
				if (className.startsWith("com.fenvofen.sm.connect.ConnectActivity")) {
					return;
				}
				// Only activities in the backup package get the dialog. The ConnectActivity check
				// above returns early in the same way.
				if (!className.startsWith("com.fenvofen.sm.backup"))
				{
					return;
				}
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				final RadioGroup selector;
				try {
					JSONObject jobj = new JSONObject(diskMsg);
					JSONArray ja = jobj.getJSONArray("fileList");	
					// An empty fileList gives a plain error whose OK button closes the backup
					// activity. Otherwise each disk becomes a radio button.
					if (ja.length() == 0) {
						String sDatabaseOpenError = mContext.getResources().getString(R.string.stb_database_not_opened_error);
						CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
                                     	alert.setTitle(R.string.backup_error);
						alert.setMessage(sDatabaseOpenError);
						alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (className.startsWith("com.fenvofen.sm.backup")) {
									((Activity)mContext).finish();
								}
							}
						});
						alert.create().show();
					} else {
						String sDatabaseOpenError = mContext.getResources().getString(R.string.stb_database_select_message);
						TextView txt = new TextView(mContext);
						txt.setLayoutParams(llp);
						txt.setText(sDatabaseOpenError);
						selector = new RadioGroup(mContext);
						for(int i=0;i<ja.length();i++)
						{ 
							String path = ja.getJSONObject(i).getString("path");
							long capacity = ja.getJSONObject(i).getLong("capacity");
							String s=null;
							// Capacity is read as MB. For example, 2048 shows as "2.00 GB", while
							// 1024 is not above the limit and shows as "1024 MB".
							if(capacity>1024){
								float df=(float)capacity/1024L;
								 s=String.format("%.2f GB",df);
							}else{
								s=capacity+" MB";
							}
							RadioButton rb = new RadioButton(mContext);
							rb.setText(s);
							// The path is stored in the tag so the OK handler can read it back
							// from the checked button.
							rb.setTag(path);
							selector.addView(rb);
						}
						selector.setLayoutParams(llp);
						selector.setOrientation(LinearLayout.VERTICAL);
						
						LinearLayout baseLayout = new LinearLayout(mContext);
						baseLayout.setLayoutParams(llp);
						baseLayout.setOrientation(LinearLayout.VERTICAL);
						baseLayout.addView(txt);
						baseLayout.addView(selector);
						
						CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
						alert.setTitle(R.string.backup_error);
						alert.setContentView(baseLayout);
						alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A value of -1 means no disk was picked. The backup activity then
								// closes instead of sending setBackupDisk.
								int sid = selector.getCheckedRadioButtonId();
								if (sid != -1) {
									RadioButton rb = (RadioButton)selector.findViewById(sid);
									String path = (String)rb.getTag();
									mController.setBackupDisk(path);
									showBackupWaitDialog();
								}
								dialog.dismiss();
								if (sid==-1&&className.startsWith("com.fenvofen.sm.backup")) {
									((Activity)mContext).finish();
								}
							}
						});
						alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (className.startsWith("com.fenvofen.sm.backup")) {
									((Activity)mContext).finish();
								}
							}
						});
						alert.create().show();
					}
				} catch (JSONException e) {
					// malformed disk info: nothing to show
				}
			}
		}
	}
	
	private void showBackupWaitDialog() {
		if (mContext != null) {
			synchronized (mContext) {
				promptDialog = new SparkMobilePromptWindow(mContext);
				promptDialog.setTitle(mContext.getString(R.string.set_backup_disk_waitting));
				promptDialog.setPromptInfo(mContext.getString(R.string.set_backup_disk_waitting_message));
				promptDialog.setPositiveButtonText(mContext.getString(R.string.btn_ok));
				promptDialog.showPromptWindow();			
				// Both handlers close the wait window and remove themselves from the controller
				// before they show the result.
				mController.setCallbacks(new OtherCallback.SetBackupDiskCallback() {
					@Override
					public void setBackupDiskResult(String data) {
						promptDialog.hidePromptWindow();
						promptDialog.destoryPromptWindow();				
						// Any text that equals "true" after trimming and ignoring case counts as
						// success.
						boolean isSuc = (data.trim().toLowerCase().equals("true"));
						String template = mContext.getResources().getString(R.string.set_backup_disk_result_message);
						String successStr = mContext.getResources().getString(R.string.global_success);
						String failStr = mContext.getResources().getString(R.string.global_fail);
						String result = String.format(template, isSuc?successStr:failStr);
						mController.removeCallbacks(this);
						// Only the success path calls registerMobile again.
						mController.registerMobile();
						showBackupResultDialog(result);
					}
					@Override
					public void handleException(int errorCode) {
						promptDialog.hidePromptWindow();
						promptDialog.destoryPromptWindow();
						String template = mContext.getResources().getString(R.string.set_backup_disk_result_message);
						String failStr = mContext.getResources().getString(R.string.global_fail);
						String result = String.format(template, failStr);
						mController.removeCallbacks(this);
						showBackupResultDialog(result);
					}
				});
			}
		}
	}
	
	private void showBackupResultDialog(String msg) {
		if (mContext != null) {
			synchronized (mContext) {
				CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
				alert.setTitle(R.string.set_backup_disk_result_title);
				alert.setMessage(msg);
				alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity)mContext).finish();
						// Closes the activity and then starts it again with its own intent, so the
						// screen reloads after the disk change.
						mContext.startActivity(((Activity)mContext).getIntent());
					}
				});
				alert.create().show();
			}
		}
	}
	
	public void addLowDiskSpaceNotification() {
		if (mContext != null && (alertShownFlag & ALART_LOW_DISK_SPACE) == 0) {
			alertShownFlag |= ALART_LOW_DISK_SPACE;		
			synchronized(mContext) {
				
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(ns);
	
				int icon = R.drawable.app_launch_icon;        // icon from resources
				CharSequence text = mContext.getString(R.string.backup_disk_error_main_title);    // ticker-text
				CharSequence contentTitle = mContext.getString(R.string.backup_disk_error_title);  // expanded message title
				CharSequence contentText = mContext.getString(R.string.backup_disk_error);   // expanded message text

				long when = System.currentTimeMillis(); // notification time
				Intent intent = new Intent();
				// An empty intent is used, so tapping the notification opens no particular screen.
				// FLAG_AUTO_CANCEL removes it when it is tapped.
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);			

				Notification notification = new Notification(icon, text, when);
				// In the vibrate pattern the values alternate between wait and vibrate in
				// milliseconds: 0 wait, 100 on, 200 off, 300 on.
				notification.vibrate = new long[] { 0, 100, 200, 300 };
				notification.ledARGB = Color.RED;
				notification.ledOffMS = 300;
				notification.ledOnMS = 300;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
				notificationManager.notify(NOTIFICATION_ID, notification);
				CustomAlertDialog.Builder alert = new CustomAlertDialog(mContext).getInstance();
				alert.setTitle(contentTitle.toString());
				alert.setMessage(contentText.toString());
				alert.setPositiveButton(R.string.btn_ok, null);
				alert.create().show();
			}
		}
	}
	
	public void checkUpdate(final boolean needNoUpdateWarn) {
		mController.postUpdate("");
		new Thread(new Runnable() {
			@Override
			public void run() {	       		
				try {
		    		JSONObject jobj = CheckUpdateUtil.checkUpdate(mContext, false);
					// A null result when a warning was asked for gives the no-update alert at
					// once. Every other case waits 3 s and sends CHECK_UPDATE with the warning
					// choice in arg2.
					if (jobj == null && needNoUpdateWarn) {
						Message msg = Message.obtain();
						msg.arg1 = WARN_NO_UPDATE;
						msg.obj = jobj;
						mCheckUpdateHandler.sendMessage(msg);
					} else {
						Thread.sleep(3000);
						Message msg = Message.obtain();
						msg.arg1 = CHECK_UPDATE;
						msg.arg2 = needNoUpdateWarn?1:0;
						msg.obj = jobj;
						mCheckUpdateHandler.sendMessage(msg);
					}
				} catch (Exception e) {
	        		Log.w(TAG, "Exception : " + e.getMessage());
				}				
			}}, "Check Update Thread").start();
	}
	
    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that created this
     * GlobalAlert, and that thread shows the dialogs.
     */
    Handler mCheckUpdateHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
        	if (msg.arg1 == WARN_NO_UPDATE) {
        		showNoNeedUpdateAlert();
        	} else if(msg.arg1 == CHECK_UPDATE) {
				String appPkgName = "";
				String appName = "";
				String urlString = "";
				boolean checkUpdate = true;
				try {
					JSONObject jobj = (JSONObject)msg.obj;
					// A null object or any missing key throws here and sets checkUpdate to false.
					// The no-update alert then shows only if arg2 is 1.
					appPkgName = jobj.getString("packageName");
					appName = jobj.getString("name");
					urlString = jobj.getString("url");
				} catch (Exception e) {
					checkUpdate = false;
					e.printStackTrace();
				}	
				try {
					if (checkUpdate) {
						// The update dialog appears once, until updateContext clears the flag.
						if ((alertShownFlag & ALART_SHOW_UPDATE) == 0) {
							alertShownFlag |= ALART_SHOW_UPDATE;
							DownloadApkUtil apkUtil = new DownloadApkUtil(mContext);
							apkUtil.setDownloadInfo(appPkgName, appName, urlString);
							apkUtil.showDialog();
						}
					} else {
						if (msg.arg2==1) {
							showNoNeedUpdateAlert();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
    };
}
