/*
 * Shows the local videos of one directory as a checkable list and passes the ticked entries to a
 * BackupUtil helper, along with a target path taken from the launch Intent. getData turns the
 * controller's JSON array into HashMaps held in backUpDataList, the same list instance the
 * BackupDataAdapter renders, so each change to it is followed by notifyDataSetChanged. Each map's
 * "backupItemSelect" Boolean is the tick state, and selectNumber mirrors how many maps are ticked;
 * the select-all box, item clicks routed through BackUpEditHandler, and afterEdit keep the two in
 * step. When afterEdit or afterBackupFinish is called, the screen either resets its selection or
 * returns a result Intent to its caller. While the screen is visible,
 * Controller.isGlobalAutoBackup is false and the image loader runs; onPause sets the flag back to
 * true and shuts the loader down.
 */
package com.fenvofen.sm.backup.video;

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

import com.fenvofen.backup.adapter.BackupDataAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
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
 * 视频文件管理 add video
 * */
public class BackUpVideoSelectActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener, View.OnClickListener,
		BackupUtil.BackupUtilInterface, AdapterView.OnItemClickListener {

	private final String TAG = "videofile";

	private Context mContext = null;

	private SparkMobileActionBar backUpActionBar = null;

	private TextView backupDataNumber = null;// 数量
	private TextView backupSelectNumber = null;// 选中数量
	private CheckBox backupSelectAllBtn = null;// 全选

	private ListView backupMainListView = null;

	private Intent intent = null;

	/**
	 * Rows shown by the list; each map holds backupItemName, backupItemImage, backupItemDir,
	 * backupItemSize, backupItemDataCount and the Boolean backupItemSelect. The adapter receives
	 * this exact instance, so the code here edits it in place with clear and addAll rather than
	 * replacing it.
	 */
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();// 数据

	private BackupDataAdapter backupAdapter = null;

	private SparkController mController = null;

	/**
	 * Header label read from the "backupItemName" extra; addToFilePath below comes from the
	 * "fileName" extra and is only handed on to postBackUp.
	 */
	private String fileName = "";// add name
	private String addToFilePath = null;

	private View finishBackupBtn = null;// 完成备份

	/**
	 * Item count from the "backupItemDataCount" extra; it is passed to the controller as a fetch
	 * argument, shown in the header, and lowered in afterEdit when rows are removed.
	 */
	private int dataCount = 0;
	/**
	 * Number of maps whose backupItemSelect is true; onClick relies on it being 0 exactly when
	 * nothing is ticked.
	 */
	private int selectNumber = 0;// 选中数据
	/**
	 * Created on the UI thread in setUpViews, so its messages are handled on that thread; the
	 * adapter is given it as well.
	 */
	private BackUpEditHandler myHandler = null;

	private LoadImage loadImage;

	/**
	 * Because this field shares the helper class's simple name, BackupUtil.postBackUp and
	 * BackupUtil.onDestroyEditHelp inside this class resolve to this instance rather than to
	 * static members; it stays null until setUpViews reaches its last step.
	 */
	private BackupUtil BackupUtil = null;// 帮助类

	private int control = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_select_video_layout);
		setUpViews();
	}

	/**
	 * Order matters: the controller and image loader must exist before the adapter is built, and
	 * dataCount must be parsed before getData uses it. Integer.parseInt throws
	 * NumberFormatException if the "backupItemDataCount" extra is missing or not a whole number,
	 * which aborts onCreate.
	 */
	private void setUpViews() {

		mContext = this;

		intent = this.getIntent();
		addToFilePath = intent.getStringExtra("fileName");
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);

		backUpActionBar = (SparkMobileActionBar) this
				.findViewById(R.id.backUpActionBar);
		backUpActionBar.setViewResource(
				getString(R.string.backup_video_file_title), 0);
		backupMainListView = (ListView) this
				.findViewById(R.id.backupMainListView);

		myHandler = new BackUpEditHandler();
		backupAdapter = new BackupDataAdapter(mContext, backUpDataList,
				loadImage, mController, "video", myHandler);
		backupMainListView.setAdapter(backupAdapter);
		backupMainListView.setOnItemClickListener(this);

		backupDataNumber = (TextView) this.findViewById(R.id.backupDataNumber);
		backupSelectNumber = (TextView) this
				.findViewById(R.id.backupSelectNumber);

		finishBackupBtn = this.findViewById(R.id.finishBackupBtn);
		finishBackupBtn.setOnClickListener(this);

		fileName = this.intent.getStringExtra("backupItemName");
		dataCount = Integer.parseInt(this.intent
				.getStringExtra("backupItemDataCount"));

		backupDataNumber.setText(fileName + " (" + dataCount + ")");
		backupSelectNumber.setText(selectNumber + " "
				+ getString(R.string.video_backup_select));

		// Runs after the adapter is attached, so rows appear as each map is appended.
		getData();

		backupSelectAllBtn = (CheckBox) this
				.findViewById(R.id.backupSelectAllBtn);
		// Writes the box's new checked state into every map, then sets the counter to the full
		// list size or 0 and redraws; with an empty list only the counter changes.
		backupSelectAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				if (backUpDataList != null && backUpDataList.size() > 0) {
					int size = backUpDataList.size();
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> map = backUpDataList.get(i);
						map.put("backupItemSelect", isChecked);
					}
				}
				// The count follows the loaded list size, so the counter matches the list even when
				// fewer items than expected were loaded.
				if (isChecked) {
					selectNumber = backUpDataList.size();
				} else {
					selectNumber = 0;
				}
				backupAdapter.notifyDataSetChanged();
				backupSelectNumber.setText(selectNumber + " "
						+ getString(R.string.video_backup_select));
			}
		});

		// Built last, with this activity passed as the BackupUtilInterface whose afterEdit and
		// afterBackupFinish are implemented below.
		BackupUtil = new BackupUtil(
				mContext, mController, "video",
				this);
	}

	/**
	 * Asks the controller for the video list using the "backupItemDir" extra, dataCount and 0, and
	 * appends one map per non-null array element; both the image and dir fields take the entry's
	 * "data" value. A null array leaves the list empty.
	 */
	private void getData() {

		JSONArray jsonAry = mController.getLocalVideoListForLocal(
				intent.getStringExtra("backupItemDir"), dataCount, 0);
		Log.i(TAG, "local ===" + jsonAry);
		if (null != jsonAry) {
			try {
				if (jsonAry.length() > 0) {
					int len = jsonAry.length();
					for (int i = 0; i < len; i++) {
						Object jsonObj = jsonAry.opt(i);
						if (null != jsonObj) {
							// An element that is not a JSONObject throws ClassCastException, and a
							// missing displayName, data or size key makes getString throw
							// JSONException; either jumps to the catch and ends the loop, keeping
							// the maps already appended.
							JSONObject jsonObject = (JSONObject) jsonObj;
							if(null != jsonObject){
								HashMap<String, Object> dataMap = new HashMap<String, Object>();
								dataMap.put("backupItemName",
										jsonObject.getString("displayName"));
								dataMap.put("backupItemImage",
										jsonObject.getString("data"));
								dataMap.put("backupItemDir",
										jsonObject.getString("data"));
								dataMap.put("backupItemSize",
										jsonObject.getString("size"));
								dataMap.put("backupItemDataCount", 0);
								dataMap.put("backupItemSelect", false);
								backUpDataList.add(dataMap);
							}
							backupAdapter.notifyDataSetChanged();
						}

					}
				}
			}catch(Exception e){
				// The exception message goes to a toast and the log, and the screen stays open
				// with whatever rows loaded.
				Toast.makeText(mContext, "error="+e.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e(TAG, "error===" + e.getMessage());
			}
			
		}

	}

	/**
	 * Action-bar back counts as a cancel and returns flag 0.
	 */
	@Override
	public void onActionBarBackViewClick() {
		finishActivityByFlag(0);
	}

	@Override
	public void onActionBarMenuViewClick() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key also returns flag 0 before the default key handling runs.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivityByFlag(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		loadImage.reStartLoadImage();
		// Set to false while this screen is in front; onPause sets it back to true.
		Controller.isGlobalAutoBackup = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		Controller.isGlobalAutoBackup = true;
		loadImage.shutdownLoadImage();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (null != loadImage) {
			loadImage.destoryLoadImageCache();
		}
		BackupUtil.onDestroyEditHelp();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishBackupBtn:
			// With nothing ticked, only a hint toast appears and postBackUp is not called.
			if (selectNumber == 0) {
				Toast.makeText(mContext,
						getString(R.string.video_backup_select_hint),
						Toast.LENGTH_SHORT).show();
			} else {

				// The button stays disabled until afterEdit re-enables it, so repeated taps cannot
				// send the same selection again in between.
				finishBackupBtn.setFocusable(false);
				finishBackupBtn.setClickable(false);

				List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

				int size = backUpDataList.size();
				// Collects ticked maps in list order; the (Boolean) cast needs every map to carry
				// a Boolean under backupItemSelect, which getData sets.
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> itemMap = backUpDataList.get(i);
					if (null != itemMap) {
						boolean isSelect = (Boolean) itemMap
								.get("backupItemSelect");
						if (isSelect) {
							tempList.add(itemMap);
						}
					}
				}

				// The selected maps themselves go to the helper, together with the path from the
				// "fileName" extra.
				BackupUtil.postBackUp(tempList, addToFilePath);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Re-enables the finish button and unticks every map while gathering the unticked ones. With
	 * isEditFlag 0 the ticked rows are dropped and dataCount falls by the number removed: 10 rows
	 * with 3 ticked leave 7, so a count of 12 becomes 12 - (10 - 7) = 9. If no rows remain, the
	 * screen closes with flag 0; with any other flag all rows stay, now unticked.
	 */
	@Override
	public void afterEdit(int isEditFlag) {

		finishBackupBtn.setFocusable(true);
		finishBackupBtn.setClickable(true);

		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

		if (backUpDataList != null && backUpDataList.size() > 0) {
			int size = backUpDataList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = backUpDataList.get(i);
				boolean isSelect = (Boolean) map.get("backupItemSelect");

				map.put("backupItemSelect", false);
				if (!isSelect) {
					tempList.add(map);
				}
			}
		}

		if (isEditFlag == 0) {

			int size = backUpDataList.size();
			int nowSize = tempList.size();
			backUpDataList.clear();
			backUpDataList.addAll(tempList);
			dataCount = dataCount - (size - nowSize);
			backupDataNumber.setText(fileName + " (" + dataCount + ")");
			if (tempList == null || tempList.size() == 0) {
				finishActivityByFlag(0);
			}
		}

		// Runs for every flag, since every map was unticked above: redraw, then zero the counter
		// and the select-all box.
		backupAdapter.notifyDataSetChanged();
		selectNumber = 0;
		backupSelectAllBtn.setChecked(false);
		backupSelectNumber.setText(selectNumber + " "
				+ getString(R.string.video_backup_select));

	}

	/**
	 * The whole backup is reported done, so flag 1 is returned.
	 */
	@Override
	public void afterBackupFinish() {
		// 完成备份过程
		finishActivityByFlag(1);
	}

	/**
	 * finish
	 * 
	 * @param flag
	 *            0为取消，1为完成
	 */
	private void finishActivityByFlag(int flag) {
		// The result code is always RESULT_OK; callers tell cancel (0) from done (1) by the "flag"
		// extra, and "backupItemName" carries the current header text, such as "Videos (9)", so
		// the caller gets the updated count.
		Intent it = new Intent();
		it.putExtra("flag", flag);
		it.putExtra("backupItemName", backupDataNumber.getText());
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * Flips the tapped row's tick in its map and swaps the row icon at once, then posts what=1 for
	 * a new tick or what=0 for an untick, so the handler adjusts the counter on a later pass of
	 * the UI loop. Nothing changes if the row view lacks backupItemSelectView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG,"dooooo");
		HashMap<String, Object> dataMap = backUpDataList.get(position);
		if (dataMap != null) {
			ImageView backupItemSelectView = (ImageView) view
					.findViewById(R.id.backupItemSelectView);
			if (null != backupItemSelectView) {
				boolean isSelect = (Boolean) dataMap.get("backupItemSelect");
				Message msg = new Message();
				Bundle b = new Bundle();
				if (isSelect) {
					msg.what = 0;
					backupItemSelectView
							.setImageResource(R.drawable.sign_unselected);
				} else {
					msg.what = 1;
					backupItemSelectView
							.setImageResource(R.drawable.sign_selected);
				}
				dataMap.put("backupItemSelect", !isSelect);

				b.putSerializable("item", dataMap);
				b.putSerializable("size", backUpDataList.size());
				msg.setData(b);
				myHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Applies tick changes to selectNumber: what 0 decrements it and unchecks select-all, and what
	 * 1 increments it and checks select-all once every row is ticked; any message refreshes the
	 * counter text.
	 */
	private class BackUpEditHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				selectNumber--;

				if (backupSelectAllBtn.isChecked()) {
					backupSelectAllBtn.setChecked(false);
				}

				break;

			case 1:
				selectNumber++;
				// Example: with 5 rows and 4 ticked, ticking the fifth makes selectNumber 5, equal
				// to the list size, so the box gets checked.
				if (selectNumber == backUpDataList.size()
						&& !backupSelectAllBtn.isChecked()) {

					backupSelectAllBtn.setChecked(true);
				}
				break;

			default:
				break;
			}

			backupSelectNumber.setText(selectNumber + " "
					+ getString(R.string.video_backup_select));
		}
	}

	/**
	 * Levels follow ComponentCallbacks2: 60 and above (TRIM_MEMORY_MODERATE, TRIM_MEMORY_COMPLETE)
	 * call cleanAllMemory, 40 to 59 (TRIM_MEMORY_BACKGROUND) call cleanHalfMemory, and lower
	 * levels leave the loader alone.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (null != loadImage) {
			if (level >= 60) {
				loadImage.cleanAllMemory();
			} else if (level >= 40) {
				loadImage.cleanHalfMemory();
			}
		}
	}
}
