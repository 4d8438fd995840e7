/*
 * Shows an update dialog and, once the user confirms, starts a DownLoadManagerThread and mirrors
 * its callbacks onto the dialog's text and progress bar. Callbacks arrive on background threads
 * and are turned into Messages for DownloadHandler, which updates the views on the thread that
 * built this object. setDownloadInfo must run before the confirm button is pressed, because it
 * creates the thread that button starts. A downloaded file is opened for install only when its
 * signatures equal those of the running app.
 */
package com.fenvofen.sm.uploadapk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.notification.SparkNotification;
import com.fenvofen.sm.setting.SMSysApplication;
import com.fenvofen.sm.view.CustomAlertDialog;

import java.io.File;
import java.util.Arrays;

public class DownloadApkUtil implements DownLoadThreadListener {

	private static final String TAG = "main";

	private DownloadManager mgr = null;

	private String appPkgName = "com.fenvofen.sm";

	private String appName = "MobileTv";

	private String urlString = "http://203.0.113.10:8080/apk/SparkMobile.apk";

	/**
	 * Created by setDownloadInfo and started at most once, by the confirm button.
	 */
	DownLoadManagerThread dThread = null;

	private TextView infoView = null;

	private ProgressBar downloadProgress = null;

	private Context mContext = null;

	private CustomAlertDialog optDialog = null;

	/**
	 * Set after the first confirm, so a second press only dismisses the dialog instead of starting
	 * the thread again, which a Thread does not allow.
	 */
	private boolean isUpdate = false;

	/**
	 * Message codes that DownloadHandler switches on.
	 */
	private static final int PEOGRESS = 0;
	private static final int FINISH = 1;
	private static final int ERROR = -1;

	private DownloadHandler downloadHandler;

	public DownloadApkUtil(Context context) {
		mContext = context;
		// Built here so it binds to the looper of the constructing thread; the view updates in
		// handleMessage run on that thread.
		downloadHandler = new DownloadHandler();
		mgr = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		createUpdateDialog();
	}

	public void setDownloadInfo(String appPkgName, String appName,
			String urlString) {
		this.appPkgName = appPkgName;
		this.appName = appName;
		this.urlString = urlString;
		dThread = new DownLoadManagerThread(mContext, this, mgr, urlString,
				appName);
	}

	public void showDialog() {

		optDialog.show();

	}

	@Override
	public void onDownFinished(boolean result, byte[] arg1, Object file) {

		Log.i(TAG, "onDownFinished===" + result);

		Message msg = new Message();
		// FINISH is posted whether result is true or false.
		msg.what = FINISH;
		downloadHandler.sendMessage(msg);
		// a failed download reports no file
		if (result && file != null && isSignedLikeThisApp((File) file)) {
			openFile((File) file);
		}

	}

	@Override
	public void onProcess(int percent, long usedTime, String pkgName) {

		Log.i(TAG, "onProcess===" + percent);
		Message msg = new Message();
		msg.what = PEOGRESS;
		Bundle bundle = new Bundle();
		bundle.putInt("progress", percent);
		msg.setData(bundle);
		downloadHandler.sendMessage(msg);

	}

	@Override
	public void onProcess(int percent, long usedTime) {
		Message msg = new Message();
		msg.what = PEOGRESS;
		Bundle bundle = new Bundle();
		bundle.putInt("progress", percent);
		msg.setData(bundle);
		downloadHandler.sendMessage(msg);
		Log.i(TAG, "onProcess===" + percent);
	}

	@Override
	public void onError(int arg1) {
		Log.i(TAG, "onError===" + arg1);

		Message msg = new Message();
		msg.what = ERROR;
		downloadHandler.sendMessage(msg);
	}

	private void createUpdateDialog() {
		final CustomAlertDialog.Builder eBuilder = new CustomAlertDialog(
				mContext).getInstance();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater
				.inflate(R.layout.update_dialog_layout, null);
		infoView = (TextView) layout.findViewById(R.id.updateDialogText);
		infoView.setText(mContext.getString(R.string.prompt_update_message));
		downloadProgress = (ProgressBar) layout
				.findViewById(R.id.updateDialogProgress);
		downloadProgress.setVisibility(View.GONE);
		eBuilder.setTitle(R.string.media_dialog_title)
				.setContentView(layout)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel dismisses the dialog, clears the notification and exits
								// the whole application.
								dialog.dismiss();
								SparkNotification.cancel();
								SMSysApplication.getInstance(
										mContext.getApplicationContext()).exit();
							}
						}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first press starts the download, hides cancel and turns the dialog
						// into a progress view. Later presses only dismiss it and leave the
						// download running in the background.
						if (!isUpdate) {
							infoView.setText(R.string.set_backup_disk_waitting);
							optDialog.setNegativeButtonShowOrHide(View.GONE);
							optDialog.setPositiveButtonText(mContext.getString(R.string.backgroup_update_apk_button));
							dThread.start();
							isUpdate = true;
						}
						dialog.dismiss();
					}
				});

		 optDialog = eBuilder.create();
		 optDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			
			
		}
		});
	}

	private class DownloadHandler extends Handler {
		public DownloadHandler() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PEOGRESS:
				downloadProgress.setVisibility(View.VISIBLE);
				// The value is a percent from 0 to 100, not a byte count.
				int bytes = msg.getData().getInt("progress");
				downloadProgress.setProgress(bytes);
				infoView.setText("Download Apk " + bytes + " %");
				break;
			case FINISH:
				downloadProgress.setVisibility(View.VISIBLE);
				infoView.setText("Download Apk Finish");
				break;
			case ERROR:
				downloadProgress.setVisibility(View.GONE);
				infoView.setText("Download Apk Fail");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Reads the archive's signatures and compares them in order with the installed app's. An
	 * unparseable archive, missing signatures or a failed lookup all return false.
	 */
	private boolean isSignedLikeThisApp(File f) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null) {
			return false;
		}
		try {
			PackageInfo self = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(self.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void openFile(File f){   
		   Intent intent = new Intent();
		// NEW_TASK lets the intent start even when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   intent.setAction(android.content.Intent.ACTION_VIEW);
		   String type = getMIMEType(f);
		   intent.setDataAndType(Uri.fromFile(f), type);
		  mContext.startActivity(intent);
		  
	}
	
	private String getMIMEType(File f){
		   String type="";
		   String fName=f.getName();
		   /* 取得扩展名*/
		   String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();
		   
		   /* 依扩展名的类型决定MimeType*/
		   if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
		      end.equals("xmf")||end.equals("ogg")||end.equals("wav")){
		    type = "audio";
		   }else if(end.equals("3gp")||end.equals("mp4")){
		    type = "video";
		   }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||
		      end.equals("jpeg")||end.equals("bmp")){
		    type = "image";
		   }else if(end.equals("apk")){
		      type = "application/vnd.android.package-archive";
		   }
		   else{
		    type="*";
		   }
		   if(!end.equals("apk")){
		   type += "/*";
		   }
		   return type;
		  }
}
