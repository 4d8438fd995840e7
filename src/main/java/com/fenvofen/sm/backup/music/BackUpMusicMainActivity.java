/*
 * Shows the music albums held remotely together with album names created on this device, and lets
 * the user add a new album name or delete selected albums. Each onResume registers the list and
 * delete callbacks with the shared controller and asks for the list; the reply rebuilds fileData,
 * which BackupMusicAdapter renders, with local-only names first, remote albums next and an "add"
 * row last. Local names live in the "musicAblumSet" string set of the "backup" preferences. The
 * action bar toggles edit mode, which swaps the add row for selection flags and slides in a bottom
 * bar whose button sends the selected names for removal.
 */
package com.fenvofen.sm.backup.music;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.SparkInterpolator;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.util.StringsUtil;
import com.fenvofen.sm.view.CustomAlertDialog;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackUpMusicMainActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    private final String TAG = "music main";

    private Context mContext = null;
    private SparkMobileActionBar backUpActionBar = null;
    private ListView backupGridView;
    private BackupMusicAdapter fileAdapter;
    private List<HashMap<String, Object>> fileData;
    private SparkController mController;
    private BackupMultiMediaCallback.GetAudioListCallback dirCallback;
    private OtherCallback.RmdirCallback rmdirCallback;
    private LoadImage loadImage;
    /**
     * True while rows can be selected for deletion; in this mode fileData holds no add row.
     */
    private boolean isEdit = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ProgressBar backupProgressBar;
    private View fileBottomParentLayout;
    private Button fileDeleteBtn;
    private ValueAnimator moveBottomVpa = null;
    private Interpolator interpolator;
    /**
     * initY is the bottom bar's resting y, read once the window has focus; maxY is the display
     * height, used as the off-screen y.
     */
    private float initY = 0, maxY = 0;
    /**
     * Stays true until the first window focus, so initY is measured only once.
     */
    private boolean isActivityInit = true;
    private Dialog editDialog;
    private EditText newEditText;
    /**
     * Saved names plus names added in the dialog; null until the first list reply arrives.
     */
    private Set<String> loaclAblumSet = null;
    /**
     * Every name currently shown, remote and local, which the dialog checks to refuse duplicates.
     */
    private Set<String> fileNameSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_music_file_layout);
        setUpViews();
    }

    private void setUpViews() {
        mContext = this;
        // The editor is kept for the life of the activity and shared by the dialog and the delete
        // callback.
        preferences = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
        editor = preferences.edit();
        mController = SparkRemoteControlService.getController(mContext);
        loadImage = new LoadImage(mContext);
        backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
        backUpActionBar.setViewResource(getString(R.string.backup_music_title), R.drawable.sign_title_edit);
        backupProgressBar = (ProgressBar) findViewById(R.id.backupProgressBar);
        backupGridView = (ListView) findViewById(R.id.backupGridView);
        fileData = new ArrayList<HashMap<String, Object>>();
        fileAdapter = new BackupMusicAdapter(mContext, fileData);
        backupGridView.setAdapter(fileAdapter);
        backupGridView.setOnItemClickListener(this);
        backupGridView.setOnScrollListener(this);

        // Screen height in pixels; a y this large puts the bar below the visible area.
        maxY = this.getWindowManager().getDefaultDisplay().getHeight();
        interpolator = new SparkInterpolator();
        fileBottomParentLayout = findViewById(R.id.fileBottomParentLayout);
        fileDeleteBtn = (Button) fileBottomParentLayout.findViewById(R.id.fileDeleteBtn);
        fileDeleteBtn.setOnClickListener(this);
        // Invisible from the start; onWindowFocusChanged moves it off screen once its resting
        // position is known.
        fileBottomParentLayout.setAlpha(0);

        // 创建文件夹编辑对话框
        CustomAlertDialog.Builder editBuilder = new CustomAlertDialog(mContext).getInstance();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.common_edit_dialog_content, null);
        newEditText = (EditText) layout.findViewById(R.id.commonEditDialog);
        newEditText.setHint(getString(R.string.photo_hint));
        editBuilder.setTitle(getString(R.string.add_album)).setContentView(layout)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newEditText.setText("");
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.photo_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field does nothing.
                        if (newEditText.length() != 0) {
                            // Trimmed and lower-cased, so a typed " Rock " is checked and saved as
                            // "rock".
                            String fileName = newEditText.getText().toString().trim().toLowerCase();
                            // On a duplicate the dialog is not dismissed here and the text stays,
                            // so the user can change it.
                            if (fileNameSet.contains(fileName)) {
                                Toast.makeText(mContext, "Name repeat!", Toast.LENGTH_SHORT).show();
                            } else {
                                // Saved before the file screen opens, so the new album is listed
                                // when this screen resumes even if nothing is backed up to it.
                                loaclAblumSet.add(fileName);
                                editor.putStringSet("musicAblumSet", loaclAblumSet);
                                editor.apply();
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("fileName", fileName);
                                intent.setClass(mContext, BackUpMusicFileActivity.class);
                                startActivity(intent);
                                // Cleared so the next opening of the dialog starts empty.
                                newEditText.setText("");

                            }
                        }
                    }
                });
        editDialog = editBuilder.create();
        fileNameSet = new HashSet<String>();
        // Only builds the callbacks; the list request itself is sent in onResume.
        getData();
    }

    private void getData() {
        dirCallback = new BackupMultiMediaCallback.GetAudioListCallback() {

            // Left empty, so on an error the list and the progress bar stay as they were.
            @Override
            public void handleException(int retCode) {

            }

            @Override
            public void getAudioListCallback(String data) {
                Log.i(TAG, "local ===" + data);
                backupProgressBar.setVisibility(View.GONE);
                backupGridView.setVisibility(View.VISIBLE);
                // Both are cleared on every reply, since onResume asks again each time the screen
                // comes back.
                fileData.clear();
                fileNameSet.clear();
                fileAdapter.notifyDataSetChanged();
                // Empty text, or text that neither passes StringUtil.isListFolder nor equals "[]",
                // leaves the list empty, without even the add row.
                if (!data.equals("") && (StringUtil.isListFolder(data) || data.trim().equals("[]"))) {
                    // copy, since the set returned by SharedPreferences must not be modified
                    loaclAblumSet = new HashSet<String>(preferences.getStringSet("musicAblumSet", new HashSet<String>()));
                    // With nothing saved yet, the default album name is offered so it is listed
                    // before anything is saved.
                    if (loaclAblumSet.size() == 0) {
                        loaclAblumSet.add(mContext.getString(R.string.defalut_file_name_value));
                    }
                    try {
                        JSONArray jsonAry = new JSONArray(data);
                        HashMap<String, Object> dataMap;
                        if (jsonAry != null && jsonAry.length() > 0) {
                            int len = jsonAry.length();
                            for (int i = 0; i < len; i++) {
                                Object jsonObj = jsonAry.opt(i);
                                if (jsonObj != null) {
                                    JSONObject jsonObject = (JSONObject) jsonObj;
                                    if (jsonObject != null) {
                                        dataMap = new HashMap<String, Object>();
                                        String count = jsonObject.getString("__data_count__");
                                        String path = jsonObject.getString("__original_data__");
                                        String fileName = StringsUtil.getFileNameByPath(path);
                                        dataMap.put("backupItemName", fileName);
                                        fileNameSet.add(fileName);
                                        dataMap.put("backupFileType", "ablum");
                                        // On this screen backupFileDir holds the path and
                                        // backupItemDir holds the item count as a String.
                                        dataMap.put("backupFileDir", path);
                                        dataMap.put("backupItemDir", count);
                                        fileData.add(dataMap);
                                    }
                                }
                            }
                        }
                        // Saved names with no remote album of the same name are inserted at the
                        // top, in the set's iteration order, each with a count of 0; remote albums
                        // a and b with saved names {a, x} give rows x, a, b, then the add row.
                        Set<String> tempSet = new HashSet<String>();
                        if (loaclAblumSet.size() > 0) {
                            int insertIndex = 0;
                            for (String loaclStr : loaclAblumSet) {
                                if (!fileNameSet.contains(loaclStr)) {
                                    tempSet.add(loaclStr);
                                    HashMap<String, Object> defutItem = new HashMap<String, Object>();
                                    defutItem.put("backupItemName", loaclStr);
                                    defutItem.put("backupFileDir", loaclStr);
                                    defutItem.put("backupItemDir", 0);
                                    defutItem.put("backupFileType", "ablum");
                                    fileData.add(insertIndex, defutItem);
                                    insertIndex++;
                                }
                            }
                        }
                        // From here fileNameSet holds every shown name, which the dialog checks.
                        fileNameSet.addAll(tempSet);
                        HashMap<String, Object> addMap = new HashMap<String, Object>();
                        addMap.put("backupFileType", "add");
                        // The add row goes last; onItemClick treats the last position as this row
                        // and changeStatue removes it by position.
                        fileData.add(addMap);
                        fileAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "error===" + e.getMessage());
                    }
                }
            }
        };

        // The delete reply does not request the list again; the deleted rows are dropped from
        // fileData here instead.
        rmdirCallback = new OtherCallback.RmdirCallback() {

            @Override
            public void rmdir(String data) {
                // Re-enables the button that onClick disabled while the request was pending.
                fileDeleteBtn.setFocusable(true);
                fileDeleteBtn.setClickable(true);
                Toast.makeText(mContext, "Success!", Toast.LENGTH_SHORT).show();
                // changeStatue gives rows an isSelected flag on entering edit mode; only rows with
                // both a flag and a name are looked at, and those not being deleted are kept.
                if (isEdit && fileData != null && fileData.size() > 0) {
                    List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
                    int max = fileData.size();
                    for (int i = 0; i < max; ++i) {
                        HashMap<String, Object> item = fileData.get(i);
                        if (item != null) {
                            Object isSelected = item.get("isSelected");
                            if (isSelected != null) {
                                Object name = item.get("backupItemName");
                                if (name != null) {
                                    // Selected rows other than the default album are dropped and
                                    // their names leave the saved set; the default row is kept
                                    // even if selected.
                                    if ((Boolean) isSelected && !name.equals(mContext.getString(R.string.defalut_file_name_value))) {
                                        loaclAblumSet.remove(name);
                                    } else {
                                        tempList.add(item);
                                    }
                                }
                            }

                        }
                    }
                    fileData.clear();
                    fileData.addAll(tempList);
                    // The saved set is rewritten so the removed names don't come back on the next
                    // list reply.
                    editor.putStringSet("musicAblumSet", loaclAblumSet);
                    editor.apply();
                }
                // Leaves edit mode, if still active, which clears the selection flags and re-appends
                // the "add" row.
                if (isEdit) changeStatue();
            }

            @Override
            public void handleException(int retCode) {
                fileDeleteBtn.setFocusable(true);
                fileDeleteBtn.setClickable(true);
                Toast.makeText(mContext, "Delete Fail!", Toast.LENGTH_SHORT).show();
                // A failure also leaves edit mode, with every row kept.
                if (isEdit) changeStatue();
            }
        };
    }

    @Override
    public void onActionBarBackViewClick() {
        if (!isEdit) {
            finish();
        } else {
            changeStatue();
        }
    }

    @Override
    public void onActionBarMenuViewClick() {
        changeStatue();
    }

    /**
     * Toggles edit mode: entering it marks each row unselected and drops the trailing add row;
     * leaving it removes the flags and appends the add row again, so the last position means add
     * once more.
     */
    private void changeStatue() {
        isEdit = !isEdit;
        if (fileData != null && fileData.size() > 0) {
            int max = fileData.size();
            for (int i = 0; i < max; ++i) {
                HashMap<String, Object> item = fileData.get(i);
                if (item != null) {
                    if (isEdit) {
                        item.put("isSelected", false);
                    } else {
                        item.remove("isSelected");
                    }
                }
            }
        }
        // Cancels any pending re-show of the bar queued by a scroll, so it cannot appear after
        // edit mode ends.
        handler.removeCallbacks(runnable);
        if (isEdit) {
            moveBottomLayout("up");
            backUpActionBar.setMenuBarResource(R.drawable.sign_title_cancel);
            // Removes the last element, which is the "add" row appended by getData or by leaving
            // edit mode; before the first list reply there is none.
            if (fileData.size() > 0)
                fileData.remove(fileData.size() - 1);
        } else {
            moveBottomLayout("down");
            HashMap<String, Object> addItem = new HashMap<String, Object>();
            addItem.put("backupFileType", "add");
            fileData.add(fileData.size(), addItem);
            backUpActionBar.setMenuBarResource(R.drawable.sign_title_edit);
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isEdit) {
            HashMap<String, Object> item = fileData.get(position);
            // The default album cannot be selected, which keeps it out of the delete request.
            if (item != null && item.get("backupItemName") != null && !item.get("backupItemName").equals(mContext.getString(R.string.defalut_file_name_value))) {
                // An item without an isSelected flag counts as not selected.
                item.put("isSelected", !Boolean.TRUE.equals(item.get("isSelected")));
                fileAdapter.notifyDataSetChanged();
            }
        } else {
            // Outside edit mode the last row is the add row and opens the name dialog; any other
            // row opens that album by its name.
            if (position == fileData.size() - 1) {
                editDialog.show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("fileName", (String) fileData.get(position).get("backupItemName"));
                intent.setClass(mContext, BackUpMusicActivity.class);
                mContext.startActivity(intent);
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // In edit mode a touch scroll hides the bar at once and coming to rest shows it again 2000
        // ms later; a fling state changes nothing.
        if (isEdit) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                handler.postDelayed(runnable, 2000);
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                handler.removeCallbacks(runnable);
                moveBottomLayout("down");
            }
        }
    }

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Shows the bar only if it is fully hidden, then drops any other queued run of itself.
            if (fileBottomParentLayout.getAlpha() == 0) {
                moveBottomLayout("up");
                handler.removeCallbacks(runnable);
            }
        }
    };

    /**
     * Animates the bottom bar over 400 ms: "up" fades it in at its resting y initY, "down" fades
     * it out and moves it to maxY below the screen; any other string gives alpha 0 and y 0.
     */
    private void moveBottomLayout(String dir) {
        float alpha = 0, y = 0;
        if (dir.equals("up")) {
            alpha = 1;
            y = initY;
        } else if (dir.equals("down")) {
            alpha = 0;
            y = maxY;
        }
        PropertyValuesHolder alpPvhX = PropertyValuesHolder.ofFloat("alpha", alpha);
        PropertyValuesHolder movePvhY = PropertyValuesHolder.ofFloat("y", y);
        // A running animation is cancelled first so the new one does not compete with it for the
        // same view.
        if (moveBottomVpa != null) {
            moveBottomVpa.cancel();
            fileBottomParentLayout.clearAnimation();
            moveBottomVpa = null;
        }
        moveBottomVpa = ObjectAnimator.ofPropertyValuesHolder(fileBottomParentLayout, alpPvhX, movePvhY);
        moveBottomVpa.setInterpolator(interpolator);
        moveBottomVpa.setDuration(400);
        moveBottomVpa.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getY is only meaningful after layout, so the resting position is read on the first focus
        // and the bar is then sent off screen.
        if (isActivityInit) {
            initY = fileBottomParentLayout.getY();
            moveBottomLayout("down");
            isActivityInit = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Joins the selected names, except the default album, with "@", then strips the last "@"
        // and splits; selected rows x and y give "x@y@", then "x@y", then [x, y].
        StringBuffer selectBf = new StringBuffer();
        if (fileData != null && fileData.size() > 0) {
            int max = fileData.size();
            for (int i = 0; i < max; ++i) {
                HashMap<String, Object> item = fileData.get(i);
                Object isSelect = item.get("isSelected");
                if (isSelect != null && ((Boolean) isSelect) && !mContext.getString(R.string.defalut_file_name_value).equals(item.get("backupItemName"))) {
                    selectBf.append(item.get("backupItemName") + "@");
                }
            }
        }
        String[] targetFolder = null;
        // With no selection targetFolder stays null and only a toast is shown.
        if (!selectBf.toString().equals("") && selectBf.length() > 0) {
            targetFolder = selectBf.subSequence(0, selectBf.length() - 1).toString().split("@");
        }
        if (targetFolder != null) {
            // Disabled until rmdirCallback reports either success or an exception.
            fileDeleteBtn.setFocusable(false);
            fileDeleteBtn.setClickable(false);
            mController.postRmdir("audio", targetFolder);
        } else {
            Toast.makeText(mContext, "You must select file first!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are registered before the request so the reply can reach dirCallback; onPause
        // removes both so replies don't reach a paused screen.
        mController.setCallbacks(dirCallback);
        mController.setCallbacks(rmdirCallback);
        mController.getBackupMultiMediaList(2056);
        loadImage.reStartLoadImage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mController.removeCallbacks(dirCallback);
        mController.removeCallbacks(rmdirCallback);
        loadImage.shutdownLoadImage();
    }

}
