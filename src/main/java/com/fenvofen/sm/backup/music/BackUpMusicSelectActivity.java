/*
 * Shows the local audio files from a directory named in the launching intent, lets the user tick
 * rows, and passes the ticked rows to BackupUtil with a target folder taken from the same intent.
 * backUpDataList is the same list instance the adapter draws, so selection flags written here
 * appear after notifyDataSetChanged. Row taps go through BackUpEditHandler, which adjusts
 * selectNumber and the select-all box. BackupUtil reports back through afterEdit, which clears the
 * selection and for flag 0 drops the ticked rows, or through afterBackupFinish. The exits shown
 * here all go through finishActivityByFlag, which returns a flag and the header text to the
 * caller.
 */
package com.fenvofen.sm.backup.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.BackupUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: BackUpMusicSelectActivity
 * @Description: 选择需要备份的音乐文件
 */
public class BackUpMusicSelectActivity extends Activity implements
            SparkMobileActionBar.OnActionBarClickListener, View.OnClickListener,
            BackupUtil.BackupUtilInterface, AdapterView.OnItemClickListener {
    /**
     * Activity for choosing which music files to back up. selectNumber counts the ticked rows and
     * is compared against the list size, not against dataCount, to decide when select-all is
     * checked.
     */
    private final String TAG = "musicfile";
    // action bar
    private Context mContext = null;
    private SparkMobileActionBar backUpActionBar = null;
    // action bar end

    // 数据
    private LoadImage loadImage;
    private ListView backupMainListView;
    /**
     * One HashMap per row with the keys backupItemName, backupFileType ("check"), backupItemArt,
     * backupItemDir, backupItemSize, backupItemDataCount and backupItemSelect; the adapter holds
     * this same instance, so it must be changed in place (clear/addAll) rather than reassigned.
     */
    private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
    private BackupMusicAdapter backupAdapter;
    private TextView backupDataNumber;
    private TextView backupSelectNumber;
    private View finishBackupBtn;
    private Intent intent;
    private String addToFilePath;
    private SparkController mController;
    private String fileName = "";
    /**
     * Taken from the intent; it is shown in the header and also passed to
     * getLocalAudioListForLocal when loading rows.
     */
    private int dataCount = 0;
    private CheckBox backupSelectAllBtn;
    /**
     * Number of rows whose backupItemSelect is true; kept by hand in the select-all listener,
     * BackUpEditHandler and afterEdit rather than recounted from the list.
     */
    private int selectNumber = 0;
    private BackUpEditHandler myHandler;
    private int control = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_select_video_layout);
        setUpViews();
    }

    /**
     * @MethodName: setUpViews
     * @Description: 初始化组件，获取数据
     */
    private void setUpViews() {
        mContext = this;
        intent = getIntent();
        // Destination handed to BackupUtil.postBackUp when the user confirms.
        addToFilePath = intent.getStringExtra("fileName");

        // Must be set before getData runs, since getData reads the audio list through it.
        mController = SparkRemoteControlService.getController(mContext);

        loadImage = new LoadImage(mContext);
        // 头部
        backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
        backUpActionBar.setViewResource(getString(R.string.backup_music_file_title), 0);
        // list
        backupMainListView = (ListView) findViewById(R.id.backupMainListView);
        myHandler = new BackUpEditHandler();
        backupAdapter = new BackupMusicAdapter(mContext, backUpDataList);
        backupMainListView.setAdapter(backupAdapter);
        backupMainListView.setOnItemClickListener(this);
        //底部
        backupDataNumber = (TextView) findViewById(R.id.backupDataNumber);
        backupSelectNumber = (TextView) findViewById(R.id.backupSelectNumber);
        finishBackupBtn = findViewById(R.id.finishBackupBtn);
        finishBackupBtn.setOnClickListener(this);

        fileName = intent.getStringExtra("backupItemName");
        // A missing or non-numeric extra makes parseInt throw, so onCreate fails before the list
        // is loaded.
        dataCount = Integer.parseInt(intent.getStringExtra("backupItemDataCount"));
        backupDataNumber.setText(fileName + " (" + dataCount + ")");        
        backupSelectNumber.setText(selectNumber + " " + getString(R.string.music_backup_select));
        // 获取数据
        getData();
        // 全选
        backupSelectAllBtn = (CheckBox) findViewById(R.id.backupSelectAllBtn);
        // Ticks or unticks every row. The counter jumps straight to the number of rows or 0
        // rather than being added up row by row.
        backupSelectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled its state when its OnClickListener runs, so
                // isChecked here is the new state the user asked for.
                CheckBox ck = (CheckBox) v;
                boolean isChecked = ck.isChecked();
                if (backUpDataList != null && backUpDataList.size() > 0) {
                    int size = backUpDataList.size();
                    for (int i = 0; i < size; i++) {
                        HashMap<String, Object> map = backUpDataList.get(i);
                        map.put("backupItemSelect", isChecked);
                    }
                } 

                // This stays in step with BackUpEditHandler, which checks select-all once
                // selectNumber reaches the number of rows.
                if (isChecked) {
                    selectNumber = backUpDataList.size();
                } else {
                    selectNumber = 0;
                }

                // Rows are redrawn from the maps, so every visible dot follows the new flag.
                backupAdapter.notifyDataSetChanged();
                backupSelectNumber.setText(selectNumber + " " + getString(R.string.music_backup_select));
            }
        });

        // Built last with the type "audio" and this activity as the callback that receives
        // afterEdit and afterBackupFinish.
        backupUtil = new BackupUtil(mContext, mController, "audio", this);
    }

    private BackupUtil backupUtil;


    private void getData() {        
        // 获取本地数据
        String path = intent.getStringExtra("backupItemDir");
        // A null result leaves the list empty and the header still shows dataCount.
        JSONArray jsonAry = mController.getLocalAudioListForLocal(path,dataCount,0);
        Log.i(TAG, "local ===" + jsonAry);

        if (jsonAry != null) {
            try {
                if (jsonAry.length() > 0) {
                    int len = jsonAry.length();
                    for (int i = 0; i < len; i++) {
                        Object jsonObj = jsonAry.opt(i);
                        if (jsonObj != null) {
                            // An element that is not a JSONObject throws ClassCastException into
                            // the outer catch, which stops loading; rows added before it stay in
                            // the list.
                            JSONObject jsonObject = (JSONObject) jsonObj;
                            if (jsonObject != null) {
                                HashMap<String, Object> dataMap = new HashMap<String, Object>();

                                // getString throws if displayName is missing, which also ends the
                                // loop through the outer catch.
                                dataMap.put("backupItemName",
                                        jsonObject.getString("displayName"));
                                dataMap.put("backupFileType", "check");

                                // The inner try keeps a missing artist from aborting the load;
                                // both a missing and an empty artist give "unknow", e.g. artist ""
                                // → "unknow", artist "Foo" → "Foo".
                                String tempString = "unknow";
                                try {
                                    String artist = jsonObject.getString("artist"); 
                                    if(artist.equals("")){
                                        tempString = "unknow";
                                    }else{
                                        tempString = artist;
                                    }
                                } catch (Exception e) {
                                    tempString = "unknow";
                                }
                                dataMap.put("backupItemArt", tempString);
                                dataMap.put("backupItemDir",
                                        jsonObject.getString("data"));
                                dataMap.put("backupItemSize",
                                        jsonObject.getString("size"));                                
                                dataMap.put("backupItemDataCount", 0);
                                // Each row starts unticked, matching selectNumber's initial 0.
                                dataMap.put("backupItemSelect", false);
                                backUpDataList.add(dataMap);
                            }
                            backupAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                // The toast shows the exception message, and rows loaded before the failure remain
                // usable.
                Toast.makeText(mContext, "error=" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "error===" + ex.getMessage());
            }
        }
    }


    /**
     * @MethodName: onActionBarBackViewClick
     * @Description: 头部返回按钮事件
     * @see com.fenvofen.sm.view.SparkMobileActionBar.OnActionBarClickListener#onActionBarBackViewClick()
     */
    @Override
    public void onActionBarBackViewClick() {
        finishActivityByFlag(0);
    }

    /**
     * @MethodName: onActionBarMenuViewClick
     * @Description: 头部菜单按钮事件
     * @see com.fenvofen.sm.view.SparkMobileActionBar.OnActionBarClickListener#onActionBarMenuViewClick()
     */
    @Override
    public void onActionBarMenuViewClick() {
    }

    /**
     * @MethodName: onKeyDown
     * @Description: 返回按钮 事件
     * @param keyCode
     * @param event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back press returns flag 0; super.onKeyDown is still called afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivityByFlag(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @MethodName: onResume
     * @Description: onResume
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Image loading is restarted here and shut down in onPause, so it runs only while the
        // screen is in the foreground.
        loadImage.reStartLoadImage();
        super.onResume();
    }

    /**
     * @MethodName: onPause
     * @Description: onPause
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        loadImage.shutdownLoadImage();
        super.onPause();
    }

    /**
     * @MethodName: onDestroy
     * @Description: onDestroy
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        backupUtil.onDestroyEditHelp();
        super.onDestroy();
    }

    /**
     * @MethodName: onClick
     * @Description: 所有点击事件集中处理
     * @param v
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.finishBackupBtn:
           // The check relies on the counter, not on scanning the row flags, so the counter must
           // stay in step with them.
           if (selectNumber == 0) {
                Toast.makeText(mContext,
                        getString(R.string.music_backup_select_hint), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The button stays disabled until afterEdit re-enables it; afterBackupFinish
                // closes the screen instead.
                finishBackupBtn.setFocusable(false);
                finishBackupBtn.setClickable(false);        
                List<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();
                for (HashMap<String, Object> map : backUpDataList) {
                    // Every row built by getData has this key, so the unboxing cast finds a
                    // Boolean.
                    if ((Boolean) map.get("backupItemSelect")) {
                        backupList.add(map);
                    }
                }
                // backupList holds the same map objects as backUpDataList, not copies.
                backupUtil.postBackUp(backupList, addToFilePath);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clears every row's flag and gathers the rows that were not ticked; for isEditFlag 0 the list
     * is replaced by those rows. Example: 10 rows with 3 ticked and flag 0 leave 7 rows and lower
     * dataCount from 10 to 7; with any other flag all 10 rows stay and are simply unticked.
     */
    @Override
    public void afterEdit(int isEditFlag) {
        finishBackupBtn.setFocusable(true);
        finishBackupBtn.setClickable(true);
        // 过滤数据
        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
        if (backUpDataList != null && backUpDataList.size() > 0) {
            int size = backUpDataList.size();
            for (int i = 0; i < size; i++) {
                HashMap<String, Object> map = backUpDataList.get(i);
                boolean isSelect = (Boolean) map.get("backupItemSelect");
                // The flag is reset before the filter decision, so the rows that are kept come
                // back unticked.
                map.put("backupItemSelect", false);
                if (!isSelect) {
                    tempList.add(map);
                }
            }
        }

        if (isEditFlag == 0) {// 删除操作
            int size = backUpDataList.size();
            int nowSize = tempList.size();
            backUpDataList.clear();
            backUpDataList.addAll(tempList);

            // dataCount is lowered by the number of rows removed, so the header matches the
            // shorter list.
            dataCount -= (size - nowSize);
            backupDataNumber.setText(fileName + " (" + dataCount + ")");
            // tempList is never null here, so only the empty case applies: removing every row
            // closes the screen with flag 0.
            if (tempList == null || tempList.size() == 0) {
                // 说明没有数据了
                finishActivityByFlag(0);
            }
        }
        backupAdapter.notifyDataSetChanged();
        selectNumber = 0;
        // setChecked called from code does not fire the box's OnClickListener, so the rows are not
        // ticked again.
        backupSelectAllBtn.setChecked(false);
        backupSelectNumber.setText(selectNumber + " "
                + getString(R.string.music_backup_select));
    }

    @Override
    public void afterBackupFinish() {
        // Flag 1 tells the caller the backup finished, as opposed to the 0 used for back or an
        // emptied list.
        finishActivityByFlag(1);
    }


    /**
     * @MethodName: finishActivityByFlag
     * @Description: 结束当前Activity 并且携带一个标志位
     * @param flag
     *            void
     */
    private void finishActivityByFlag(int flag) {
        Intent it = new Intent();
        it.putExtra("flag", flag);
        // Returns the header text, e.g. "name (7)", so the caller can show the updated count.
        it.putExtra("backupItemName", backupDataNumber.getText());
        setResult(RESULT_OK, it);
        finish();
    }

    /*
     * 点击列表
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position is used directly as the index into backUpDataList.
        HashMap<String, Object> dataMap = backUpDataList.get(position);
        if (dataMap != null) {
            ImageView backupItemImage = (ImageView) view
                    .findViewById(R.id.backupItemImage);
            if (backupItemImage != null) {
                // The row's image is changed on the spot rather than waiting for an adapter
                // refresh.
                boolean isSelect = (Boolean) dataMap.get("backupItemSelect");
                Message msg = new Message();
                Bundle bundle = new Bundle();

                if (isSelect) {
                    msg.what = 0;
                    backupItemImage.setImageResource(R.drawable.music_select_dot_nor);
                } else {
                    msg.what = 1;
                    backupItemImage.setImageResource(R.drawable.music_select_dot_select);
                }
                // The flag is flipped in the shared map before the message is sent, so a later
                // redraw shows the same state.
                dataMap.put("backupItemSelect", !isSelect);
                bundle.putSerializable("item", dataMap);
                bundle.putSerializable("size", backUpDataList.size());
                msg.setData(bundle);
                // The handler runs on the main looper, so the counter and label change on a later
                // pass of the message loop, after this click returns.
                myHandler.sendMessage(msg);
            }
        }
    }

    /*
     * 点击事件 0减一 1加一
     */
    private class BackUpEditHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                // Unticking a row means not every row is ticked any more, so select-all is
                // cleared.
                selectNumber--;
                if (backupSelectAllBtn.isChecked()) {
                    backupSelectAllBtn.setChecked(false);
                }
                break;
            case 1:
                selectNumber++;
                // Select-all is checked only when the count equals the number of rows exactly.
                if (selectNumber == backUpDataList.size()) {
                    if (!backupSelectAllBtn.isChecked()) {
                        backupSelectAllBtn.setChecked(true);
                    }
                }
                break;
            default:
                break;
            }

            // The label is rewritten after either case, showing the current selectNumber.
            backupSelectNumber.setText(selectNumber + " "
                    + getString(R.string.music_backup_select));
        }
    }
}
