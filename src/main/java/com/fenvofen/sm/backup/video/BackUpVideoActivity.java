/*
 * Shows the videos backed up under one folder, named by the launching intent's fileName extra, in
 * a list paged 30 rows at a time, and lets the user select rows to delete, restore or change
 * privacy on. onResume asks the controller for the item count and the first page. The count
 * callback derives the page total, the list callback appends each page as maps of row fields, and
 * onScroll requests the next page once the last row is on screen. Selection lives in each row
 * map's backupItemSelect key, and selectNumber, isChecked and control track it. BackUpEditHandler
 * updates that state, goToNormalStatu resets it, and EditHelp runs the actions and reports back
 * through afterEdit.
 */
package com.fenvofen.sm.backup.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvofen.backup.adapter.BackupDataAdapter;
import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.BackupMultiMediaCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.EditHelp;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackUpVideoActivity extends Activity implements
		SparkMobileActionBar.OnActionBarClickListener, View.OnClickListener,
		EditHelp.BackupHelpInterface, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	private final String TAG = "backupvideo";
	private Context mContext = null;
	private SparkMobileActionBar backUpActionBar = null;
	private ListView backupMainListView;
	private BackUpEditHandler myHandler;

	private Button addBackupBtn;
	private Button delBackupBtn;
	private Button resumeBackupBtn;
	private Button privacyBackupBtn;

	private View addBackupBtnLayout;
	private View editBackupBtnLayout;

	private TextView backupDataNumber;
	private TextView backupSelectNumber;
	private ProgressBar backupProgressBar;
	private CheckBox backupSelectAllBtn;

	private BackupMultiMediaCallback.GetVideoListCallback getBackUpListCallBack = null;
	private BackupMultiMediaCallback.GetMultiMediaCountCallback getDataCountCallBack = null;

	/**
	 * Rows shown by the adapter, one map per video keyed by backupItem* names; the adapter holds
	 * this same list, so it is cleared and refilled in place rather than replaced.
	 */
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Select-all state; true means the whole folder counts as selected, including rows not yet
	 * loaded.
	 */
	private boolean isChecked = false;
	/**
	 * Pending action code for excuteMethodByFlag: 0 delete, 1 privacy, 2 download.
	 */
	private int isEditFlag = 0;
	private SparkController mController;
	private BackupDataAdapter backupAdapter;
	private LoadImage loadImage;
	private String fileName;
	/**
	 * Screen mode: 0 is normal browsing, 1 is edit mode with selection; the back and menu handlers
	 * branch on it.
	 */
	private int control = 0;
	/**
	 * Selected item count; under select-all it equals totalCount, not the number of loaded rows.
	 */
	private int selectNumber = 0;
	private int totalCount = 0;
	/**
	 * Page size; offset is the 1-based number of the last page requested, so page n starts at
	 * index (n - 1) * limit.
	 */
	private int limit = 30;
	private int offset = 1;
	/**
	 * Rows deleted since the last reset, subtracted from later page start indexes because the
	 * remaining server items have moved down.
	 */
	private int removedCount = 0;
	private int totalPageCount = 1;
	/**
	 * True while a full-list request from excuteMethod is outstanding; tells the list callback to
	 * rebuild the list and then run the action.
	 */
	private boolean pendingFullFetch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_video_main_layout);
		setUpViews();
	}

	private void setUpViews() {
		mContext = this;
		// The launching intent must carry a fileName extra; the comparison below dereferences it.
		fileName = getIntent().getStringExtra("fileName");
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);

		// The default folder takes its title from a string resource instead of its stored name.
		if (fileName.equals(mContext
				.getString(R.string.defalut_file_name_value))) {
			backUpActionBar.setViewResource(
					mContext.getString(R.string.defalut_file_name),
					R.drawable.sign_title_edit);
		} else
			backUpActionBar.setViewResource(fileName,
					R.drawable.sign_title_edit);

		backupMainListView = (ListView) findViewById(R.id.backupMainListView);
		backupMainListView.setOnItemClickListener(this);
		// Created on the UI thread, so its messages are handled there; the adapter is given the
		// same handler.
		myHandler = new BackUpEditHandler();
		backupAdapter = new BackupDataAdapter(mContext, backUpDataList,
				loadImage, mController, "video", myHandler);
		backupMainListView.setAdapter(backupAdapter);
		backupMainListView.setOnScrollListener(this);

		addBackupBtnLayout = findViewById(R.id.addBackupBtnLayout);
		addBackupBtnLayout.setVisibility(View.VISIBLE);

		addBackupBtn = (Button) findViewById(R.id.addBackupBtn);

		editBackupBtnLayout = findViewById(R.id.editBackupBtnLayout);
		delBackupBtn = (Button) findViewById(R.id.delBackupBtn);
		resumeBackupBtn = (Button) findViewById(R.id.resumeBackupBtn);
		privacyBackupBtn = (Button) findViewById(R.id.privacyBackupBtn);

		addBackupBtn.setOnClickListener(this);
		delBackupBtn.setOnClickListener(this);
		resumeBackupBtn.setOnClickListener(this);
		privacyBackupBtn.setOnClickListener(this);

		backupDataNumber = (TextView) findViewById(R.id.backupDataNumber);
		backupSelectNumber = (TextView) findViewById(R.id.backupSelectNumber);
		backupProgressBar = (ProgressBar) findViewById(R.id.backupProgressBar);

		backupSelectNumber.setText(selectNumber + " "
				+ getString(R.string.video_backup_select));
		backupDataNumber.setText("0" + " "
				+ getString(R.string.video_backup_number));
		getData();

		backupSelectAllBtn = (CheckBox) findViewById(R.id.backupSelectAllBtn);
		// Hidden until the menu button enters edit mode.
		backupSelectAllBtn.setVisibility(View.INVISIBLE);
		backupSelectAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks every loaded row but counts the whole folder as selected; excuteMethod
				// loads the missing rows before acting.
				isChecked = !isChecked;
				backupSelectAllBtn.setChecked(isChecked);
				if (backUpDataList != null && backUpDataList.size() > 0) {
					int size = backUpDataList.size();
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> map = backUpDataList.get(i);
						map.put("backupItemSelect", isChecked);
					}
				}
				if (isChecked)
					selectNumber = totalCount;
				else
					selectNumber = 0;
				backupAdapter.notifyDataSetChanged();
				backupSelectNumber.setText(selectNumber + " "
						+ getString(R.string.video_backup_select));
			}
		});
	}

	private void getData() {
		getDataCountCallBack = new BackupMultiMediaCallback.GetMultiMediaCountCallback() {
			@Override
			public void getMultiMediaCountCallback(int count) {
				// Page total is the ceiling of count / limit: 65 items give 2 + 1 = 3 pages, 60
				// give 2, and 0 gives 0, which stops onScroll from requesting more.
				totalCount = count;
				if (totalCount % limit == 0)
					totalPageCount = totalCount / limit;
				else
					totalPageCount = totalCount / limit + 1;
				backupDataNumber.setText(totalCount + " "
						+ getString(R.string.video_backup_number));
				Log.i(TAG, "totalCount==" + totalCount + " totalPageCount=="
						+ totalPageCount);
			}

			@Override
			public void handleException(int retCode) {
			}
		};
		// Registered once here and removed in onDestroy, while the list callback follows onResume
		// and onPause.
		mController.setCallbacks(getDataCountCallBack);

		getBackUpListCallBack = new BackupMultiMediaCallback.GetVideoListCallback() {
			@Override
			public void getVideoListCallback(String data) {
				Log.i(TAG, "get backup data===" + data);
				// A page response appends a page. The full fetch from excuteMethod rebuilds the
				// list from scratch.
				if (!pendingFullFetch) {
					// Hides the progress bar that onScroll shows for a page request.
					backupProgressBar.setVisibility(View.GONE);
					if (backupMainListView.getVisibility() == View.GONE)
						backupMainListView.setVisibility(View.VISIBLE);
				} else
					backUpDataList.clear();

				if (data != null && !data.equals("")) {
					// The reported folder, with one trailing slash stripped, must be null, equal
					// fileName or end with "/" plus it; "a/b/" becomes "a/b" and matches b, and
					// other responses are ignored.
					String dataFileName = StringUtil.getQueryFolder(data);
					String folder = dataFileName == null ? null : dataFileName.replaceFirst("/$", "");
					if (folder == null || folder.equals(fileName)
							|| folder.endsWith("/" + fileName)) {
						try {
							// Each element must be an object with every key read below; a missing
							// key throws a JSONException caught below, which drops the rest of the
							// page while rows already added stay.
							JSONArray jsonAry = new JSONArray(data);
							if (jsonAry != null && jsonAry.length() > 0) {
								int len = jsonAry.length();
								for (int i = 0; i < len; i++) {
									Object jsonObj = jsonAry.opt(i);
									if (jsonObj != null) {
										JSONObject jsonObject2 = (JSONObject) jsonObj;
										if (jsonObject2 != null) {
											HashMap<String, Object> dataMap = new HashMap<String, Object>();
											dataMap.put("backupItemName",
													jsonObject2
															.getString("displayName"));
											dataMap.put("backupItemId",
													jsonObject2
															.getString("_id"));
											dataMap.put(
													"backupItemPrivacy",
													jsonObject2
															.getBoolean("privacy"));
											dataMap.put("backupItemImage",
													jsonObject2
															.getString("microthumb"));
											dataMap.put("backupItemUrl",
													jsonObject2
															.getString("data"));
											dataMap.put("backupItemDir",
													jsonObject2
															.getString("__original_data__"));
											dataMap.put("backupItemSize",
													jsonObject2.getString("size"));
											// In edit mode every row needs a Boolean
											// backupItemSelect because onItemClick and afterEdit
											// unbox it; the value follows select-all, so a full
											// fetch under select-all arrives all selected.
											if (control == 1)
												dataMap.put(
														"backupItemSelect",
														isChecked);

											dataMap.put(
													"backupItemDataCount", 0);
											backUpDataList.add(dataMap);
										}
									}
								}
								backupAdapter.notifyDataSetChanged();
								// The flag is cleared before the action runs so later page
								// responses append again.
								if (pendingFullFetch) {
									pendingFullFetch = false;
									excuteMethodByFlag(isEditFlag);
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			@Override
			public void handleException(int retCode) {
			}
		};
	}

	@Override
	public void onActionBarBackViewClick() {
		// In edit mode the back button leaves edit mode instead of closing the screen.
		switch (control) {
		case 0:
			finish();
			break;
		case 1:
		case 2:
		case 3:
			goToNormalStatu(-1);
			break;
		}
	}

	/**
	 * isEdit -1 only clears selection; 0 or 1 sets backupItemPrivacy to true or false on the
	 * selected rows, showing a finished privacy action. Every row then loses its backupItemSelect
	 * key.
	 */
	private void goToNormalStatu(int isEdit) {
		backUpActionBar.setMenuBarResource(R.drawable.sign_title_edit);
		if (backUpDataList != null && backUpDataList.size() > 0) {
			int size = backUpDataList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = backUpDataList.get(i);
				Object isSelect = map.get("backupItemSelect");
				if (isSelect != null && (Boolean) isSelect && isEdit != -1) {
					if (isEdit == 0) {
						map.put("backupItemPrivacy", true);
					} else if (isEdit == 1) {
						map.put("backupItemPrivacy", false);
					}
				}
				map.remove("backupItemSelect");
			}
		}
		selectNumber = 0;
		isChecked = false;
		backupSelectAllBtn.setChecked(isChecked);
		backupSelectAllBtn.setVisibility(View.INVISIBLE);
		backupSelectNumber.setVisibility(View.GONE);
		backupSelectNumber.setText(selectNumber + " "
				+ getString(R.string.video_backup_select));
		backupAdapter.notifyDataSetChanged();
		control = 0;
		editBackupBtnLayout.setVisibility(View.GONE);
		addBackupBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActionBarMenuViewClick() {
		// Edit mode needs at least one loaded row.
		if (backUpDataList == null || backUpDataList.size() == 0) {
			Toast.makeText(mContext,
					mContext.getString(R.string.toast_info_add_video_first),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays 0 when leaving edit mode, so control ends at 1 only after entering edit mode.
		int tempControl = 0;
		switch (control) {
		case 0:
			backUpActionBar.setMenuBarResource(R.drawable.sign_title_cancel);
			if (backUpDataList != null && backUpDataList.size() > 0) {
				int size = backUpDataList.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> map = backUpDataList.get(i);
					// Every row gets an explicit false so the unboxing in onItemClick and
					// afterEdit never sees null.
					map.put("backupItemSelect", false);
				}
			}
			selectNumber = 0;
			tempControl = 1;
			backupSelectAllBtn.setChecked(false);
			editBackupBtnLayout.setVisibility(View.VISIBLE);
			addBackupBtn.setVisibility(View.GONE);
			backupSelectAllBtn.setVisibility(View.VISIBLE);
			backupSelectNumber.setVisibility(View.VISIBLE);
			break;
		case 1:
			goToNormalStatu(-1);
			break;
		}

		backupAdapter.notifyDataSetChanged();

		control = tempControl;
		Log.i(TAG, "flag==" + control);
	}

	@Override
	protected void onResume() {
		loadImage.reStartLoadImage();
		// A fresh EditHelp on each resume, since onPause destroys the previous one.
		backupHelp = new EditHelp(mContext, mController, "video", this);
		// Returning to this screen leaves edit mode and reloads from page 1, which also resets the
		// deletion count used for page offsets.
		if (control != 0)
			goToNormalStatu(-1);
		pendingFullFetch = false;
		offset = 1;
		removedCount = 0;
		backUpDataList.clear();
		mController.getBackupMultiMediaListCount(2055, fileName);
		// The list callback is registered before the first page is requested so the reply is
		// delivered.
		mController.setCallbacks(getBackUpListCallBack);
		// Page 1 starts at index (1 - 1) * 30 = 0.
		mController.getBackupMultiMediaList(2055, fileName, limit,
				(offset - 1) * limit);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Page responses are not taken while paused; the count callback stays registered until
		// onDestroy.
		mController.removeCallbacks(getBackUpListCallBack);
		loadImage.shutdownLoadImage();
		backupHelp.onDestroyEditHelp();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadImage != null) {
			loadImage.destoryLoadImageCache();
		}
		mController.removeCallbacks(getDataCountCallBack);
		backupHelp.onDestroyEditHelp();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBackupBtn:
			Intent intent = new Intent();
			intent.putExtra("fileName", fileName);
			intent.setClass(mContext, BackUpVideoFileActivity.class);
			startActivity(intent);
			break;
		case R.id.delBackupBtn:
			if (selectNumber == 0) {
				Toast.makeText(mContext,
						getString(R.string.video_backup_select_hint),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The button stays disabled until afterEdit re-enables it for the matching popup
			// position.
			v.setFocusable(false);
			v.setClickable(false);
			excuteMethod(0);
			break;
		case R.id.resumeBackupBtn:
			if (selectNumber == 0) {
				Toast.makeText(mContext,
						getString(R.string.video_backup_select_hint),
						Toast.LENGTH_SHORT).show();
				return;
			}
			v.setFocusable(false);
			v.setClickable(false);
			excuteMethod(2);
			break;
		case R.id.privacyBackupBtn:
			if (selectNumber == 0) {
				Toast.makeText(mContext,
						getString(R.string.video_backup_select_hint),
						Toast.LENGTH_SHORT).show();
				return;
			}
			v.setFocusable(false);
			v.setClickable(false);
			excuteMethod(1);
			break;
		}
	}

	private EditHelp backupHelp;

	private void excuteMethod(int method) {
		isEditFlag = method;
		// Without select-all the chosen rows are all loaded, so the action runs at once.
		if (!isChecked) {
			excuteMethodByFlag(isEditFlag);
		} else if (backUpDataList.size() != totalCount) {
			// Select-all with only part of the list loaded: fetch every item,
			// the list callback then runs the pending action.
			offset = totalPageCount;
			pendingFullFetch = true;
			// Requests totalCount items from index 0, the whole folder; offset was set to the last
			// page above so onScroll stops adding pages to the full list.
			mController.getBackupMultiMediaList(2055, fileName, totalCount, 0);
		} else {
			excuteMethodByFlag(isEditFlag);
		}
	}

	/**
	 * Passes the whole row list, selected and unselected rows alike, to EditHelp.
	 */
	private void excuteMethodByFlag(int flag) {
		switch (flag) {
		case 0:
			backupHelp.postDelete(backUpDataList);
			break;
		case 1:
			backupHelp.postPrivate(backUpDataList);
			break;
		case 2:
			backupHelp.postDownLoad(backUpDataList);
			break;
		}
	}

	@Override
	public void afterEdit(int popupPosition, int isEditFlag) {
		switch (popupPosition) {
		case 1:
			resumeBackupBtn.setFocusable(true);
			resumeBackupBtn.setClickable(true);
			goToNormalStatu(-1);
			break;
		case 2:
			delBackupBtn.setFocusable(true);
			delBackupBtn.setClickable(true);

			// Keeps unselected rows and shrinks the counts by the number removed: 30 rows with 4
			// selected leave 26, totalCount drops by 4 and removedCount grows by 4.
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			int size = backUpDataList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> itemMap = backUpDataList.get(i);
				if (itemMap != null) {
					boolean isSelect = (Boolean) itemMap
							.get("backupItemSelect");
					if (!isSelect)
						tempList.add(itemMap);
				}
			}
			int tempSize = tempList.size();
			backUpDataList.clear();
			backUpDataList.addAll(tempList);
			totalCount = totalCount - (size - tempSize);
			removedCount = removedCount + (size - tempSize);
			backupDataNumber.setText(totalCount + " "
					+ getString(R.string.video_backup_number));
			goToNormalStatu(-1);
			break;
		case 3:
			privacyBackupBtn.setFocusable(true);
			privacyBackupBtn.setClickable(true);
			// Passes the action flag so selected rows show their new privacy state without a
			// reload.
			goToNormalStatu(isEditFlag);
			break;
		}
	}

	private int mCcrollState;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// refreshViewPos equals the loaded row count when the last row is on screen.
		int refreshViewPos = firstVisibleItem + visibleItemCount;
		Log.i(TAG, "mCcrollState=" + mCcrollState + " position=="
				+ refreshViewPos + " totalPageCount=" + totalPageCount
				+ " currentpage=" + offset);
		// The next page loads only while the user is scrolling and pages remain.
		// Page 2 requests from index 30 with limit 30, less the rows deleted since.
		if (refreshViewPos == backUpDataList.size() && mCcrollState != SCROLL_STATE_IDLE
				&& offset < totalPageCount) {
			backupProgressBar.setVisibility(View.VISIBLE);
			Log.d(TAG, "取数据 currentpage=" + offset);
			// With offset moving from 2 to 3 and 5 rows deleted, the request starts at 2 * 30 - 5
			// = 55.
			offset++;
			mController.getBackupMultiMediaList(2055, fileName, limit,
					(offset - 1) * limit - removedCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Saved for onScroll, which loads pages only while the list is not idle.
		mCcrollState = scrollState;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows toggle only in edit mode; the row icon is updated here and the count goes through
		// the handler.
		if (control == 1) {
			HashMap<String, Object> dataMap = backUpDataList.get(position);
			if (dataMap != null) {
				ImageView backupItemSelectView = (ImageView) view
						.findViewById(R.id.backupItemSelectView);
				if (backupItemSelectView != null) {
					boolean isSelect = (Boolean) dataMap
							.get("backupItemSelect");
					// what 0 means the row was deselected and 1 that it was selected; the handler
					// adjusts selectNumber to match.
					Message msg = new Message();
					Bundle bundle = new Bundle();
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
					bundle.putSerializable("item", dataMap);
					bundle.putSerializable("size", backUpDataList.size());
					msg.setData(bundle);
					myHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Keeps selectNumber and the select-all box in step with single-row toggles: deselecting any
	 * row under select-all clears the box, and the selection that brings the count up to
	 * totalCount ticks it.
	 */
	private class BackUpEditHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				selectNumber = selectNumber - 1;
				if (selectNumber < totalCount && isChecked) {
					isChecked = false;
					backupSelectAllBtn.setChecked(isChecked);
				}
				break;
			case 1:
				selectNumber = selectNumber + 1;
				if (selectNumber == totalCount && !isChecked) {
					isChecked = true;
					backupSelectAllBtn.setChecked(isChecked);
				}
				break;
			}
			backupSelectNumber.setText(selectNumber + " "
					+ getString(R.string.video_backup_select));
		}
	}
}
