/*
 * Backup settings screen. It offers rows that open the photo, video and music backup screens, plus
 * an auto-backup switch that shows or hides the timer and folder rows. Settings live in the
 * "backup" SharedPreferences file. onCreate must run getData first, because onResume relies on
 * pref, mController and the timer row being set. On each resume, the screen registers a list
 * callback and asks the controller for every pending task id stored in "imagedeleteSet" and
 * "videodeleteSet". The callback deletes local files whose entries report status 1 and drops a
 * task id once all its entries succeeded. onPause saves the switch state and unregisters the
 * callback.
 */
package com.fenvofen.sm.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.fenvofen.sm.R;
import com.fenvofen.sm.backup.music.BackUpMusicMainActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoMainActivity;
import com.fenvofen.sm.backup.video.BackUpVideoMainActivity;
import com.fenvofen.sm.callback.BackupGetListCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.ScanFile;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;
import com.fenvofen.sm.view.SparkMobileActionBar.OnActionBarClickListener;
import com.fenvofen.sm.view.SwitchLinearLayout;
import com.fenvofen.sm.view.SwitchLinearLayout.OnSwitchChangeLinister;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackUpActivity extends Activity implements OnActionBarClickListener,
        OnSwitchChangeLinister {
    /**
     * Used both as the log tag and as the name of the SharedPreferences file.
     */
    private final String TAG = "backup";

    private Context mContext = null;

    private SparkMobileActionBar backUpActionBar = null;

    private SwitchLinearLayout backUpSelectAutoBtn;

    private SwitchLinearLayout backUpAllowAutoBtn;

    private SwitchLinearLayout backUpSetTimerBtn;

    private SwitchLinearLayout backUpPhotoBtn;

    private SwitchLinearLayout backUpVideoBtn;

    private SwitchLinearLayout backUpMusicBtn;

    private SwitchLinearLayout backUpHistoryBtn;
    private SparkController mController;
    /**
     * Created in getData and registered with the controller only between onResume and onPause.
     */
    private BackupGetListCallback getBackUpListCallBack = null;
    private ScanFile scanFile;
    private SharedPreferences pref;
    private Editor defEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_main);
        setUpViews();
    }

    private void setUpViews() {
        mContext = this;
        backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
        backUpActionBar.setViewResource(R.drawable.sign_title_home,
                getString(R.string.backup_title), 0);

        backUpSelectAutoBtn = (SwitchLinearLayout) findViewById(R.id.backUpSelectAutoBtn);
        backUpSelectAutoBtn.setMode(0);
        backUpSelectAutoBtn.setText(getString(R.string.backup_selectdir));
        Intent backUpSelectAutoIntent = new Intent();
        backUpSelectAutoIntent.setClass(mContext, BackUpAutoActivity.class);
        backUpSelectAutoBtn.setNextActivity(backUpSelectAutoIntent);

        backUpAllowAutoBtn = (SwitchLinearLayout) findViewById(R.id.backUpAllowAutoBtn);
        backUpAllowAutoBtn.setMode(1);
        backUpAllowAutoBtn.setText(getString(R.string.backup_auto_title));
        backUpAllowAutoBtn.setOnSwitchChangeLisinter(this);

        backUpSetTimerBtn = (SwitchLinearLayout) findViewById(R.id.backUpSetTimerBtn);
        backUpSetTimerBtn.setMode(3);
        backUpSetTimerBtn.setText(getString(R.string.backup_settimer));
        Intent backUpSetTimerIntent = new Intent();
        backUpSetTimerIntent.setClass(mContext, BackUpSetTimerActivity.class);
        backUpSetTimerBtn.setNextActivity(backUpSetTimerIntent);

        backUpPhotoBtn = (SwitchLinearLayout) findViewById(R.id.backUpPhotoBtn);
        backUpPhotoBtn.setMode(0);
        backUpPhotoBtn.setText(getString(R.string.backup_photo_hint));
        Intent backUpPhotoIntent = new Intent();
        backUpPhotoIntent.setClass(mContext, BackUpPhotoMainActivity.class);
        backUpPhotoBtn.setNextActivity(backUpPhotoIntent);

        backUpVideoBtn = (SwitchLinearLayout) findViewById(R.id.backUpVideoBtn);
        backUpVideoBtn.setMode(0);
        backUpVideoBtn.setText(getString(R.string.backup_video_hint));
        Intent backUpVideoIntent = new Intent();
        backUpVideoIntent.setClass(mContext, BackUpVideoMainActivity.class);
        backUpVideoBtn.setNextActivity(backUpVideoIntent);

        backUpMusicBtn = (SwitchLinearLayout) findViewById(R.id.backUpMusicBtn);
        backUpMusicBtn.setMode(0);
        backUpMusicBtn.setText(getString(R.string.backup_music_hint));
        Intent backUpMusicIntent = new Intent();
        backUpMusicIntent.setClass(mContext, BackUpMusicMainActivity.class);
        backUpMusicBtn.setNextActivity(backUpMusicIntent);

        getData();
    }

    /**
     * Besides loading data, this sets up the controller, the file scanner, the preferences and the
     * callback that onResume and onPause depend on.
     */
    private void getData() {
        mController = SparkRemoteControlService.getController(mContext);
        scanFile = new ScanFile(mContext);
        pref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        defEditor = pref.edit();
        // The timer label defaults to 24 hours when "backupTimer" has never been saved.
        backUpSetTimerBtn.setTextMid(pref.getString("backupTimer", "24") + " "
                + mContext.getString(R.string.backup_hours));
        boolean isShowBackUpBtn = pref.getBoolean("autoBackUp", false);
        backUpAllowAutoBtn.setSwitch(isShowBackUpBtn);
        // The timer and folder rows are only meaningful with auto-backup on, so they start hidden
        // when the saved flag is false.
        if (isShowBackUpBtn) {
            backUpSetTimerBtn.setVisibility(View.VISIBLE);
            backUpSelectAutoBtn.setVisibility(View.VISIBLE);
        } else {
            backUpSetTimerBtn.setVisibility(View.GONE);
            backUpSelectAutoBtn.setVisibility(View.GONE);
        }
        getBackUpListCallBack = new BackupGetListCallback() {
            @Override
            public void handleException(int errorCode) {

            }

            @Override
            public void getListDiskEcxeptionCallback(String errorMsg) {

            }

            @Override
            public void getListCallback(String data) {
                // A null or empty reply is ignored, and a reply that fails to parse as a JSON
                // array is only logged. In both cases the pending task stays queued for the next
                // resume.
                if (data != null && !data.equals("")) {
                    Log.i(TAG, "data==" + data);
                    try {
                        JSONArray jsonAry = new JSONArray(data);
                        int listLen = jsonAry.length();
                        if (listLen > 0) {
                            int sucessNum = 0;
                            String type = "";
                            String taskId = "";
                            for (int i = 0; i < listLen; i++) {
                                JSONObject jsonObject = (JSONObject) jsonAry
                                        .opt(i);
                                if (jsonObject != null) {
                                    int status = jsonObject.getInt("status");
                                    // Entries with status -1 are skipped, only status 1 counts as
                                    // a success, and any other status neither counts nor deletes a
                                    // file.
                                    if (status != -1) {
                                        if (status == 1) {
                                            sucessNum = sucessNum + 1;
                                            type = jsonObject.getString("type");
                                            taskId = jsonObject
                                                    .getString("taskId");
                                            // The local path comes from the entry's originalUrl
                                            // via StringsUtil. An empty result deletes nothing,
                                            // but the entry still counts as a success.
                                            String filePath = StringsUtil
                                                    .getDeletePathFromBase64(jsonObject
                                                            .getString("originalUrl"));
                                            if (filePath != null
                                                    && !filePath.equals("")) {
                                                // Only "video" and "image" entries map to a delete
                                                // call; other types are counted but leave files
                                                // alone.
                                                if (type.equals("video")) {
                                                    scanFile.deleteVideoFile(filePath);
                                                } else if (type.equals("image")) {
                                                    scanFile.deleteImageFile(filePath);
                                                }
                                            }
                                        }

                                    }

                                }
                            }
                            // All files of the task are backed up: forget the pending delete task
                            if (sucessNum == listLen) {
                                // The key uses the type of the last successful entry, for example
                                // "imagedeleteSet". A copy is edited because the set returned by
                                // getStringSet must not be changed in place. If entries have
                                // statuses 1, 1 and 0, the success count is 2 rather than 3, so
                                // the task stays queued.
                                Set<String> deleteSet = new HashSet<String>(pref.getStringSet(type
                                        + "deleteSet", new HashSet<String>()));
                                // The trimmed taskId, taken from the last successful entry, is
                                // removed. The set is written back even when it was empty.
                                if (deleteSet.size() > 0) {
                                    deleteSet.remove(taskId.trim());
                                }
                                defEditor.putStringSet(type + "deleteSet",
                                        deleteSet);
                                defEditor.apply();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onActionBarBackViewClick() {
        finish();
    }

    @Override
    public void onActionBarMenuViewClick() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer label is refreshed from preferences each time the screen comes back to the
        // foreground.
        backUpSetTimerBtn.setTextMid(pref.getString("backupTimer", "24") + " "
                + mContext.getString(R.string.backup_hours));
        // Without a controller, no callback is registered and no pending tasks are queried.
        if (mController != null) {
            // The callback has to be registered before the getList calls so that their replies
            // reach getListCallback.
            mController.setCallbacks(getBackUpListCallBack);
            Set<String> photoDeleteSet = pref.getStringSet("imagedeleteSet", new HashSet<String>());
            if (photoDeleteSet.size() > 0) {
                for (String deleteTask : photoDeleteSet) {
                    // Each pending task id gets its own request, and each reply is handled
                    // separately by getListCallback.
                    mController.getList("image", deleteTask);
                }
            }
            Set<String> videoDeleteSet = pref.getStringSet("videodeleteSet", new HashSet<String>());
            if (videoDeleteSet.size() > 0) {
                for (String deleteTask : videoDeleteSet) {
                    mController.getList("video", deleteTask);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mController != null) {
            Log.e(TAG, "allow auto back up==" + backUpAllowAutoBtn.getSwitch());
            // The switch state is also saved in onSwithChange; here it is written again only when
            // a controller exists.
            defEditor.putBoolean("autoBackUp", backUpAllowAutoBtn.getSwitch());
            defEditor.apply();
            mController
                    .removeCallbacks(getBackUpListCallBack);
        }
    }

    @Override
    public void onSwithChange(boolean isOn, View view) {
        // Only backUpAllowAutoBtn registers this listener, so it is the only case handled.
        switch (view.getId()) {
            case R.id.backUpAllowAutoBtn:
                if (isOn) {
                    backUpSetTimerBtn.setVisibility(View.VISIBLE);
                    backUpSelectAutoBtn.setVisibility(View.VISIBLE);
                } else {
                    backUpSetTimerBtn.setVisibility(View.GONE);
                    backUpSelectAutoBtn.setVisibility(View.GONE);
                }
                // The flag is saved immediately so getData restores the same visibility the next
                // time the screen is created.
                defEditor.putBoolean("autoBackUp", isOn);
                defEditor.apply();
                break;
        }
    }

}
