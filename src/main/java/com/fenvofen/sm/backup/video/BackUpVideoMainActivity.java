/*
 * Shows the remote video backup albums in a grid and lets the user create, open and delete albums
 * through a SparkController. Each time the activity resumes, it registers three callbacks and
 * requests the list. The list callback merges the remote albums with album names kept locally in
 * SharedPreferences, and adds an empty trailing cell that opens the new-album dialog. Edit mode
 * marks the items as selectable, drops that trailing cell and slides a delete bar into view. The
 * delete bar sends the selected names to postRmdir, and the rmdir callback prunes the list, saves
 * the set and leaves edit mode.
 */
package com.fenvofen.sm.backup.video;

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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvofen.backup.adapter.BackupPhotoFileAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.FileUtil;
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
import org.json.JSONException;
import org.json.JSONObject;

public class BackUpVideoMainActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener,
    AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener
{
    private final String TAG = "Video main";

    private Context mContext = null;

    private SparkMobileActionBar backUpActionBar = null;

    private GridView backupGridView = null;

    private BackupPhotoFileAdapter fileAdapter = null;

    /**
     * Each map holds backupFileName, backupFileImage, backupFileDir and backupFileNumber, plus
     * isSelected while in edit mode; outside edit mode the last element is an empty map that the
     * adapter shows as the add cell.
     */
    private List<HashMap<String, Object>> fileData = null;

    private Dialog editDialog;

    private ProgressBar backupProgressBar;

    private EditText newEditText;

    /**
     * Selection mode flag, flipped only by changeStatue, which also keeps the item flags, the
     * trailing cell and the bottom bar in step with it.
     */
    private boolean isEdit = false;

    /**
     * Offers to resume or clear unfinished video backups when the server reports fewer backed-up
     * items than exist.
     */
    private CustomAlertDialog checkDialog;

    private View fileBottomParentLayout = null;

    private Button fileDeleteBtn = null;

    private ValueAnimator moveBottomVpa = null;

    private Interpolator interpolator = null;

    /**
     * Resting y of the delete bar, read from the layout on first focus; "up" animates back to it.
     */
    private float initY = 0f;

    /**
     * Display height, used as the off-screen y that "down" animates to.
     */
    private float maxY = 0f;

    /**
     * Stays true until the first non-empty list result or a rmdir result, so the sync dialog and
     * the initY capture happen only during first load.
     */
    private boolean isActivityInit = true;

    private LoadImage loadImage;

    private BackupMultiMediaCallback.GetVideoListCallback dirCallback;

    private OtherCallback.RmdirCallback rmdirCallback;

    private OtherCallback.PostDeleteUnfinishedTaskCallback postDeleteUnfinishTaskCallback;

    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    /**
     * Every album name shown in the grid, remote or local-only, used to reject duplicate new
     * names.
     */
    private Set<String> fileNameSet;

    /**
     * Local album names, stored under "videoAblumSet"; null until the first list callback creates
     * it.
     */
    private Set<String> loaclAblumSet = null;

    private SparkController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_photo_file_layout);

        setUpViews();
    }

    /**
     * Set up views
     */
    private void setUpViews()
    {
        mContext = this;
        // The "backup" preferences hold the local album names, so albums with no remote content
        // yet survive restarts.
        preferences = mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
        editor = preferences.edit();
        mController = SparkRemoteControlService.getController(mContext);
        loadImage = new LoadImage(mContext);

        backUpActionBar = (SparkMobileActionBar)findViewById(R.id.backUpActionBar);
        backUpActionBar.setViewResource(getString(R.string.backup_video_title), R.drawable.sign_title_edit);

        backupProgressBar = (ProgressBar)findViewById(R.id.backupProgressBar);

        backupGridView = (GridView)findViewById(R.id.backupGridView);
        fileData = new ArrayList<HashMap<String, Object>>();
        // The adapter shares the fileData list itself, so changes made here show up after
        // notifyDataSetChanged.
        fileAdapter = new BackupPhotoFileAdapter(mContext, fileData, loadImage, mController);
        backupGridView.setAdapter(fileAdapter);
        backupGridView.setOnItemClickListener(this);
        backupGridView.setOnScrollListener(this);

        maxY = getWindowManager().getDefaultDisplay().getHeight();
        interpolator = new SparkInterpolator();
        fileBottomParentLayout = findViewById(R.id.fileBottomParentLayout);
        fileDeleteBtn = (Button)fileBottomParentLayout.findViewById(R.id.fileDeleteBtn);
        fileDeleteBtn.setOnClickListener(this);
        // The delete bar starts invisible; onWindowFocusChanged then moves it off-screen once its
        // real position is known.
        fileBottomParentLayout.setAlpha(0);

        CustomAlertDialog.Builder editBuilder = new CustomAlertDialog(mContext).getInstance();

        /*------New album dialog-----*/

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View editContentView = layoutInflater.inflate(R.layout.common_edit_dialog_content, null);
        newEditText = (EditText)editContentView.findViewById(R.id.commonEditDialog);
        newEditText.setHint(getString(R.string.photo_hint));
        editBuilder.setTitle(getString(R.string.add_album)).setContentView(editContentView).setNegativeButton(
            getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newEditText.setText("");
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.photo_confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Whitespace-only input passes this length check but becomes empty after trim,
                    // so it reaches the empty-name toast below.
                    if (newEditText.length() != 0) {
                        // Names are trimmed and lowercased before the duplicate check, so " Trip"
                        // and "trip" count as the same album.
                        String fileName = newEditText.getText().toString().trim().toLowerCase();
                        if (!fileName.equals("")) {
                            if (fileNameSet.contains(fileName)) {
                                Toast.makeText(mContext, mContext.getString(R.string.prompt_info_backup_name_repeat), Toast.LENGTH_SHORT)
                                    .show();
                            } else {
                                // An empty result means no disallowed character; otherwise the
                                // returned character is appended to the error toast.
                                String badChar = FileUtil.getBadCharacter(fileName);
                                if (badChar.equals("")) {
                                    // The new name is saved locally before any remote folder
                                    // exists, so the next list refresh shows it as a zero-count
                                    // local album.
                                    loaclAblumSet.add(fileName);
                                    editor.putStringSet("videoAblumSet", loaclAblumSet);
                                    editor.apply();
                                    dialog.dismiss();

                                    // 跳转界面
                                    Intent intent = new Intent();
                                    intent.putExtra("fileName", fileName);
                                    intent.setClass(mContext, BackUpVideoFileActivity.class);
                                    // Opens the new album; when this activity resumes, the list is
                                    // requested again and the new entry appears.
                                    startActivity(intent);
                                    newEditText.setText("");
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.prompt_info_backup_name_barchart) + badChar,
                                        Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.prompt_info_backup_name_null), Toast.LENGTH_SHORT)
                                .show();
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.prompt_info_backup_name_null), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        // Built once and reused; the positive handler clears the text only after a successful
        // create, so a rejected name stays for editing.
        editDialog = editBuilder.create();
        fileNameSet = new HashSet<String>();

        /*----Sync media dialog-----*/
        CustomAlertDialog.Builder checkBuilder = new CustomAlertDialog(mContext).getInstance();
        // The real message, which includes the count of missing items, is set just before this
        // dialog is shown in the list callback.
        checkBuilder.setTitle(R.string.media_dialog_title).setMessage(mContext.getString(R.string.media_dialog_hint_one)).setNegativeButton(
            R.string.btn_clean, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Clears unfinished video backup tasks; the result arrives in
                    // postDeleteUnfinishTaskCallback.
                    mController.backupPostDeleteUnfinishedTask("video");
                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.btn_go, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichh)
            {
                // Continues the pending backup instead of discarding it.
                mController.startBackup();
                dialog.dismiss();
            }
        });
        checkDialog = checkBuilder.create();
        checkDialog.setBuilder(checkBuilder);

        // Only builds the callbacks; they are registered and the list is requested in onResume.
        getData();
    }

    /**
     * Initial video list, rmdir and unfinished task callbacks
     */
    private void getData()
    {
        // handleException is empty, so a failed list request leaves the progress bar showing.
        dirCallback = new BackupMultiMediaCallback.GetVideoListCallback() {

            @Override
            public void handleException(int retCode)
            {
            }

            @Override
            public void getVideoListCallback(String data)
            {

                backupProgressBar.setVisibility(View.GONE);
                backupGridView.setVisibility(View.VISIBLE);
                // The list is rebuilt from scratch on each response, so repeated resumes do not
                // add duplicate cells.
                fileData.clear();
                fileNameSet.clear();
                fileAdapter.notifyDataSetChanged();
                if (!data.equals("")) {
                    // An empty JSON array is accepted too, so an account with no remote albums
                    // still shows the local ones and the add cell.
                    if (StringUtil.isListFolder(data) || data.trim().equals("[]")) {

                        // Copied because the set returned by getStringSet must not be changed in
                        // place.
                        loaclAblumSet = new HashSet<String>(preferences.getStringSet("videoAblumSet", new HashSet<String>()));

                        // A fresh install always shows at least the default album.
                        if (loaclAblumSet.size() == 0) {
                            loaclAblumSet.add(mContext.getString(R.string.defalut_file_name_value));
                        }

                        try {
                            JSONArray jsonAry = new JSONArray(data);
                            if (jsonAry != null && jsonAry.length() > 0) {
                                int len = jsonAry.length();
                                HashMap<String, Object> dataMap;
                                Object jsonObj;
                                JSONObject jsonObject2;
                                String count = "0";
                                int dataSize = 0;
                                int allDateSize = 0;
                                for (int i = 0; i < len; i++) {
                                    jsonObj = jsonAry.opt(i);
                                    if (jsonObj != null) {
                                        jsonObject2 = (JSONObject)jsonObj;
                                        if (jsonObject2 != null) {
                                            dataMap = new HashMap<String, Object>();
                                            // The counts arrive as strings; a value that is not
                                            // numeric throws and ends in the error toast below.
                                            count = jsonObject2.getString("__data_count__");
                                            dataSize += Integer.parseInt(count);
                                            // Sums over all albums: with entries (count 3, total
                                            // 5) and (count 2, total 2), dataSize is 5 and
                                            // allDateSize is 7.
                                            allDateSize += Integer.parseInt(jsonObject2.getString(("__data_total_count__")));
                                            String path = jsonObject2.getString("__original_data__");
                                            String fileName = StringsUtil.getFileNameByPath(path);
                                            dataMap.put("backupFileName", fileName);
                                            fileNameSet.add(fileName);
                                            dataMap.put("backupFileImage", jsonObject2.getString("thumb"));
                                            dataMap.put("backupFileDir", path);
                                            dataMap.put("backupFileNumber", count);
                                            fileData.add(dataMap);
                                        }
                                    }
                                }

                                // With the sums above, 7 > 5, so the dialog reports 2 items not
                                // yet backed up; it is shown once per activity instance.
                                if (isActivityInit) {
                                    if (allDateSize > dataSize) {
                                        checkDialog.setMessage(mContext.getString(R.string.media_dialog_hint_one) + (allDateSize - dataSize)
                                            + " " + mContext.getString(R.string.media_dialog_hint_tow));
                                        checkDialog.show();
                                    }
                                    isActivityInit = false;
                                }
                            }

                            Set<String> tempSet = new HashSet<String>();
                            HashMap<String, Object> defutItem;
                            if (loaclAblumSet.size() > 0) {
                                int i = 0;
                                // Local names missing from the remote list are inserted at the
                                // front in set iteration order, with count 0 and no thumbnail.
                                for (String loaclStr : loaclAblumSet) {
                                    if (!fileNameSet.contains(loaclStr)) {
                                        tempSet.add(loaclStr);
                                        defutItem = new HashMap<String, Object>();
                                        defutItem.put("backupFileName", loaclStr);
                                        defutItem.put("backupFileImage", null);
                                        defutItem.put("backupFileDir", loaclStr);
                                        defutItem.put("backupFileNumber", 0);
                                        fileData.add(i, defutItem);
                                        i++;
                                    }
                                }
                            }
                            // Added after the loop because the loop checks fileNameSet and must
                            // not see these names until it ends.
                            fileNameSet.addAll(tempSet);

                            // The trailing empty map becomes the add cell that onItemClick opens
                            // the new-album dialog for.
                            fileData.add(new HashMap<String, Object>());
                            fileAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(mContext, "error=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "error===" + e.getMessage());
                        }

                    }
                }

            }

        };

        // Handles the reply to the postRmdir call in onClick; the delete button, disabled there,
        // is enabled again first.
        rmdirCallback = new OtherCallback.RmdirCallback() {

            @Override
            public void rmdir(String data)
            {
                fileDeleteBtn.setClickable(true);
                fileDeleteBtn.setFocusable(true);
                // The reply body is a boolean string, so anything other than "true" (case ignored)
                // counts as a failure.
                if (Boolean.parseBoolean(data.trim())) {
                    Toast.makeText(mContext, mContext.getString(R.string.prompt_title_sucess) + "!", Toast.LENGTH_SHORT).show();
                    // Entries are only removed while still in edit mode, because the isSelected
                    // flags exist only then.
                    if (isEdit && fileData != null && fileData.size() > 0) {

                        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
                        HashMap<String, Object> item;
                        int max = fileData.size();
                        Object isSelected;
                        Object name;
                        for (int i = 0; i < max; i++) {
                            item = fileData.get(i);
                            if (item != null) {
                                isSelected = item.get("isSelected");
                                if (isSelected != null) {
                                    name = item.get("backupFileName");
                                    if (name != null) {
                                        // The default album is never removed, even if selected; it
                                        // is kept in tempList with every unselected item.
                                        if ((boolean)isSelected
                                            && !name.equals(mContext.getString(R.string.defalut_file_name_value))) {
                                            loaclAblumSet.remove(name);
                                            fileNameSet.remove(name);
                                        } else {
                                            // Items without an isSelected flag or a name are
                                            // dropped rather than kept.
                                            tempList.add(item);
                                        }
                                    }
                                }
                            }
                        }

                        // Stops a later focus change from capturing initY again or reopening the
                        // sync dialog.
                        isActivityInit = false;

                        fileData.clear();
                        fileData.addAll(tempList);

                        // Saves the pruned local set so the deleted local-only names do not come
                        // back on the next refresh.
                        editor.putStringSet("videoAblumSet", loaclAblumSet);
                        editor.apply();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.toast_info_delete_fail), Toast.LENGTH_SHORT).show();
                }
                // Edit mode, if still active, is left after every delete response, whether it
                // succeeded or failed.
                if (isEdit) changeStatue();
            }

            // A transport failure also enables the button again and leaves edit mode, matching the
            // failure branch above.
            @Override
            public void handleException(int retCode)
            {
                fileDeleteBtn.setFocusable(true);
                fileDeleteBtn.setClickable(true);
                Toast.makeText(mContext, mContext.getString(R.string.toast_info_delete_fail), Toast.LENGTH_SHORT).show();
                if (isEdit) changeStatue();
            }
        };

        // Handles the reply to the sync dialog's clean action.
        postDeleteUnfinishTaskCallback = new OtherCallback.PostDeleteUnfinishedTaskCallback() {

            @Override
            public void setPostDeleteUnfinishedTaskResult(String data)
            {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj != null) {
                        // Replies for other media types are ignored; a result of 0 or more counts
                        // as success.
                        if (jsonObj.getString("type").equals("video")) {
                            int count = jsonObj.getInt("result");
                            if (count >= 0) {
                                Toast.makeText(mContext, mContext.getString(R.string.prompt_title_operate_success), Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleException(int retCode)
            {
                Toast.makeText(mContext, mContext.getString(R.string.toast_info_delete_fail), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * In edit mode, back cancels the selection instead of closing the screen.
     */
    @Override
    public void onActionBarBackViewClick()
    {
        if (!isEdit) {
            finish();
        } else {
            changeStatue();
        }
    }

    @Override
    public void onActionBarMenuViewClick()
    {
        changeStatue();
    }

    /**
     * change edit statue
     */
    private void changeStatue()
    {
        // Flips first, so every step below acts on the new mode.
        isEdit = !isEdit;

        if (fileData != null && fileData.size() > 0) {
            int max = fileData.size();

            HashMap<String, Object> item;
            for (int i = 0; i < max; i++) {
                item = fileData.get(i);
                if (item != null) {
                    if (isEdit) {
                        // Entering edit mode gives every item an explicit false flag, which the
                        // rmdir callback relies on.
                        item.put("isSelected", false);
                    } else {
                        item.remove("isSelected");
                    }
                }
            }
        }

        // Drops a pending delayed re-show so it cannot reveal the bar after leaving edit mode.
        handler.removeCallbacks(runnable);

        if (isEdit) {
            moveBottomLayout("up");
            backUpActionBar.setMenuBarResource(R.drawable.sign_title_cancel);

            // Removes the trailing add cell so it cannot be selected for deletion.
            if (fileData != null && fileData.size() > 0)
                fileData.remove(fileData.size() - 1);
        } else {
            moveBottomLayout("down");
            // Adds the add cell back at the end, mirroring its removal when edit mode started.
            fileData.add(fileData.size(), new HashMap<String, Object>());
            backUpActionBar.setMenuBarResource(R.drawable.sign_title_edit);
        }

        // The adapter is told the mode so it can draw the selection state.
        fileAdapter.setEdit(isEdit);
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (isEdit) {
            HashMap<String, Object> item = fileData.get(position);
            // The default album cannot be selected, which keeps it out of every delete request.
            if (item != null && item.get("backupFileName") != null
                && !item.get("backupFileName").equals((mContext.getString(R.string.defalut_file_name_value)))) {
                // An item without an isSelected flag counts as not selected.
                item.put("isSelected", !Boolean.TRUE.equals(item.get("isSelected")));
                fileAdapter.notifyDataSetChanged();
            }
        } else {
            // Outside edit mode the last position is always the add cell.
            if (position == fileData.size() - 1) {
                editDialog.show();
            } else {
                Intent intent = new Intent();
                // Opens the tapped album's video list, keyed by album name.
                intent.putExtra("fileName", (String)fileData.get(position).get("backupFileName"));
                intent.setClass(mContext, BackUpVideoActivity.class);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    private Handler handler = new Handler();

    /**
     * Shows the bar again after scrolling stops, but only if it is still fully hidden from the
     * touch scroll.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            if (fileBottomParentLayout.getAlpha() == 0) {
                moveBottomLayout("up");
                handler.removeCallbacks(runnable);
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (isEdit) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Waits 2000 ms after scrolling stops before showing the bar; a new touch scroll
                // cancels this.
                handler.postDelayed(runnable, 2000);
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                handler.removeCallbacks(runnable);
                // Hides the bar while the user drags so it does not cover the grid.
                moveBottomLayout("down");
            }
        }

    }

    /**
     * move delete view
     * 
     * @param direction "up" to show the view, "down" to hide it
     */
    private void moveBottomLayout(String direction)
    {

        // Any direction other than "up" or "down" animates to alpha 0 at y 0.
        float alpha = 0f;
        float y = 0f;
        if (direction.equals("up")) {
            alpha = 1f;
            y = initY;
        } else if (direction.equals("down")) {
            alpha = 0f;
            y = maxY;
        }

        PropertyValuesHolder alpPvhX = PropertyValuesHolder.ofFloat("alpha", alpha);
        PropertyValuesHolder movePvhY = PropertyValuesHolder.ofFloat("y", y);

        // Cancels a running animation so two animators never drive the same view at once.
        if (moveBottomVpa != null) {
            moveBottomVpa.cancel();
            fileBottomParentLayout.clearAnimation();
            moveBottomVpa = null;
        }
        // Animates alpha and y together over 400 ms with the shared interpolator.
        moveBottomVpa = ObjectAnimator.ofPropertyValuesHolder(fileBottomParentLayout, alpPvhX, movePvhY);
        moveBottomVpa.setInterpolator(interpolator);
        moveBottomVpa.setDuration(400);
        moveBottomVpa.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Layout positions are only final once the window has focus, so initY is read here and
        // then the bar is hidden.
        if (isActivityInit) {
            if (hasFocus) {
                initY = fileBottomParentLayout.getY();
                moveBottomLayout("down");
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Selected names are joined with "?" as a separator: selecting "a" and "b" gives "a?b?".
        StringBuffer selectBf = new StringBuffer();
        if (fileData != null && fileData.size() > 0) {
            HashMap<String, Object> item;
            Object isSelect;
            int max = fileData.size();
            for (int i = 0; i < max; i++) {
                item = fileData.get(i);
                isSelect = item.get("isSelected");
                if (isSelect != null && (boolean)isSelect
                    && !mContext.getString(R.string.defalut_file_name_value).equals(item.get("backupFileName"))) {
                    selectBf.append(item.get("backupFileName") + "?");
                }
            }
        }

        String[] targetFolder = null;
        String tempFolderStr = null;
        if (!selectBf.toString().equals("") && selectBf.length() > 0) {
            // Drops the trailing "?": "a?b?" becomes "a?b" and "a?" becomes "a".
            tempFolderStr = selectBf.subSequence(0, selectBf.length() - 1).toString();
            if (!tempFolderStr.contains("?")) {
                targetFolder = new String[] {tempFolderStr};
            } else {
                // "a?b" splits into ["a", "b"]; with one name there is no "?", so it is wrapped
                // into a one-element array.
                targetFolder = tempFolderStr.split("\\?");
            }
        }

        if (targetFolder != null) {
            // The button stays disabled until rmdirCallback reports back, which blocks duplicate
            // delete requests.
            mController.postRmdir("video", targetFolder);
            fileDeleteBtn.setClickable(false);
            fileDeleteBtn.setFocusable(false);
        } else {
            Toast.makeText(mContext, "You must select file first!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The callbacks are registered before the request, so the list reply is not missed.
        mController.setCallbacks(dirCallback);
        mController.setCallbacks(rmdirCallback);
        mController.setCallbacks(postDeleteUnfinishTaskCallback);
        // Asks for the list again on each resume, so albums created or changed in other screens
        // show up here.
        mController.getBackupMultiMediaList(2055);
        loadImage.reStartLoadImage();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the callbacks on pause stops replies from changing this screen while it is in
        // the background.
        mController.removeCallbacks(dirCallback);
        mController.removeCallbacks(rmdirCallback);
        mController.removeCallbacks(postDeleteUnfinishTaskCallback);
        loadImage.shutdownLoadImage();
    }
}
