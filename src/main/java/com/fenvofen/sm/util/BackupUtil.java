/*
 * Runs a backup of selected local media entries through the controller and shows its progress,
 * success or error in a prompt window. postBackUp stores the list and opens a select dialog that
 * asks whether to delete the source files afterwards. onOkBtnClick posts the first chunk, parks
 * the rest in backupTaskMap, and the Backup callback posts those in chunks once a task id comes
 * back. getProgressInfo requests progress for the current task, and the progress callback turns
 * each reply into a Message for promptDialogHandler, which updates the dialog and deletes files
 * when asked. currentTaskId, backupPage and backupMaxPage are shared by these callbacks.
 */
package com.fenvofen.sm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupCallback;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.view.SparkMobilePromptWindow;
import com.fenvofen.sm.view.SparkMobileSelectWindow;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupUtil implements SparkMobilePromptWindow.PromptWindowInterface,
		SparkMobileSelectWindow.SelectDialogBtnListener {
	private static final String TAG = "BackupUtil";
	// context
	private Context mContext;
	// controller
	private SparkController mController;
	// prompt dialog
	private SparkMobilePromptWindow promptDialog = null;

	/**
	 * Asks whether the source files are deleted after a successful backup; its OK and cancel land
	 * in onOkBtnClick and onCancelBtnClick.
	 */
	private SparkMobileSelectWindow selectDialog;

	// server port
	private int serverPort;
	// data
	private SharedPreferences backupPref;
	/**
	 * Editor for the "backup" preferences; onPositiveButtonClick writes the per-type delete set
	 * through it.
	 */
	private SharedPreferences.Editor backupEditor;
	// 回写ui
	private BackupUtilInterface bkInterface;
	/**
	 * Scratch fields overwritten by each chanageMapToJson call, so they only hold the last item
	 * converted.
	 */
	private String crcUrl;
	private String link;
	private String urlPrefix;
	private long fileSize;
	private File file;
	private String ip;
	private BackupCallback.BackupGetListProgressCallback backupProgressCallBack = null;
	// backup call back
	private BackupCallback.Backup backUpCallback = null;
	/**
	 * Media kind: it is the URL path segment, the JSON type, the suffix of backupTaskMap keys and
	 * of the delete-set key, and it selects the delete method.
	 */
	private String type = "video";
	private List<HashMap<String, Object>> deleteList = null;
	private List<HashMap<String, Object>> backupList = null;
	// is Edit or deleteFile
	private int isEditFlag = -1;
	// 运行状态
	private boolean isRunning = false;
	/**
	 * Deletes the source files in the SUCCESS case when DODELETE was chosen.
	 */
	private ScanFile scanFile;
	/**
	 * Message codes for promptDialogHandler; PROGRESS and DODELETE share 0 but are used in
	 * different places.
	 */
	public static final int PROGRESS = 0;
	public static final int SUCESS = 1;
	public static final int ERROR = 3;
	/**
	 * Values of isEditFlag, also handed to afterEdit; DONOTHING equals the initial flag.
	 */
	public static final int DODELETE = 0;
	public static final int DONOTHING = -1;
	/**
	 * The first post carries at most firstBackupNumber list positions, each later post at most
	 * maxBackupNumber.
	 */
	private int firstBackupNumber = 10;
	private int maxBackupNumber = 50;
	/**
	 * Size of the whole posted list; the PROGRESS case compares success plus fail against it to
	 * detect the end.
	 */
	private int allBackupNumber = 0;
	/**
	 * Items waiting after the first post, keyed by currentTaskId plus type as they stand when
	 * onOkBtnClick runs; the Backup callback removes the entry under the same key.
	 */
	private HashMap<String, List<HashMap<String, Object>>> backupTaskMap;
	private String currentTaskId = "";
	private String filePath = "";
	/**
	 * Backup callbacks counted so far and the count expected: one for the first post plus one per
	 * chunk of the remainder.
	 */
	private int backupPage = 0;
	private int backupMaxPage = 0;
	/**
	 * Only handed to the prompt window constructor; 1500 unless the second constructor sets it.
	 */
	private int timer = 1500;

	public BackupUtil(Context mContext, SparkController controller, String type, BackupUtilInterface bkInterface) {
		this.mController = controller;
		this.mContext = mContext;
		this.bkInterface = bkInterface;
		this.type = type;
		init();
	}

	public BackupUtil(Context mContext, SparkController controller, String type, BackupUtilInterface bkInterface,
			int timer) {
		this.mController = controller;
		this.mContext = mContext;
		this.bkInterface = bkInterface;
		this.type = type;
		this.timer = timer;
		init();
	}

	// 回写ui
	public interface BackupUtilInterface {
		public void afterEdit(int isEditOrDelete);

		public void afterBackupFinish();
	}

	/**
	 * Detaches both callbacks that init registered with the controller and destroys the prompt
	 * window.
	 */
	public void onDestroyEditHelp() {
		// remove meta call back function
		mController.removeCallbacks(backUpCallback);
		// remove meta progress call back function
		mController.removeCallbacks(backupProgressCallBack);

		promptDialog.destoryPromptWindow();

	}

	// user initial action
	private void init() {
		// Port used in every item URL; 8080 when the preference is unset.
		serverPort = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("prefHttpServerPort", 8080);
		backupPref = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
		backupEditor = backupPref.edit();
		backupTaskMap = new HashMap<String, List<HashMap<String, Object>>>();
		scanFile = new ScanFile(mContext);
		promptDialog = new SparkMobilePromptWindow(mContext, timer, this);
		selectDialog = new SparkMobileSelectWindow(mContext, this, "delete");

		ip = Utility.getLocalIpAddress();

		urlPrefix = "http://" + ip + ":" + serverPort + "/" + type + "/";

		// Every outcome becomes a Message, so the dialog is only touched on the thread of
		// promptDialogHandler.
		backupProgressCallBack = new BackupCallback.BackupGetListProgressCallback() {

			@Override
			public void handleException(int e) {
				Message msg = new Message();
				// Clearing the task id stops getProgressInfo from requesting further progress.
				currentTaskId = "";
				msg.what = ERROR;
				String error = "" + e;
				Bundle bd = new Bundle();
				// backupError makes the handler map the numeric code to a string resource; errors
				// from the Backup callback skip that mapping.
				bd.putBoolean("backupError", true);
				bd.putString("error", error);
				msg.setData(bd);
				promptDialogHandler.sendMessage(msg);
			}

			@Override
			public void call(String progress) {
				Log.i(TAG, "progress=======" + progress);
				try {
					JSONObject json = new JSONObject(progress);
					if (json != null) {
						// Status 1 carries counters, 2 means finished; any other status, or a
						// reply that fails to parse, is ignored.
						int status = json.getInt("status");
						Message msg = new Message();
						switch (status) {
						case 1:
							// process
							msg.what = PROGRESS;
							Bundle pb = new Bundle();
							pb.putInt("successNumber", json.getInt("success"));
							pb.putInt("failNumber", json.getInt("fail"));
							pb.putString("remainTime", json.getString("remainTime"));
							pb.putString("rate", json.getString("rate"));
							pb.putString("size", json.getString("size"));
							msg.setData(pb);
							promptDialogHandler.sendMessage(msg);
							break;
						case 2:
							// end
							currentTaskId = "";
							msg.what = SUCESS;
							promptDialogHandler.sendMessage(msg);
							break;
						default:
							// nothing
						}
					}
				} catch (Exception e) {
					// nothing
				}
			}

			// callback for backing up STB local file
			@Override
			public void getListDiskEcxeptionCallback(String error) {
				Message msg = new Message();
				currentTaskId = "";
				msg.what = ERROR;
				Bundle bd = new Bundle();
				// Disk errors show a fixed message rather than a code.
				bd.putString("error", mContext.getString(R.string.backup_disk_error));
				msg.setData(bd);
				promptDialogHandler.sendMessage(msg);
			}
		};
		// set Pregress Call Back fuction
		mController.setCallbacks(backupProgressCallBack);

		// backup call back method
		backUpCallback = new BackupCallback.Backup() {

			@Override
			public void handleException(int e) {
				Log.e(TAG, "handleException========" + e);
				Message msg = new Message();
				currentTaskId = "";
				msg.what = ERROR;
				String error = "" + e;
				Bundle bd = new Bundle();
				bd.putString("error", error);
				msg.setData(bd);
				promptDialogHandler.sendMessage(msg);
			}

			@Override
			public void call(String taskId) {
				Log.e(TAG, "isGlobalAutoBackup==" + Controller.isGlobalAutoBackup);
				// Each posted chunk yields one call. A repeat of the current id only counts a page
				// and returns until backupPage reaches backupMaxPage; a new id takes the branch
				// below, which posts the parked remainder.
				String tempTaskId = taskId.trim();
				if (currentTaskId.equals(tempTaskId)) {
					backupPage++;
					if (backupPage != backupMaxPage) {
						return;
					}
				}
				// With 75 items backupMaxPage is 3: the first call brings a new id, backupPage
				// becomes 1 and the 65 parked items go out as 50 and 15; the next two calls with
				// that id raise backupPage to 2 and then 3, and the last reaches the else branch.
				if (backupPage != backupMaxPage) {
					backupPage++;
					// The key uses the id still held from onOkBtnClick, before it is replaced by
					// the new one.
					List<HashMap<String, Object>> mList = backupTaskMap.remove(currentTaskId + type);
					currentTaskId = tempTaskId;
					if (mList != null && mList.size() > 0) {
						int length = mList.size();
						// post the remaining items in chunks of maxBackupNumber
						for (int k = 0; k < length;) {
							JSONArray jAry = new JSONArray();
							int j = 0;
							for (; j < maxBackupNumber && k < length; j++) {
								HashMap<String, Object> itemMap = mList.get(k);
								if (itemMap != null) {
									// Unselected entries are skipped but still advance k, so each
									// chunk spans maxBackupNumber list positions, not selected
									// items.
									boolean isSelect = (Boolean) itemMap.get("backupItemSelect");
									if (isSelect) {
										jAry.put(chanageMapToJson(itemMap));
									}
								}
								k++;
							}
							// backup start ,save task id and call back
							mController.postBackup(jAry, filePath, currentTaskId);
						}
						Log.e(TAG, "taskId========" + tempTaskId);

					}
					// While more callbacks are due the hint shows and the positive button is
					// hidden; with a single page the window opens without them.
					if (backupPage != backupMaxPage) {
						promptDialog.setPositiveButtonShowOrHide(View.INVISIBLE);
						promptDialog.setPromptInfo(mContext.getString(R.string.prompt_info_backup_hint), 0);
					}
					promptDialog.showPromptWindow(0);
				} else {
					// All pages acknowledged, so the positive button is shown again.
					promptDialog.setPositiveButtonShowOrHide(View.VISIBLE);
				}
			}
		};

		// set call back function for backUp
		mController.setCallbacks(backUpCallback);
	}

	// post backup task
	public void postBackUp(List<HashMap<String, Object>> mList, String path) {
		// Only stores the list and path and opens the select dialog; nothing is posted until
		// onOkBtnClick.
		isEditFlag = DONOTHING;
		isRunning = true;
		filePath = path;
		selectDialog.showSelectWindow(mContext.getString(R.string.select_backup_title),
				mContext.getString(R.string.select_hint_yes), mContext.getString(R.string.select_hint_no),
				"delete");
		backupList = mList;
	}

	// get progress info
	@Override
	public void getProgressInfo() {
		// An empty id means no task is known or the last one ended, so nothing is requested.
		if (!currentTaskId.equals("")) {
			mController.getListProgress(type, currentTaskId);
		}
	}

	/**
	 * Returns null for entries whose path contains "http". If the size fails to parse, the
	 * exception is swallowed and the object comes back without crc and privacy.
	 */
	private JSONObject chanageMapToJson(HashMap<String, Object> itemMap) {
		JSONObject itemObj = null;
		try {
			// file 's image or video or audio
			crcUrl = (String) itemMap.get("backupItemDir");
			// only local files, not http
			if (!crcUrl.contains("http")) {
				itemObj = new JSONObject();
				itemObj.put("type", type);
				itemObj.put("name", itemMap.get("backupItemName"));
				// The path bytes are Base64 encoded without line breaks and appended to urlPrefix.
				link = urlPrefix + Base64.encodeToString(crcUrl.getBytes(), Base64.NO_WRAP);

				itemObj.put("url", link);
				itemObj.put("localUrl", crcUrl);
				// fall back to the local file length when no size is given
				fileSize = Long.parseLong(String.valueOf(itemMap.get("backupItemSize")));
				if (fileSize == 0) {
					file = new File(crcUrl);
					if (file.exists()) {
						fileSize = file.length();
					}
				}
				// The crc key carries the byte size computed above.
				itemObj.put("crc", fileSize);
				itemObj.put("privacy", 0);
			}
		} catch (Exception e) {
			// do nothing
		}
		return itemObj;
	}

	/**
	 * selectId is the radio button chosen in the select dialog; the post happens either way, only
	 * the delete flag depends on it.
	 */
	@Override
	public void onOkBtnClick(int selectId) {
		// do post backup
		if (backupList != null && backupList.size() > 0) {
			int mLength = backupList.size();
			// reset to init
			backupMaxPage = 0;
			backupPage = 0;
			if (mLength > 0) {
				JSONArray jAry = new JSONArray();
				// backup select item total number
				allBackupNumber = mLength;
				List<HashMap<String, Object>> listForFirstBackup;
				if (mLength > firstBackupNumber) {
					listForFirstBackup = backupList.subList(0, firstBackupNumber);
					// The remainder is a subList view of backupList, so backupList must not be
					// structurally changed before the callback posts it.
					backupTaskMap.put(currentTaskId + type, backupList.subList(firstBackupNumber, mLength));
					// Example: 75 items leave 65, ceil(65 / 50.0) is 2, plus 1 for this first post
					// gives 3.
					backupMaxPage = (int) (Math.ceil((mLength - firstBackupNumber) / (maxBackupNumber * 1.0)) + 1);
				} else {
					listForFirstBackup = backupList;
					backupMaxPage = 1;
				}
				for (int i = 0; i < listForFirstBackup.size(); i++) {
					// backupList.get(i) yields the same items as listForFirstBackup, since that
					// view starts at index 0.
					HashMap<String, Object> itemMap = backupList.get(i);
					if (itemMap != null) {
						boolean isSelect = (Boolean) itemMap.get("backupItemSelect");
						if (isSelect) {
							jAry.put(chanageMapToJson(itemMap));
						}
					}
				}
				// backup start ,save task id and call back
				mController.postBackup(jAry, filePath);
				switch (selectId) {
				case R.id.radioButtonFalse:
					isEditFlag = DONOTHING;
					break;
				case R.id.radioButtonTrue:
					isEditFlag = DODELETE;
					// backed up success,Need to delete
					deleteList = backupList;
					break;
				}
			} else {
				promptDialog.showPromptWindow(DONOTHING);
			}
		}

	}

	// callback handler
	class PromptDialogHandler extends Handler {

		/**
		 * The no-argument form binds to the looper of the thread creating BackupUtil, which must
		 * have one.
		 */
		public PromptDialogHandler() {
		}

		// handler class should be static or leaks might occur
		public PromptDialogHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// process case
			case PROGRESS:
				Bundle pb = msg.getData();
				int successNumber = pb.getInt("successNumber");
				int failNumber = pb.getInt("failNumber");
				String rate = pb.getString("rate");
				String remainTime = pb.getString("remainTime");
				String size = pb.getString("size");
				int allNumber = failNumber + successNumber;
				// Once success plus fail reaches allBackupNumber the tally is final, so the dialog
				// switches to an OK state and its callbacks are removed.
				if (allNumber == allBackupNumber) {
					promptDialog.setPromptInfo(successNumber + "/" + allBackupNumber + "( " + failNumber
							+ mContext.getString(R.string.prompt_info_backup_fail_number) + ")");
					promptDialog.setTitle(mContext.getString(R.string.prompt_title_warning));
					promptDialog.setPositiveButtonText(mContext.getString(R.string.btn_ok));
					promptDialog.setProgressBarHide();
					promptDialog.removePropmtDialogCallbacks();
				} else {
					promptDialog.setPromptInfo(successNumber + "/" + allBackupNumber + "( " + failNumber
							+ mContext.getString(R.string.prompt_info_backup_fail_number) + ")" + "\n "

							+ mContext.getString(R.string.prompt_info_backup_rate) + ": " + rate + "\n "

							+ mContext.getString(R.string.prompt_info_backup_remainTime) + " : " + remainTime + "\n "

							+ mContext.getString(R.string.prompt_info_backup_size) + " : " + size);
				}
				break;
			// process sucess
			case SUCESS:
				// backup finished
				isRunning = false;
				promptDialog.setPromptInfo(mContext.getString(R.string.prompt_info_backup_success));
				// Deletes by media type; a type other than video, image or audio deletes nothing,
				// and entries with an empty path are skipped.
				if (isEditFlag == DODELETE) {
					if (deleteList != null && deleteList.size() > 0) {
						int jsonAryLen = deleteList.size();
						String url = null;
						for (int i = 0; i < jsonAryLen; i++) {
							url = (String) deleteList.get(i).get("backupItemDir");
							if (!url.equals("")) {
								if (type.equals("video")) {
									scanFile.deleteVideoFile(url);
								} else if (type.equals("image")) {
									scanFile.deleteImageFile(url);
								} else if (type.equals("audio")) {
									scanFile.deleteAudioFile(url);
								}
							}
						}

					}
					// Cleared so a later task cannot delete these files again.
					deleteList = null;
				}
				promptDialog.hidePromptWindow();
				bkInterface.afterBackupFinish();
				promptDialog.setTitle(mContext.getString(R.string.prompt_title_sucess));
				promptDialog.setPositiveButtonText(mContext.getString(R.string.btn_ok));
				promptDialog.setProgressBarHide();
				promptDialog.removePropmtDialogCallbacks();
				break;
			// process error
			case ERROR:
				isRunning = false;
				promptDialog.setProgressBarHide();
				Bundle erData = msg.getData();
				String str = erData.getString("error");
				// "403" is matched as a substring of the error text; it only stops the dialog
				// callbacks and leaves the window as it is.
				if (str.contains(String.valueOf(403))) {
					promptDialog.removePropmtDialogCallbacks();
				} else {
					boolean backupError = erData.getBoolean("backupError");
					if (backupError) {
						str = mContext.getString(StringsUtil.getErrorMessageByCode(str));
					}
					if (!promptDialog.isDialogShowing()) {
						promptDialog.showPromptWindow(DONOTHING);
					}
					promptDialog.setTitle(mContext.getString(R.string.prompt_title_error));
					promptDialog
							.setPromptInfo(mContext.getString(R.string.backup_erorr_message) + str);
					promptDialog.setPositiveButtonText(mContext.getString(R.string.btn_ok));
					promptDialog.removePropmtDialogCallbacks();
				}
				break;
			}
		}
	}

	/**
	 * Initialized with the fields, before any constructor body runs, so the callbacks built in
	 * init can already post to it.
	 */
	private PromptDialogHandler promptDialogHandler = new PromptDialogHandler();

	@Override
	public void onCancelBtnClick() {
		bkInterface.afterEdit(DONOTHING);
	}

	@Override
	public void onPositiveButtonClick() {
		// isRunning drops to false in the SUCCESS and ERROR cases, so after those the button does
		// nothing here.
		if (isRunning) {
			if (isEditFlag == DODELETE) {
				// copy the stored set, the returned instance must not be modified
				Set<String> deleteSet = new HashSet<String>(
						backupPref.getStringSet(type + "deleteSet", new HashSet<String>()));
				// Stores the current task id in the set saved under type plus "deleteSet"; apply
				// writes in the background.
				deleteSet.add(currentTaskId.trim());
				backupEditor.putStringSet(type + "deleteSet", deleteSet);
				backupEditor.apply();
			}
			bkInterface.afterEdit(isEditFlag);
		}
	}
}
