/*
 * Lists the locally stored audio folders as rows of name and item count, and opens
 * BackUpMusicSelectActivity for a tapped folder, passing along the album name this screen was
 * started with. setUpViews wires the list to backUpDataList through BackupMusicAdapter and then
 * fills it once from the controller's local audio list. The index of the tapped row is kept in
 * preIndex, so the result that comes back can rename or drop that same row, or close this screen
 * as well. The image loader is stopped in onPause and restarted in onResume.
 */
package com.fenvofen.sm.backup.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackUpMusicFileActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,
        AdapterView.OnItemClickListener {

    private final String TAG = "musicfile";

    private Context mContext = null;
    private SparkMobileActionBar backUpActionBar = null;
    private ListView backupMainListView;
    private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
    private SparkController mController;
    private BackupMusicAdapter backupAdapter;
    private LoadImage loadImage;
    /**
     * Album name passed in by the starting screen; it is only forwarded to the select screen,
     * unchanged.
     */
    private String fileName;
    /**
     * Row opened last; onActivityResult relies on it still pointing at the same row, which holds
     * because the list only changes there after getData has run.
     */
    private int preIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_file_layout);
        setUpViews();
    }

    private void setUpViews() {
        mContext = this;
        fileName = this.getIntent().getStringExtra("fileName");
        mController = SparkRemoteControlService.getController(mContext);
        loadImage = new LoadImage(mContext);
        backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
        backUpActionBar.setViewResource(getString(R.string.backup_music_file_title), 0);
        backupMainListView = (ListView) findViewById(R.id.backupMainListView);
        backupAdapter = new BackupMusicAdapter(mContext, backUpDataList);
        backupMainListView.setAdapter(backupAdapter);
        backupMainListView.setOnItemClickListener(this);
        // Runs last, after the adapter is attached, because getData notifies the adapter as rows
        // arrive.
        getData();
    }

    private void getData() {

        // Read synchronously, unlike the main screen, which waits for a callback; a null array
        // leaves the list empty.
        JSONArray jsonAry = mController.getLocalAudioListForLocal();
        HashMap<String, Object> dataMap;
        Log.i(TAG, "local ===" + jsonAry);
        if (jsonAry != null) {
            try {
                if (jsonAry.length() > 0) {
                    int len = jsonAry.length();
                    for (int i = 0; i < len; i++) {
                        Object jsonObj = jsonAry.opt(i);
                        if (jsonObj != null) {
                            // A non-object element throws ClassCastException and a missing key
                            // throws JSONException; either one ends the loop in the catch below,
                            // and rows added before it stay.
                            JSONObject jsonObject = (JSONObject) jsonObj;
                            if (jsonObject != null) {
                                dataMap = new HashMap<String, Object>();
                                String count = jsonObject.getString("__data_count__");
                                String path = jsonObject.getString("__original_data__");
                                String fileName = StringsUtil.getFileNameByPath(path);
                                // The shown name carries the count: if the name taken from the
                                // path is Road and the count is "12", the row shows "Road (12)",
                                // while backupItemRealName keeps the bare name for the next
                                // screen.
                                dataMap.put("backupItemName", fileName + " (" + count + ")");
                                dataMap.put("backupItemRealName", fileName);
                                dataMap.put("backupFileType", "ablum");
                                dataMap.put("backupItemDir", path);
                                dataMap.put("backupItemSize", "");
                                dataMap.put("backupItemDataCount", count);
                                backUpDataList.add(dataMap);
                            }
                            // The adapter is notified for each element rather than once after the
                            // loop.
                            backupAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "error===" + e.getMessage());
            }
        }
    }

    @Override
    public void onActionBarBackViewClick() {
        finish();
    }

    @Override
    public void onActionBarMenuViewClick() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so onActivityResult knows which row the result is about.
        preIndex = position;
        HashMap<String, Object> dataMap = backUpDataList.get(position);
        if (dataMap != null) {
            Intent intent = new Intent();
            intent.putExtra("fileName", fileName);
            // Concatenating with an empty string turns each value into a String; a key with no
            // value would give the text null.
            intent.putExtra("backupItemName", dataMap.get("backupItemRealName") + "");
            intent.putExtra("backupItemDir", dataMap.get("backupItemDir") + "");
            intent.putExtra("backupItemDataCount", dataMap.get("backupItemDataCount") + "");
            intent.setClass(mContext, BackUpMusicSelectActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onResume() {
        loadImage.reStartLoadImage();
        super.onResume();
    }

    @Override
    protected void onPause() {
        loadImage.shutdownLoadImage();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case RESULT_OK:
            // A flag of 0 updates the opened row and 1 closes this screen too; a missing flag
            // reads as 0, and any other value does nothing.
            int flag = data.getIntExtra("flag", 0);
            if (flag == 0) {
                int dataSize = backUpDataList.size();
                // Guards against preIndex pointing past the end of the list.
                if (dataSize > preIndex) {
                    HashMap<String, Object> updateMap = backUpDataList.get(preIndex);
                    if (updateMap != null) {
                        String name = data.getStringExtra("backupItemName");
                        // A returned name of "0" removes the row; any other value replaces its
                        // shown name, so the "(count)" suffix is whatever the select screen sends
                        // back.
                        if (name.equals("0")) {
                            backUpDataList.remove(preIndex);
                        } else {
                            updateMap.put("backupItemName", name);
                        }

                    }
                    backupAdapter.notifyDataSetChanged();
                }
            } else if (flag == 1) {
                finish();
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
