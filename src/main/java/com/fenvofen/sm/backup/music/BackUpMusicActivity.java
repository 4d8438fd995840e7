/*
 * Shows the backed-up music of one folder, named by the "fileName" extra, as a paged list, and
 * lets the user select rows to delete, download or change privacy on. onResume asks the
 * SparkController for the item count and the first page. The count callback fixes the page count,
 * and scrolling to the end requests later pages, whose replies the list callback parses into row
 * maps shared with BackupMusicAdapter. The menu button toggles select mode (control 0 or 1), and
 * item clicks flip each row's "backupItemSelect" key and post a message so BackUpEditHandler
 * updates the selected count. The edit buttons hand the whole list to EditHelp, whose afterEdit
 * reply updates the rows and returns to normal mode.
 */
package com.fenvofen.sm.backup.music;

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

public class BackUpMusicActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener, View.OnClickListener,
		EditHelp.BackupHelpInterface, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{

	private final String TAG = "backupmusic";
	private Context mContext = null;
	private SparkMobileActionBar backUpActionBar = null;
	private ListView backupMainListView;
	private LoadImage loadImage;
	private BackupMultiMediaCallback.GetAudioListCallback getBackUpListCallBack = null;
	private BackupMultiMediaCallback.GetMultiMediaCountCallback getDataCountCallBack = null;
	private List<HashMap<String, Object>> backUpDataList = new ArrayList<HashMap<String, Object>>();
	private View addBackupBtnLayout;
	private Button addBackupBtn;
	private View editBackupBtnLayout;
	private Button delBackupBtn;
	private Button resumeBackupBtn;
	private Button privacyBackupBtn;

	private TextView backupDataNumber;
	private TextView backupSelectNumber;
	private ProgressBar backupProgressBar;
	private CheckBox backupSelectAllBtn;
	private boolean isChecked = false;
	/**
	 * Edit flag saved by excuteMethod (0 delete, 1 privacy, 2 download), so the list callback can
	 * run it once a full reload arrives.
	 */
	private int isEditFlag = 0;
	/**
	 * True between a select-all edit's full-list request and its reply; that reply clears the list
	 * before adding rows, then starts the edit.
	 */
	private boolean loadAllPending = false;
	private int control = 0;// 0 normal, 1 select

	private BackupMusicAdapter backupAdapter;
	private static final int ITEM_SELECT = 0;
	private static final int ITEM_UNSELECT = 1;
	private BackUpEditHandler myHandler;
	/**
	 * Selected rows as counted by clicks, or totalCount after select-all, which can exceed the
	 * number of rows loaded.
	 */
	private int selectNumber = 0;
	/**
	 * Item count from the count callback, lowered by afterEdit when rows are deleted.
	 */
	private int totalCount = 0;

	/**
	 * Rows per page request.
	 */
	private int limit = 30;
	/**
	 * One-based page number. Requests skip (offset - 1) * limit rows less removedCount, so page 3
	 * with limit 30 skips 60 when nothing was removed.
	 */
	private int offset = 1;
	/**
	 * Rows deleted since the last reload; later page requests subtract it from the skip, because
	 * the remaining rows have moved up by that many.
	 */
	private int removedCount = 0;
	/**
	 * totalCount / limit rounded up; paging stops once offset reaches it.
	 */
	private int totalPageCount = 1;

	private SparkController mController;
	private String fileName;
	private EditHelp backupHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_video_main_layout);
		setUpViews();
	}

	/**
	 * setUp UI
	 */
	private void setUpViews()
	{
		mContext = BackUpMusicActivity.this;
		fileName = getIntent().getStringExtra("fileName");
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
		backUpActionBar.setViewResource(fileName, R.drawable.sign_title_edit);
		backupMainListView = (ListView) findViewById(R.id.backupMainListView);
		backupMainListView.setOnItemClickListener(this);
		myHandler = new BackUpEditHandler();
		backupAdapter = new BackupMusicAdapter(mContext, backUpDataList);
		backupMainListView.setAdapter(backupAdapter);
		backupMainListView.setOnScrollListener(this);
		addBackupBtnLayout = findViewById(R.id.addBackupBtnLayout);
		addBackupBtnLayout.setVisibility(View.VISIBLE);
		addBackupBtn = (Button) findViewById(R.id.addBackupBtn);
		addBackupBtn.setText("Add Backup Music");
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
		backupSelectNumber.setText(selectNumber + " " + getString(R.string.music_backup_select));
		backupDataNumber.setText(totalCount + " " + getString(R.string.music_backup_number));
		// Only builds the callbacks; the first requests are made in onResume, which runs after
		// onCreate.
		getData();
		backupSelectAllBtn = (CheckBox) findViewById(R.id.backupSelectAllBtn);
		backupSelectAllBtn.setVisibility(View.INVISIBLE);
		// Select-all marks every loaded row but sets selectNumber to totalCount, e.g. 75 with only
		// 30 rows loaded; excuteMethod loads the rest before editing.
		backupSelectAllBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isChecked = !isChecked;
				backupSelectAllBtn.setChecked(isChecked);
				if (backUpDataList != null && backUpDataList.size() > 0)
				{
					int size = backUpDataList.size();
					for (int i = 0; i < size; i++)
					{
						HashMap<String, Object> map = backUpDataList.get(i);
						map.put("backupItemSelect", isChecked);
					}
				}
				if (isChecked)
				{
					selectNumber = totalCount;
				} else
				{
					selectNumber = 0;
				}
				backupAdapter.notifyDataSetChanged();
				backupSelectNumber.setText(selectNumber + " " + getString(R.string.music_backup_select));
			}
		});
	}

	private void getData()
	{
		getDataCountCallBack = new BackupMultiMediaCallback.GetMultiMediaCountCallback()
		{
			@Override
			public void handleException(int retCode)
			{
			}

			@Override
			public void getMultiMediaCountCallback(int result)
			{
				totalCount = result;
				// E.g. 75 items with limit 30 give 2 full pages plus a remainder, so 3; 60 give 2;
				// 0 give 0.
				if (totalCount % limit == 0)
				{
					totalPageCount = totalCount / limit;
				} else
				{
					totalPageCount = (totalCount / limit) + 1;
				}
				backupDataNumber.setText(totalCount + " " + getString(R.string.music_backup_number));
				Log.i(TAG, "totalCount==" + totalCount + " totalPageCount==" + totalPageCount);
			}
		};
		// The count callback is registered here and removed only in onDestroy, while the list
		// callback is registered in onResume and removed in onPause.
		mController.setCallbacks(getDataCountCallBack);
		getBackUpListCallBack = new BackupMultiMediaCallback.GetAudioListCallback()
		{
			@Override
			public void handleException(int retCode)
			{
			}

			@Override
			public void getAudioListCallback(String result)
			{
				Log.i(TAG, "get backup data===" + result);
				// Each page is appended. For the full reload in excuteMethod the list is cleared
				// first, so the response replaces it.
				if (control == 0)
				{
					backupProgressBar.setVisibility(View.GONE);
					if (backupMainListView.getVisibility() == View.GONE)
					{
						backupMainListView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (control == 1 && loadAllPending)
					{
						backUpDataList.clear();
					}
				}
				// For the full reload an empty reply leaves the list already cleared.
				if (result == null || result.equals(""))
				{
					return;
				}
				String dataFileName = StringUtil.getQueryFolder(result);
				String folder = dataFileName == null ? null : dataFileName.replaceFirst("/$", "");
				// A non-null folder, with one trailing slash removed, must equal fileName or end
				// with "/" + fileName, e.g. "x/Songs/" matches "Songs"; other replies are dropped.
				if (folder != null && !folder.equals(fileName) && !folder.endsWith("/" + fileName))
				{
					// data belongs to another folder
					return;
				}
				try
				{
					JSONArray jsonAry = new JSONArray(result);
					if (jsonAry != null && jsonAry.length() > 0)
					{
						int len = jsonAry.length();
						for (int index = 0; index < len; index++)
						{
							Object jsonObj = jsonAry.opt(index);
							if (jsonObj != null)
							{
								// A non-object element throws ClassCastException, and a missing
								// displayName, _id, privacy, data or size throws JSONException;
								// the outer catch ends the loop, and rows added before it stay in
								// the list.
								JSONObject jsonObject2 = (JSONObject) jsonObj;
								if (jsonObject2 != null)
								{
									HashMap<String, Object> dataMap = new HashMap<String, Object>();
									dataMap.put("backupItemName", jsonObject2.getString("displayName"));
									dataMap.put("backupItemId", jsonObject2.getString("_id"));
									dataMap.put("backupItemPrivacy", jsonObject2.getBoolean("privacy"));
									dataMap.put("backupItemUrl", jsonObject2.getString("data"));
									// artist is optional: a missing or empty value becomes
									// "unknow".
									String artist = "unknow";
									try{
										artist = jsonObject2.getString("artist");
										if(artist.equals("")){
											artist = "unknow";
										}
									}catch(Exception e){
										artist = "unknow";
									}
									dataMap.put("backupItemArt", artist);
									dataMap.put("backupFileType", "check");
									dataMap.put("backupItemSize", jsonObject2.getString("size"));
									// Rows loaded in select mode get a select flag matching
									// select-all, so item clicks can unbox it.
									if (control == 1)
									{
										dataMap.put("backupItemSelect", isChecked);
									}
									dataMap.put("backupItemDataCount", 0);
									backUpDataList.add(dataMap);
								}
							}
						}
						backupAdapter.notifyDataSetChanged();
						// Runs the deferred edit only after the full list is in place.
						if (control == 1 && loadAllPending)
						{
							loadAllPending = false;
							excuteMethodByFlag(isEditFlag);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void onActionBarBackViewClick()
	{
		// In any mode other than 0, back leaves select mode instead of closing the screen.
		switch (control)
		{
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
	 * Leaves select mode. isEdit 0 marks selected rows private, 1 marks them not private, and -1
	 * or any other value leaves privacy alone. Every row loses its select key either way.
	 */
	private void goToNormalStatu(int isEdit)
	{
		backUpActionBar.setMenuBarResource(R.drawable.sign_title_edit);
		if (backUpDataList != null && backUpDataList.size() > 0)
		{
			int size = backUpDataList.size();
			for (int i = 0; i < size; i++)
			{
				HashMap<String, Object> map = backUpDataList.get(i);
				Object isSelect = map.get("backupItemSelect");
				if (isSelect != null && (Boolean) isSelect && isEdit != -1)
				{
					if (isEdit == 0)
					{
						map.put("backupItemPrivacy", true);
					} else
					{
						if (isEdit == 1)
						{
							map.put("backupItemPrivacy", false);
						}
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
		backupSelectNumber.setText(selectNumber + " " + getString(R.string.music_backup_select));
		backupAdapter.notifyDataSetChanged();
		control = 0;
		editBackupBtnLayout.setVisibility(View.GONE);
		addBackupBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActionBarMenuViewClick()
	{
		// Kept apart from control because goToNormalStatu sets control to 0; the assignment after
		// the switch sets the final mode.
		int tempControl = 0;
		switch (control)
		{
		case 0:
			tempControl = 1;
			backUpActionBar.setMenuBarResource(R.drawable.sign_title_cancel);
			if (backUpDataList != null && backUpDataList.size() > 0)
			{
				int size = backUpDataList.size();
				for (int i = 0; i < size; i++)
				{
					HashMap<String, Object> map = backUpDataList.get(i);
					// Every loaded row gets an explicit false so item clicks can unbox the flag.
					map.put("backupItemSelect", false);
				}
			}
			selectNumber = 0;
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
	protected void onResume()
	{
		// Each resume, including a return from BackUpMusicFileActivity, resets paging and the list
		// and reloads from page one.
		loadImage.reStartLoadImage();
		backupHelp = new EditHelp(mContext, mController, "music", this);
		loadAllPending = false;
		offset = 1;
		removedCount = 0;
		backUpDataList.clear();
		// The count and the first page are requested together; the first page skips (1 - 1) * 30 =
		// 0 rows.
		mController.getBackupMultiMediaListCount(2056, fileName);
		// Registered before the list request so the page reply is handled.
		mController.setCallbacks(getBackUpListCallBack);
		mController.getBackupMultiMediaList(2056, fileName, limit, (offset - 1) * limit);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Pairs with the registration in onResume.
		mController.removeCallbacks(getBackUpListCallBack);
		loadImage.shutdownLoadImage();
		backupHelp.onDestroyEditHelp();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mController.removeCallbacks(getDataCountCallBack);
		backupHelp.onDestroyEditHelp();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.addBackupBtn:
			Intent intent = new Intent();
			intent.putExtra("fileName", fileName);
			intent.setClass(mContext, BackUpMusicFileActivity.class);
			startActivity(intent);
			break;
		case R.id.delBackupBtn:
			// With nothing selected a hint is shown and nothing is sent.
			if (selectNumber == 0)
			{
				Toast.makeText(mContext, getString(R.string.music_backup_select_hint), Toast.LENGTH_SHORT).show();
				return;
			}
			// The button stays disabled until afterEdit re-enables it.
			v.setFocusable(false);
			v.setClickable(false);
			excuteMethod(0);
			break;
		case R.id.resumeBackupBtn:
			if (selectNumber == 0)
			{
				Toast.makeText(mContext, getString(R.string.music_backup_select_hint), Toast.LENGTH_SHORT).show();
				return;
			}
			v.setFocusable(false);
			v.setClickable(false);
			excuteMethod(2);
			break;
		case R.id.privacyBackupBtn:
			if (selectNumber == 0)
			{
				Toast.makeText(mContext, getString(R.string.music_backup_select_hint), Toast.LENGTH_SHORT).show();
				return;
			}
			v.setFocusable(false);
			v.setClickable(false);
			excuteMethod(1);
			break;
		}
	}

	/**
	 * 根据Edit的不同状态 请求编辑数据
	 * 
	 * @param flag 0 delete, 1 privacy, 2 download
	 */
	private void excuteMethod(int flag)
	{
		isEditFlag = flag;
		// Without select-all, the loaded rows already carry every selection, so the edit runs at
		// once.
		if (!isChecked)
		{
			excuteMethodByFlag(isEditFlag);
		} else
		{
			if (backUpDataList.size() != totalCount)
			{
				// load every item first; the list callback then runs the edit
				offset = totalPageCount;
				loadAllPending = true;
				// One request for totalCount rows from zero, e.g. 75 items fetched in one call.
				mController.getBackupMultiMediaList(2056, fileName, totalCount, 0);
			} else
			{
				excuteMethodByFlag(isEditFlag);
			}
		}
	}

	/**
	 * Passes the whole loaded list to EditHelp; the flag values match excuteMethod, and any other
	 * value does nothing.
	 */
	private void excuteMethodByFlag(int flag)
	{
		switch (flag)
		{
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

	/**
	 * Called by EditHelp when an edit finishes. Positions 3, 1 and 2 re-enable the privacy,
	 * download and delete buttons, and only 3 passes isEditFlag on, so privacy changes are applied
	 * to the rows locally.
	 */
	@Override
	public void afterEdit(int popupPosition, int isEditFlag)
	{
		switch (popupPosition)
		{
		case 3:
			privacyBackupBtn.setFocusable(true);
			privacyBackupBtn.setClickable(true);
			goToNormalStatu(isEditFlag);
			break;
		case 1:
			resumeBackupBtn.setFocusable(true);
			resumeBackupBtn.setClickable(true);
			goToNormalStatu(-1);
			break;
		case 2:
			delBackupBtn.setFocusable(true);
			delBackupBtn.setClickable(true);
			// Keeps only rows whose select key is present and false, so rows without the key are
			// dropped too. E.g. 30 rows with 4 selected leave 26, totalCount 75 becomes 71 and
			// removedCount grows by 4.
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			int size = backUpDataList.size();
			for (int i = 0; i < size; i++)
			{
				HashMap<String, Object> itemMap = backUpDataList.get(i);
				if (itemMap != null)
				{
					Object isSelect = itemMap.get("backupItemSelect");
					if (isSelect != null && !(Boolean) isSelect)
					{
						tempList.add(itemMap);
					}
				}
			}
			int tempSize = tempList.size();
			backUpDataList.clear();
			backUpDataList.addAll(tempList);
			totalCount = totalCount - (size - tempSize);
			removedCount = removedCount + (size - tempSize);
			backupDataNumber.setText(totalCount + " " + getString(R.string.music_backup_number));
			goToNormalStatu(-1);
			break;
		}
	}

	/**
	 * Last scroll state from onScrollStateChanged.
	 */
	private int mCcrollState;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		int refreshViewPos = firstVisibleItem + visibleItemCount;
		Log.i(TAG, "mCcrollState=" + mCcrollState + " position==" + (refreshViewPos) + " totalPageCount=" + totalPageCount + " currentpage="
				+ offset);
		// Fires when the last loaded row is visible while the list is moving, so onScroll calls
		// made while idle fetch nothing.
		if (refreshViewPos == backUpDataList.size() && mCcrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// 到达最后一条也就是数据库内容了
			if (offset < totalPageCount)
			{
				// 显示该加载跟多了
				backupProgressBar.setVisibility(View.VISIBLE);
				Log.d(TAG, "取数据 currentpage=" + offset);
				// E.g. moving to page 2 after 3 deletions skips 30 - 3 = 27 rows.
				offset = offset + 1;
				mController.getBackupMultiMediaList(2056, fileName, limit, (offset - 1) * limit - removedCount);

			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		mCcrollState = scrollState;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Clicks only toggle rows in select mode; position indexes backUpDataList directly.
		if (control == 1)
		{
			HashMap<String, Object> dataMap = backUpDataList.get(position);
			if (dataMap != null)
			{
				ImageView backupItemImage = (ImageView) view.findViewById(R.id.backupItemImage);
				if (backupItemImage != null)
				{
					// In select mode the key is always set, by the menu click, select-all or
					// loading, so it can be unboxed here.
					boolean isSelect = (Boolean) dataMap.get("backupItemSelect");
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// ITEM_SELECT means the row was selected and is now cleared; ITEM_UNSELECT
					// means it becomes selected.
					if (isSelect)
					{
						msg.what = ITEM_SELECT;
						backupItemImage.setImageResource(R.drawable.music_select_dot_nor);
					} else
					{
						msg.what = ITEM_UNSELECT;
						backupItemImage.setImageResource(R.drawable.music_select_dot_select);
					}
					dataMap.put("backupItemSelect", !isSelect);
					bundle.putSerializable("item", dataMap);
					bundle.putSerializable("size", backUpDataList.size());
					msg.setData(bundle);
					// BackUpEditHandler updates the count on a later pass of the main-thread loop.
					myHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Created on the main thread in setUpViews, so it updates views on that thread; it keeps
	 * selectNumber and the select-all box in step with clicks.
	 */
	private class BackUpEditHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case ITEM_SELECT:
				selectNumber--;
				// Any deselect that drops below totalCount clears the select-all box.
				if (selectNumber < totalCount)
				{
					if (isChecked)
					{
						isChecked = false;
						backupSelectAllBtn.setChecked(isChecked);
					}
				}
				break;
			case ITEM_UNSELECT:
				selectNumber++;
				// Reaching totalCount ticks the select-all box, e.g. after deselecting one row
				// following select-all and then selecting it again.
				if (selectNumber == totalCount)
				{
					if (!isChecked)
					{
						isChecked = true;
						backupSelectAllBtn.setChecked(isChecked);
					}
				}
				break;
			}
			backupSelectNumber.setText(selectNumber + " " + getString(R.string.music_backup_select));
		}
	}
}
