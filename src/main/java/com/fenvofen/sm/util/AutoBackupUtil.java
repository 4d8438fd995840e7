/*
 * Backs up new or changed photo and video files from the folders saved in the "backup"
 * preferences, by asking a remote receiver to fetch them from this device's HTTP server.
 * goToBackUp scans each folder and compares its modification time with the time saved under
 * "folder&type". It turns newer files into JSON entries with a Base64 download URL and posts the
 * first maxBackupNumber of them; the rest wait in backupTaskMap. When the receiver answers with a
 * new task id, the Backup callback saves the folder times, posts the waiting entries under that id
 * and starts statusRunnable, which polls progress once a second. The callbacks turn replies into
 * messages for PromptDialogHandler, which stops polling, shows a toast and, on most errors, drops
 * the saved folder times so the next run lists those files again.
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
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupCallback;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBackupUtil {
    /**
     * Message codes that the callbacks send to promptDialogHandler; they must match the cases in
     * its handleMessage.
     */
    private static final int PROGRESS = 0;
    private static final int SUCESS = 1;
    private static final int ERROR = 3;
    private  final String TAG = "autobackup";
    private SparkController mController;
    private Context mContext;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Folder paths to scan, loaded from the "backup" preferences in init and loaded again at the
     * start of each goToBackUp.
     */
    public static Set<String> backUpPhotoPath = null;
    public static Set<String> backUpVideoPath = null;
    /**
     * Holds the entries still to be posted, under the key currentTaskId+"temp". It is replaced
     * with an empty map once a new task id arrives, and being static it is shared by every
     * instance.
     */
    private static HashMap<String, Object> backupTaskMap;
    /**
     * Pending folder times keyed "folder&type", filled during a scan and written to the
     * preferences only when a new task id arrives. It is cleared on success, and on a reported
     * error its keys are removed from the preferences.
     */
    private static HashMap<String, Long> lastModifedTask;
    /**
     * Scratch value for the folder being scanned in scanChanageDir; only lastModifedTask keeps a
     * time for each folder.
     */
    private static long lastModifiedTime;
    String urlPrefix;
    File file;
    long fileSize;
    String crcUrl;
    String link;
    /**
     * Read from the "backup" preferences in init and copied into the privacy field of every entry.
     */
    private int privacy = 0;
    private String ip;
    private int serverPort = 0;

    /**
     * Delay in milliseconds before the first progress poll after a task starts; later polls come
     * every 1000 ms from statusRunnable.
     */
    private int timer = 2000;
    JSONArray videoJsonAry = new JSONArray();
    JSONArray photoJsonAry = new JSONArray();
    /**
     * Entries built by covertUrlsToBackupJsonAry for the current run; cleared at the start of each
     * goToBackUp.
     */
    private List<JSONObject> backupList;
    int index = 0;
    /**
     * Empty when no task is running, and getProgressInfo polls only while it holds an id. Every
     * success and error path in the callbacks resets it to empty.
     */
    private String currentTaskId = "";
    private BackupCallback.Backup backUpCallback = null;
    private BackupCallback.BackupGetListProgressCallback backupProgressCallBack = null;
    /**
     * Largest number of entries sent in one postBackup call.
     */
    private int maxBackupNumber = 30;
    private int allBackupNumber = 0;

    private AutoBackupInterface autoBackupInterface;
    public AutoBackupUtil(Context context){
        init(context);
    }
    public AutoBackupUtil(Context context , AutoBackupInterface backupInterface){
        autoBackupInterface = backupInterface;
        init(context);
    }
    /**
     * Loads the saved folders and settings, builds the URL prefix, creates both controller
     * callbacks and registers them. mController may be null here, in which case goToBackUp fetches
     * it later.
     */
    private void init(Context context){
        mContext = null;
        mContext = context;
        preferences = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
        editor = preferences.edit();
        backupTaskMap = new HashMap<String, Object>();
        backupList = new ArrayList<JSONObject>();
        backUpPhotoPath = preferences.getStringSet("backUpPhotoPath", new HashSet<String>());
        backUpVideoPath = preferences.getStringSet("backUpVideoPath", new HashSet<String>());
        mController = SparkRemoteControlService.getController(mContext);
        // Port of the local HTTP server that serves the files; 8080 when no value is saved.
        serverPort = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                "prefHttpServerPort", 8080);
        privacy = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE).getInt("privacy", 0);
        ip = Utility.getLocalIpAddress();
        urlPrefix = "http://" + ip + ":" + serverPort;

        // Handles replies to getListProgress and disk errors. Each outcome becomes a message for
        // promptDialogHandler, so the toasts and preference edits run on the thread that handler
        // was created on.
        backupProgressCallBack = new BackupCallback.BackupGetListProgressCallback() {
            @Override
            public void handleException(int code) {
                Message msg = new Message();
                currentTaskId = "";
                msg.what = ERROR;
                String error = "" + code;

                Bundle data = new Bundle();
                // Only this callback turns 405 into text. The ERROR handler matches that text as
                // well as the plain code strings.
                if (code == 405) {
                    error = "Not found disk!";
                }
                data.putString("error", error);
                msg.setData(data);
                promptDialogHandler.sendMessage(msg);
            }

            @Override
            public void call(String result) {
                Log.e(TAG, "progress=======" + result);
                Message msg = null;
                try {
                    // Status 1 carries running counts of succeeded and failed files, and status 2
                    // marks the task as finished. Other statuses and empty replies send nothing. A
                    // reply that does not parse or lacks a field ends in the catch and is reported
                    // as an error.
                    if (result != null && !result.trim().equals("")) {
                        JSONObject res = new JSONObject(result);
                        if (res != null) {
                            int status = res.getInt("status");
                            msg = new Message();
                            switch (status) {
                                case 1:
                                    msg.what = PROGRESS;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("successNumber", res.getInt("success"));
                                    bundle.putInt("failNumber", res.getInt("fail"));
                                    msg.setData(bundle);
                                    promptDialogHandler.sendMessage(msg);
                                    break;
                                case 2:
                                    currentTaskId = "";
                                    msg.what = SUCESS;
                                    promptDialogHandler.sendMessage(msg);
                                    break;
                            }
                        }
                    }
                } catch (Exception e1) {
                    msg = new Message();
                    currentTaskId = "";
                    msg.what = ERROR;
                    Bundle data = new Bundle();
                    data.putString("error", e1.getMessage() != null ? e1.getMessage() : e1.toString());
                    msg.setData(data);
                    promptDialogHandler.sendMessage(msg);
                }
            }

            @Override
            public void getListDiskEcxeptionCallback(String result) {
                Message msg = new Message();
                currentTaskId = "";
                msg.what = ERROR;
                Bundle data = new Bundle();
                data.putString("error", mContext.getString(R.string.backup_disk_error));
                msg.setData(data);
                promptDialogHandler.sendMessage(msg);
            }
        };
        // Receives the receiver's answer to postBackup, which is the task id as text.
        backUpCallback = new BackupCallback.Backup() {
            @Override
            public void handleException(int code) {
                Log.e(TAG, "handleException========" + code);
                Message msg = new Message();
                currentTaskId = "";
                msg.what = ERROR;
                Bundle data = new Bundle();
                data.putString("error", "" + code);
                msg.setData(data);
                promptDialogHandler.sendMessage(msg);
            }

            @Override
            public void call(String result) {
                Log.e(TAG, "isGlobalAutoBackup==" + Controller.isGlobalAutoBackup);
                // Replies are ignored while global auto backup is off. A repeated id is also
                // ignored, so a second reply for the same task does not post the waiting entries
                // twice.
                if (Controller.isGlobalAutoBackup) {
                    result = result.trim();
                    if (!currentTaskId.equals(result)) {
                        // Folder times are saved only once the receiver answers with a new task
                        // id. Each key gets the time its folder had when it was scanned.
                        if (lastModifedTask != null && lastModifedTask.size() > 0) {
                            for (String key : lastModifedTask.keySet()) {
                                editor.putLong(key, lastModifedTask.get(key));
                            }
                            editor.apply();
                        }
                        // Read before currentTaskId changes, since goToBackUp stored the waiting
                        // entries under the id that was current at that time.
                        List<JSONObject> oldBackupList = (List<JSONObject>)backupTaskMap.get(currentTaskId+"temp");
                        currentTaskId = result;
                        // post the entries left over from the previous task in chunks of maxBackupNumber
                        if(oldBackupList!=null&&oldBackupList.size()>0){
                            int backupListSize = oldBackupList.size();
                            int index = 0;
                            // Example: 45 waiting entries go out as one chunk of 30 (indexes 0 to
                            // 29) and one of 15. The inner loop breaks as soon as index reaches
                            // the list size, so the last chunk can be shorter.
                            while(index<backupListSize){
                                int partitionSize = 0;
                                JSONArray jsonArray = new JSONArray();
                                while (partitionSize<maxBackupNumber){
                                    jsonArray.put(oldBackupList.get(index));
                                    partitionSize++;
                                    index++;
                                    if(index>=backupListSize){
                                        break;
                                    }
                                }
                                // This form sends currentTaskId with the chunk, unlike the first
                                // post in goToBackUp, which has no id.
                                mController.postBackup(jsonArray, mContext.getString(R.string.defalut_file_name_value), currentTaskId, 1);
                            }
                            Log.e(TAG, "taskId========" + result);
                        }
                        if (autoBackupInterface != null) {
                            autoBackupInterface.onBackupBtnAvailable();
                        }
                        Log.e(TAG, "start backup======");
                        Toast.makeText(mContext, mContext.getString(R.string.toast_info_start_backup), Toast.LENGTH_SHORT).show();
                        // show progress
                        backupTaskMap = null;
                        backupTaskMap = new HashMap<String, Object>();
                        // Removing before posting leaves only one pending runnable; the first poll
                        // comes after timer ms.
                        if (statusHandler != null) {
                            statusHandler.removeCallbacks(statusRunnable);
                            statusHandler.postDelayed(statusRunnable, timer);
                        }
                    }
                }
            }
        };
        // tag 1: the replies to this class's requests (what + 10000) reach only its callbacks
        backupProgressCallBack.settag(1);
        backUpCallback.settag(1);
        if (mController != null) {
            mController.setCallbacks(backupProgressCallBack);
            mController.setCallbacks(backUpCallback);
        }
    }
    public void goToBackUp(boolean isTimer) {
        // Nothing is done until a receiver host is known.
        if (SparkRemoteControlService.HOST == null || SparkRemoteControlService.HOST.equals("")) {
            return;
        }
        // When init found no controller, it is fetched now and the callbacks are registered
        // through onResume.
        if (mController == null) {
            mController = SparkRemoteControlService.getController(mContext);
            if (mController == null) {
                return;
            }
            onResume();
        }
        // Reloaded so that folders added or removed since init are scanned.
        backUpPhotoPath = preferences.getStringSet("backUpPhotoPath", new HashSet<String>());
        backUpVideoPath = preferences.getStringSet("backUpVideoPath", new HashSet<String>());
        // A new map for each run, so keys from an earlier run that were not yet saved are no
        // longer saved or removed.
        lastModifedTask = new HashMap<String, Long>();
        // Each call also fills lastModifedTask for the folders whose time differs from the saved
        // one.
        String updatePhotoUrls = scanChanageDir(backUpPhotoPath, "image");
        String updateVideoUrls = scanChanageDir(backUpVideoPath, "video");
        Log.d(TAG,"updatePhotoUrls===" + updatePhotoUrls);
        Log.d(TAG,"updateVideoUrls===" + updateVideoUrls);
        videoJsonAry = null;
        photoJsonAry = null;
        try {
            // Cleared here because the two conversions below append to it.
            backupList.clear();
            covertUrlsToBackupJsonAry(updatePhotoUrls, "image");
            covertUrlsToBackupJsonAry(updateVideoUrls, "video");

            if (backupList != null && backupList.size() > 0) {
                if (autoBackupInterface != null) {
                    autoBackupInterface.onBackupBtnUnAvailable();
                }
                Toast.makeText(mContext,mContext.getString(R.string.toast_info_prepare_backup),Toast.LENGTH_SHORT).show();
                JSONArray jsonArray = new JSONArray();
                List<JSONObject> data = new ArrayList<JSONObject>();
                allBackupNumber = backupList.size();
                // Example: with 75 entries, indexes 0 to 29 are posted now and 45 are kept for the
                // Backup callback, which posts them once the task id arrives.
                if(allBackupNumber>maxBackupNumber){
                    data = backupList.subList(0,maxBackupNumber);
                    // This is a copy of the tail of backupList, so backupList may be cleared or
                    // added to before these entries are posted.
                    backupTaskMap.put(currentTaskId+"temp" ,new ArrayList<JSONObject>(backupList.subList(maxBackupNumber,allBackupNumber)));
                }else{
                    data = backupList;
                }
                int len = data.size();
                for (int i = 0; i < len; i++) {
                    jsonArray.put(data.get(i));
                }
                // Posted without a task id; the receiver's reply brings the new id to
                // backUpCallback.call.
                mController.postBackup(jsonArray, mContext.getString(R.string.defalut_file_name_value), 1);
            } else {
                // With no changed files nothing is posted, and the folder times in lastModifedTask
                // stay unsaved, so those folders are scanned again on the next run.
                Toast.makeText(mContext,mContext.getString(R.string.toast_info_backup_no_file),Toast.LENGTH_SHORT).show();
                if (autoBackupInterface != null) {
                    autoBackupInterface.onBackupBtnAvailable();
                }
            }

        } catch (Exception exx) {
            exx.printStackTrace();
        }
    }

    /**
     * Returns the comma-joined paths of new or changed files in all given folders that exist, or
     * an empty string. A folder is read again only when its lastModified differs from the time
     * saved under "folder&type". When no time is saved, the default 0 makes every file count.
     */
    public String scanChanageDir(Set<String> backUpPath, String type) {
        String urls = "";
        if (backUpPath != null && backUpPath.size() > 0) {
            StringBuffer updateUrls = new StringBuffer();
            for (String fileDir : backUpPath) {
                StringBuffer fileSb = null;
                File dirFile = new File(fileDir);
                if (dirFile.exists()) {
                    lastModifiedTime = dirFile.lastModified();
                    long lastSaveTime = preferences.getLong(fileDir + "&" + type, 0l);
                    Log.d(TAG, "url=" + fileDir + " m=" + lastModifiedTime + " s=" + lastSaveTime);
                    if (lastModifiedTime != lastSaveTime) {
                        try {
                            fileSb = new StringBuffer();
                            // Each folder adds its list plus a comma, e.g. "a.jpg,b.jpg," then
                            // "c.jpg,". The last comma is cut off below.
                            updateUrls.append(getLastModifiedFilesName(fileSb, fileDir, lastSaveTime, type) + ",");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The time is recorded even if listing failed, and it is saved when the
                        // next task id arrives.
                        lastModifedTask.put(fileDir + "&" + type, lastModifiedTime);
                    }
                }
            }
            if (updateUrls != null && !updateUrls.equals("") && updateUrls.length() > 0) {
                urls = updateUrls.substring(0, updateUrls.length() - 1);
            }
        }
        return urls;

    }

    /**
     * Asks the controller for the folder's image or video list and keeps each path whose
     * dateModified, in seconds, times 1000 is at or after the given millisecond time. Returns
     * these paths comma-joined, or an empty string when the path is not a folder, the folder is
     * empty or no file qualifies. The lastModifiedTime parameter is the saved time passed in by
     * scanChanageDir, not the static field.
     */
    public String getLastModifiedFilesName(StringBuffer fileSb, String filepath, long lastModifiedTime, String type)
            throws IOException {
        File driFile = new File(filepath);
        if (driFile.exists() && driFile.isDirectory()) {
            File[] files = driFile.listFiles();
            if (files == null || files.length == 0) {
                return "";
            } else {
                JSONArray jsonArray = null;
                if (type.equals("image")) {
                    jsonArray = mController.getLocalImageListForLocal(filepath, -1, -1);
                } else if (type.equals("video")) {
                    jsonArray = mController.getLocalVideoListForLocal(filepath, -1, -1);
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObj = jsonArray.optJSONObject(i);
                        // Entries missing dateModified or __original_data__ throw and are skipped
                        // silently.
                        try {
                            long time5 = jsonObj.getLong("dateModified");
                            // Example: a dateModified of 1000 s is 1,000,000 ms, so the file is
                            // kept when the saved time is 1,000,000 or less; equal times count as
                            // new.
                            if ((time5 * 1000) >= lastModifiedTime) {
                                String path = jsonObj.getString("__original_data__");
                                fileSb.append(path + ",");
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        String r = "";
        if (fileSb != null && fileSb.length() > 0 && !fileSb.equals("")) {
            r = fileSb.substring(0, fileSb.length() - 1);
        }
        return r;
    }

    /**
     * Splits the comma-joined paths, keeps those that FileUtil accepts as video or photo for the
     * given type, and appends one JSON entry per file to backupList.
     */
    private void covertUrlsToBackupJsonAry(String changeUrls, String type) throws JSONException {
        if (changeUrls != null && !changeUrls.equals("")) {
            String[] urlAry = changeUrls.split(",");
            if (urlAry != null && urlAry.length > 0) {
                int len = urlAry.length;
                for (int i = 0; i < len; i++) {
                    String crcUrl = urlAry[i];
                    boolean isAdd = false;
                    if (type.equals("video")) {
                        isAdd = FileUtil.isVideo(crcUrl);
                    } else if (type.equals("image")) {
                        isAdd = FileUtil.isPhoto(crcUrl);
                    }
                    if (isAdd) {
                        JSONObject itemObj = new JSONObject();
                        itemObj.put("type", type);
                        itemObj.put("name", StringsUtil.getFileName(crcUrl));
                        // NO_WRAP keeps the encoded path on one line with no trailing newline, so
                        // it fits in the URL after urlPrefix/type/.
                        String link = urlPrefix + "/" + type + "/"
                                + Base64.encodeToString(crcUrl.getBytes(), Base64.NO_WRAP);
                        itemObj.put("url", link);
                        File file = new File(crcUrl);
                        long fileSize = 0;
                        if (file.exists()) {
                            fileSize = file.length();
                        }
                        // The crc field carries the file size in bytes, or 0 when the file no
                        // longer exists.
                        itemObj.put("crc", fileSize);
                        itemObj.put("privacy", privacy);
                        backupList.add(itemObj);
                    }
                }

            }
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs this object.
     */
    public Handler statusHandler = new Handler();

    public Runnable statusRunnable = new Runnable() {

        @Override
        public void run() {
            if (statusHandler != null) {
                // Reschedules itself before polling, so it repeats every second until some path
                // removes it. While global auto backup is off it keeps running but does not poll.
                statusHandler.postDelayed(statusRunnable, 1000);
                if (Controller.isGlobalAutoBackup) {
                    getProgressInfo();
                }
            }
        }
    };

    /**
     * The reply to this request arrives at backupProgressCallBack.call.
     */
    public void getProgressInfo() {
        if (!currentTaskId.equals("")) {
            mController.getListProgress("all", currentTaskId, 1);
        }
    }

    /**
     * Receives each callback result on its Looper and stops polling, shows toasts and updates the
     * saved folder times.
     */
    class PromptDialogHandler extends Handler {
        public PromptDialogHandler() {
        }

        public PromptDialogHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS:
                    Bundle data = msg.getData();
                    int successNum = data.getInt("successNumber");
                    int failNum = data.getInt("failNumber");

                    break;
                // The folder times were already saved when the task id arrived, so clearing the
                // map keeps them saved.
                case SUCESS:
                    if (statusHandler != null) {
                        statusHandler.removeCallbacks(statusRunnable);
                        Toast.makeText(mContext, mContext.getString(R.string.toast_info_backup_success), Toast.LENGTH_SHORT).show();
                    }
                    lastModifedTask.clear();
                    break;
                case ERROR:
                    if (statusHandler != null) {
                        statusHandler.removeCallbacks(statusRunnable);
                    }
                    String message = msg.getData().getString("error");
                    // a 403 error is not reported to the user
                    if (!message.contains(String.valueOf(403))) {
                        String info = "";
                        // Only exact matches pick a specific text; anything else, including
                        // exception messages, shows the unknown-error text.
                        if (message.equals("400")) {
                            info = mContext.getString(R.string.backup_connect_erorr);
                        } else if (message.equals("405") || message.equals("Not found disk!")) {
                            info = mContext.getString(R.string.backup_usb_erorr);
                        } else {
                            info = mContext.getString(R.string.backup_unknow_erorr);
                        }
                        // Removing the keys written when the task id arrived makes the next scan
                        // use the default 0 for these folders, so all their files are listed
                        // again.
                        if (lastModifedTask != null && lastModifedTask.size() > 0) {
                            for (String key : lastModifedTask.keySet()) {
                                editor.remove(key);
                            }
                            editor.apply();
                            lastModifedTask.clear();
                        }
                        info = "Error Message:" + info;
                        Toast.makeText(mContext, info,Toast.LENGTH_SHORT).show();
                        if (statusHandler != null) {
                            statusHandler.removeCallbacks(statusRunnable);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Field initializer with the no-argument constructor, so it uses the same thread's Looper as
     * statusHandler.
     */
    private PromptDialogHandler promptDialogHandler = new PromptDialogHandler();

    /**
     * Registers both callbacks with the controller; goToBackUp also calls this after fetching a
     * controller that init could not get.
     */
    public void onResume() {
        if (mController != null) {
            mController.setCallbacks(backupProgressCallBack);
            mController.setCallbacks(backUpCallback);
        }
    }

    /**
     * Unregisters both callbacks and stops polling; does nothing when there is no controller.
     */
    public void onPause() {
        if (mController != null) {
            mController.removeCallbacks(backUpCallback);
            mController.removeCallbacks(backupProgressCallBack);
            if(statusHandler!=null){
                statusHandler.removeCallbacks(statusRunnable);
            }
        }
    }

    /**
     * Removes and registers both callbacks again and stops polling, but keeps the current task id.
     */
    public void onReset(){
        if(mController!=null){
            mController.removeCallbacks(backUpCallback);
            mController.removeCallbacks(backupProgressCallBack);
            // reset listener
            mController.setCallbacks(backupProgressCallBack);
            mController.setCallbacks(backUpCallback);
            if (statusHandler != null) {
                statusHandler.removeCallbacks(statusRunnable);
            }
        }
    }
    /**
     * Lets the caller enable the backup button when a run finds no files or a task starts, and
     * disable it while entries are being posted.
     */
    public interface  AutoBackupInterface{
        public void onBackupBtnAvailable();
        public void onBackupBtnUnAvailable();
    }
}
