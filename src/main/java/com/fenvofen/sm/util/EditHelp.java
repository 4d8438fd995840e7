/*
 * Runs delete, download and public/private changes on a list of backup items, where each item is a
 * map holding a selection flag, an id, a URL and a size. Each post method gathers the selected
 * items, shows the prompt window and passes the work to SparkController or to a new
 * HTTPDownloadSaveDB. Delete and privacy results come back through the callbacks registered in
 * init. Download progress is polled through getProgressInfo. Every outcome becomes a Message for
 * PromptDialogHandler, which updates the window. popupPosition (1 download, 2 delete, 3 privacy)
 * tells the callbacks and the handler which operation is active, and afterEdit reports results to
 * the owner.
 */
package com.fenvofen.sm.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupCallback;
import com.fenvofen.sm.db.DownloadDatabaseAdapter;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.view.SparkMobilePromptWindow;
import com.fenvofen.sm.view.SparkMobileSelectWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备份相册修改辅助类
 */
public class EditHelp implements SparkMobilePromptWindow.PromptWindowInterface,
		SparkMobileSelectWindow.SelectDialogBtnListener {
	private static final String TAG = "EditHelp";
	public static final int DODELETE = 0;
	public static final int DODOWNLOAD = 2;
	public static final int DOPRIVATE = 1;
	/**
	 * DOPUBLIC and DOPRIVATE are the flag values passed to afterEdit after a privacy change;
	 * DOPUBLIC shares the value 0 with DODELETE.
	 */
	public static final int DOPUBLIC = 0;
	public static final int DONOTHING = -1;
	/**
	 * These four values are the Message.what codes that PromptDialogHandler switches on; a Message
	 * that never gets a what set also reads as PROGRESS.
	 */
	public static final int PROGRESS = 0;
	public static final int SUCESS = 1;
	public static final int DOWNLOADFINISH = 2;
	public static final int ERROR = 3;

	private SparkController mController;
	private Context mContext;
	// 1: download, 2: delete, 3: privacy
	private int popupPosition = 0;
	private SparkMobilePromptWindow promptDialog = null;
	private SparkMobileSelectWindow selectDialog;
	/**
	 * Handed to the prompt window's constructor; it stays 1500 unless the five-argument
	 * constructor overrides it.
	 */
	private int timer = 1500;
	int index = 0;
	private DownloadDatabaseAdapter downLoadDatabaseAdapter = null;
	private HTTPDownloadSaveDB downLoadSaveDb = null;
	private BackupHelpInterface bkInterface;
	private String type = "video";
	private BackupCallback.Delete deleteCallback = null;
	private BackupCallback.SetPrivacy privacyCallback = null;
	private List<HashMap<String, Object>> backupList=null;
	/**
	 * Holds DOPUBLIC or DOPRIVATE after a privacy choice, and keeps that value for later delete
	 * confirmations, which also report it.
	 */
	private int isEditFlag = DONOTHING;
	/**
	 * Set by every post method and cleared by SUCESS, ERROR or DOWNLOADFINISH;
	 * onPositiveButtonClick only reports while it is true.
	 */
	private boolean isRunning=false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds EditHelp, so
	 * construction must happen on a Looper thread, and every callback result is then handled on
	 * that thread.
	 */
	private PromptDialogHandler promptDialogHandler=new PromptDialogHandler();

	public EditHelp(Context context, SparkController mController, String type,
			BackupHelpInterface bkInterface) {
		this.mController = mController;
		mContext = context;
		this.bkInterface = bkInterface;
		this.type = type;
		// init comes last because it reads mContext, timer and mController, which must already be
		// assigned.
		init();
	}

	public EditHelp(Context context, SparkController mController, String type,
			BackupHelpInterface bkInterface, int timer) {
		this.mController = mController;
		mContext = context;
		this.bkInterface = bkInterface;
		this.type = type;
		this.timer = timer;
		init();
	}

	/**
	 * 移除各种监听器防止内存泄露
	 */
	public void onDestroyEditHelp() {
		// Unregisters both controller callbacks that init registered, so results that arrive later
		// no longer reach this object.
		mController.removeCallbacks(deleteCallback);
		mController.removeCallbacks(privacyCallback);
		promptDialog.destoryPromptWindow();
	}

	private void init() {
		// Passing this makes the window call back into getProgressInfo and onPositiveButtonClick.
		promptDialog = new SparkMobilePromptWindow(mContext, timer, this);
		selectDialog = new SparkMobileSelectWindow(mContext, this, "private");
		deleteCallback = new BackupCallback.Delete() {

			@Override
			public void handleException(int retCode) {
				Log.e(TAG, "error=" + retCode);
				Message msg=new Message();
				msg.what=ERROR;
				Bundle bundle=new Bundle();
				// The numeric code is sent as text so the ERROR branch can match "400", "405" or
				// any text that contains "403".
				bundle.putString("error", retCode+"");
				msg.setData(bundle);
				promptDialogHandler.sendMessage(msg);

			}

			@Override
			public void call(int sucCount) {
				Message msg=new Message();
				// A count of zero is reported as an error with the localized delete-failure text;
				// afterEdit is called with DONOTHING in both cases.
				if (sucCount > 0) {
					msg.what=SUCESS;
				}else{
					msg.what=ERROR;
					Bundle bundle=new Bundle();
					bundle.putString("error", mContext.getString(R.string.toast_info_delete_fail));
					msg.setData(bundle);
				}
				promptDialogHandler.sendMessage(msg);
				bkInterface.afterEdit(popupPosition, DONOTHING);
				

			}
		};
		mController.setCallbacks(deleteCallback);
		privacyCallback = new BackupCallback.SetPrivacy() {

			@Override
			public void handleException(int retCode) {
				Log.e(TAG, "error=" + retCode);
				Message msg=new Message();
				msg.what=ERROR;
				Bundle bundle=new Bundle();
				bundle.putString("error", retCode+"");
				msg.setData(bundle);
				promptDialogHandler.sendMessage(msg);
			}

			@Override
			public void call(int sucCount) {
				Message msg=new Message();
				// The success count is not checked here, and afterEdit receives the choice that
				// onOkBtnClick stored in isEditFlag.
				msg.what=SUCESS;
				promptDialogHandler.sendMessage(msg);
				bkInterface.afterEdit(popupPosition, isEditFlag);
			}
		};
		mController.setCallbacks(privacyCallback);
		// This adapter is later handed to each HTTPDownloadSaveDB that postDownLoad creates.
		downLoadDatabaseAdapter = mController.getDBAdapter();
	}

	/**
	 * 删除
	 * 
	 * @param dataList
	 */
	public void postDelete(List<HashMap<String, Object>> dataList) {
		isRunning=true;
		// Both fields are set before the null check, so a null or empty list leaves isRunning true
		// with no window and no afterEdit call.
		popupPosition = 2;
		if (dataList != null && dataList.size() > 0) {
			List<String> deleteUrlList = new ArrayList<String>();
			int dataSize = dataList.size();
			for (int i = 0; i < dataSize; i++) {
				HashMap<String, Object> itemMap = dataList.get(i);
				if (itemMap != null) {
					Object selectObj = itemMap.get("backupItemSelect");
					if (selectObj != null) {
						boolean isSelect = (Boolean) selectObj;
						if (isSelect) {
							// Only items whose selection flag is true are collected; their ids are
							// what the controller deletes.
							deleteUrlList.add((String)itemMap.get("backupItemId"));
						}
					}
				}
			}
			if (deleteUrlList.size() > 0) {
				Log.i(TAG,"delet===" +  deleteUrlList);
				promptDialog.setPromptInfo(
						mContext.getString(R.string.prompt_info_delete), 0);
				promptDialog.showPromptWindow(2);
				// The result arrives later through deleteCallback, not as a return value.
				mController.postDelete(deleteUrlList);
			} else {
				// When nothing is selected, the window is shown with DONOTHING and the owner is
				// told right away, so the controller is never called.
				promptDialog.showPromptWindow(DONOTHING);
				bkInterface.afterEdit(popupPosition, DONOTHING);
			}

		}
	}

	/**
	 * 下载备份
	 * 
	 * @param dataList
	 */
	public void postDownLoad(List<HashMap<String, Object>> dataList) {
		isRunning=true;
		popupPosition = 1;
		if (dataList != null && dataList.size() > 0) {
			HashMap<String, String> dowmLoadMap = new HashMap<String, String>();
			int dataSize = dataList.size();
			for (int i = 0; i < dataSize; i++) {
				HashMap<String, Object> itemMap = dataList.get(i);
				if (itemMap != null) {
					boolean isSelect = (Boolean) itemMap.get("backupItemSelect");
					if (isSelect) {
						String url = (String) itemMap.get("backupItemUrl");
						// The local path comes from the URL minus its last extension, decoded by
						// getFilePathFromBase64 and mapped by covertTempUrl, so for "abc.mp4" only
						// "abc" is decoded.
						String targetDri=FileUtil.covertTempUrl(
								StringsUtil.getFilePathFromBase64(url.substring(0,url.lastIndexOf("."))), type);
						if (!targetDri.equals("")) {
							File tgFile=new File(targetDri);
							// Only items with no local copy, or an empty one, are queued; the map
							// is keyed by URL, so a URL listed twice downloads once.
							if(!(tgFile.exists()&&tgFile.length()>0)){//本地缓存文件无效，则下载该文件
								dowmLoadMap.put(url,
										(String) itemMap.get("backupItemSize"));
							}	
						}
					}
				}
			}
			if (dowmLoadMap.size() > 0) {
				promptDialog.setPromptInfo(
						mContext.getString(R.string.prompt_info_backup), 0);
				promptDialog.showPromptWindow(1);
				// Progress is not pushed back from the downloader; the prompt window calls
				// getProgressInfo, which reads this object's list.
				downLoadSaveDb = new HTTPDownloadSaveDB(downLoadDatabaseAdapter,dowmLoadMap, type, mContext);
			} else {
				promptDialog.showPromptWindow(DONOTHING);
				bkInterface.afterEdit(popupPosition, DONOTHING);
			}
		}
	}

	/**
	 * 设为私有
	 */
	public void postPrivate(List<HashMap<String, Object>> dataList) {
		isRunning=true;
		popupPosition = 3;
		// This only opens the choice dialog; the work happens in onOkBtnClick or onCancelBtnClick,
		// which read backupList.
		selectDialog.showSelectWindow(
				mContext.getString(R.string.select_privacy_title),
				mContext.getString(R.string.select_hint_public),
				mContext.getString(R.string.select_hint_private), "private");
		this.backupList=dataList;

	}

	@Override
	public void getProgressInfo() {
		// Only downloads are polled; delete and privacy results arrive through their callbacks.
		// Any exception while polling, including no downloader existing yet, is shown as an ERROR.
		switch (popupPosition) {
		case 1:
			try {
				JSONArray downLoadAry = downLoadSaveDb.getList();
				updateProgressDialog(downLoadAry);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg=new Message();
				msg.what=ERROR;
				Bundle bundle=new Bundle();
				bundle.putString("error", e.getMessage() != null ? e.getMessage() : e.toString());
				msg.setData(bundle);
				promptDialogHandler.sendMessage(msg);
			}
			break;
		}

	}

	/**
	 * Each entry carries status (-1 failed, 1 done), progress and crc; crc is summed as the total
	 * even for failed entries, but their progress is not. For example, with crc 100 and 300,
	 * progress 50 (status 0) and 300 (status 1), the total is 350/400, giving 87%.
	 */
	private void updateProgressDialog(JSONArray jsonAry) {
		try {
			if (jsonAry != null && jsonAry.length() > 0) {
				int len = jsonAry.length();
				int sucessNum = 0;
				int failNum = 0;
				long allSize = 0;
				long downLoadSize = 0;
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject2 = (JSONObject) jsonAry.opt(i);
					if (jsonObject2 != null) {
						int status = jsonObject2.getInt("status");
						if (status == -1) {
							failNum++;
						} else {
							if (status == 1) {
								sucessNum++;
							}
							downLoadSize += jsonObject2.getInt("progress");
						}
						allSize += jsonObject2.getInt("crc");
					}
				}
				Message msg=new Message();
				if (allSize > 0) {
					// The multiplication is done in long before the cast, so large byte counts do
					// not overflow int.
					int progress = (int) (100 * downLoadSize / allSize);
					msg.what=PROGRESS;
					Bundle bundle=new Bundle();
					bundle.putString("progress", progress+"%");
					msg.setData(bundle);
					Log.i(TAG, "back up progress==" + progress + "   fail="
							+ failNum + " sucess=" + sucessNum + "  all=" + len
							+ " down=" + downLoadSize + " allsize=" + allSize);
				}
				// These checks run in order: all done replaces PROGRESS with SUCESS, and all
				// finished with at least one failure becomes ERROR "-1" and tells the owner.
				if (sucessNum == len) {
					msg.what=SUCESS;
				} else if (sucessNum + failNum == len) {
					msg.what=ERROR;
					Bundle bundle=new Bundle();
					bundle.putString("error", "-1");
					msg.setData(bundle);
					bkInterface.afterEdit(popupPosition, DONOTHING);
				} else if (allSize == 0) {
					return;
				}
				promptDialogHandler.sendMessage(msg);
			} else {
				Message msg=new Message();
				msg.what=SUCESS;
				promptDialogHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOkBtnClick(int checkedId) {
		// A null or empty stored list does nothing, and afterEdit is not called.
		if (backupList != null&& backupList.size() > 0) {
			int dataSize = backupList.size();
			if (dataSize > 0) {
				List<String> idList=new ArrayList<String>();
				for (int i = 0; i < dataSize; i++) {// 判断是否有选择项要处理
					HashMap<String, Object> itemMap = backupList.get(i);
					if (itemMap != null) {
						Object isSelect = itemMap.get("backupItemSelect");
						if (isSelect != null) {
							if ((Boolean) isSelect) {
								String id = (String) itemMap.get("backupItemId");
								idList.add(id);
							}
						}
					}
				}
				// The prompt is shown and the controller is called even if no item is selected, in
				// which case it gets an empty id list.
				promptDialog.setPromptInfo(
						mContext.getString(R.string.prompt_info_privacy), 0);
				promptDialog.showPromptWindow(3);
				Log.i(TAG, "checked id==" + checkedId);
				// Any checked id other than these two buttons leaves isEditFlag unchanged and
				// calls neither setter, but the prompt stays open.
				switch (checkedId) {
				case R.id.radioButtonTrue:
					isEditFlag = DOPUBLIC;
					mController.setPublic(idList);
					break;
				case R.id.radioButtonFalse:
					isEditFlag = DOPRIVATE;
					mController.setPrivate(idList);
					break;
				}
			} else {
				promptDialog.showPromptWindow(DONOTHING);
				bkInterface.afterEdit(popupPosition, DONOTHING);
			}
		}
		
	}

	@Override
	public void onCancelBtnClick() {
		// isRunning stays true here, so a later positive click would still report.
		bkInterface.afterEdit(popupPosition, DONOTHING);

	}

	@Override
	public void onPositiveButtonClick() {
		// This only reports when the button is pressed before a SUCESS, ERROR or DOWNLOADFINISH
		// message has cleared isRunning.
		if(isRunning){
			switch (popupPosition) {
			case 1:
				bkInterface.afterEdit(popupPosition, DONOTHING);
				break;
			case 2:
				bkInterface.afterEdit(popupPosition, isEditFlag);
				break;
			case 3:
				bkInterface.afterEdit(popupPosition, isEditFlag);
				break;
			}
		}
		
	}

	/**
	 * 备份修改结束回调接口
	 */
	public interface BackupHelpInterface {
		/**
		 * resultCode receives popupPosition (1, 2 or 3), and flag receives DONOTHING, DOPUBLIC or
		 * DOPRIVATE.
		 */
		void afterEdit(int resultCode, int flag);
	}
	
	/**
	 * This is an inner class so that it can read popupPosition, promptDialog and mContext from the
	 * enclosing EditHelp.
	 */
	class PromptDialogHandler extends Handler{
		
		public PromptDialogHandler() {
		}
		public PromptDialogHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS:
				String progress = msg.getData().getString("progress");
				// Only downloads show a percentage; PROGRESS does nothing for the other
				// operations.
				switch (popupPosition) {
				case 1:// 下载
					promptDialog.setPromptInfo(mContext.getString(
							R.string.prompt_info_download_pre)
							+ progress);
					break;
				}
				
				break;
			case SUCESS:
				isRunning = false;
				switch (popupPosition) {
				case 1:
					promptDialog.setPromptInfo(mContext.getString(
							R.string.prompt_info_download_success));
					// Only downloads call afterEdit on success here; the delete and privacy
					// callbacks have already done it.
					bkInterface.afterEdit(popupPosition, DONOTHING);
					break;
				case 2:
					promptDialog.setPromptInfo(mContext.getString(
							R.string.prompt_info_delete_success));
					break;
				case 3:
					promptDialog.setPromptInfo(mContext.getString(
							R.string.prompt_info_privacy_success));
					break;

				}
				promptDialog.setTitle(mContext
						.getString(
						R.string.prompt_title_sucess));
				promptDialog.setPositiveButtonText(mContext.getString(R.string.btn_ok));
				promptDialog.setProgressBarHide();
				promptDialog.removePropmtDialogCallbacks();
				break;
			case DOWNLOADFINISH:
				isRunning = false;
				Bundle data = msg.getData();
		        String url = data.getString("url");
		        String localFileDir = data.getString("localFileDir");
		        // The target is built as in postDownLoad, but from the full URL without removing
		        // the extension; a failed copy is only logged.
		        String targetUrl=FileUtil.covertTempUrl(
						StringsUtil.getFilePathFromBase64(url), type);
		        try {
					FileUtil.copyFile(localFileDir, targetUrl);
				} catch (IOException e) {//文件复制异常不影响用户操作
					e.printStackTrace();
				}
		        break;
			case ERROR:
				isRunning = false;
				String error = msg.getData().getString("error");
				// Any error text that contains "403", such as "1403", only removes the window's
				// callbacks and shows no error text.
				if (error.contains(String.valueOf(403))) {
					promptDialog.removePropmtDialogCallbacks();
				} else {
					promptDialog.setProgressBarHide();
					// The window is reopened if it was closed, so the error stays visible.
					if(!promptDialog.isDialogShowing()){
						promptDialog.showPromptWindow(DONOTHING);
					}
					promptDialog.setTitle(mContext
							.getString(R.string.prompt_title_error));
					
					// Only 400 and 405 are turned into localized text; other codes, including "-1"
					// from progress polling, are appended as they are.
					if(error.equals("400")){
						error=mContext.getString(R.string.backup_connect_erorr);
					}else if(error.equals("405")){
						error=mContext.getString(R.string.backup_usb_erorr);
					}
					promptDialog.setPromptInfo(mContext
							.getString(R.string.backup_erorr_message)+error );// 错误信息
					promptDialog.setPositiveButtonText(mContext
							.getString(R.string.btn_ok));
					promptDialog.removePropmtDialogCallbacks();
				}
				break;

			}
		}
		
	}

}
