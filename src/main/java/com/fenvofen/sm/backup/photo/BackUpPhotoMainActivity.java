/*
 * Shows the user's photo backup albums as a grid. It merges the album list reported by the remote
 * controller with album names remembered locally in SharedPreferences, and appends an empty "add"
 * tile at the end. onCreate builds the views and the two dialogs, and getData only creates the
 * controller callbacks. onResume registers those callbacks and requests the list, and onPause
 * unregisters them, so the grid is rebuilt on every resume. The action bar toggles an edit mode in
 * which tiles carry an "isSelected" flag and a bottom delete menu slides in. Deleting sends the
 * selected names to postRmdir, and the rmdir callback prunes both the grid and the stored name
 * set.
 */
package com.fenvofen.sm.backup.photo;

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

public class BackUpPhotoMainActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener, AdapterView.OnItemClickListener,AbsListView.OnScrollListener,View.OnClickListener {

	private final String TAG = "photo main";
	private Context mContext = null;
	/**
	 * 标题栏
	 */
	private SparkMobileActionBar backUpActionBar = null;

	
	/**
	 * 文件列表
	 */
	private GridView backupGridView = null;
	/**
	 * 文件列表数据
	 */
	private List<HashMap<String, Object>> fileData = null;
	/**
	 * 文件夹名称名称列表
	 */
	private Set<String> fileNameSet = null;
	/**
	 *备份图片的文件目录控制器
	 */
	private SparkController mController = null;
	/**
	 * 获取图片目录回调
	 */
	private  BackupMultiMediaCallback.GetImageListCallback dirCallback = null;
	
	/**
	 * 删除目录回调
	 */
	private  OtherCallback.RmdirCallback rmdirCallback = null;
	/**
	 * 文件适配器
	 */
	private   BackupPhotoFileAdapter fileAdapter = null;
	
	//编辑命名对话框
	private Dialog editDialog=null;
	/**
	 * 命名编辑框
	 */
	private EditText newEditText=null;
	/**
	 * 备份进度条
	 */
	private ProgressBar backupProgressBar=null;
	/**
	 * 编辑状态
	 */
	private boolean isEdit=false;
	/**
	 * 删除未完成任务回调
	 */
	private OtherCallback.PostDeleteUnfinishedTaskCallback postDeleteUnfinishTaskCallback = null;
	/**
	 *底部菜单布局
	 */
	private View fileBottomParentLayout   = null;
	/**
	 * 底部菜单栏删除按钮
	 */
	private Button fileDeleteBtn=null;
	 /**
	 * 动画插值器
	 */
	private Interpolator interpolator=null;
	/**
	 * 底部菜单平移动画
	 */
	private ValueAnimator moveBottomVpa=null;
	/**
	 * 底部菜单y轴起始值
	 */
	private float initY=0;
	/**
	 * 底部菜单y轴最大值
	 */
	private float maxY=0;
	/**
	 * activiy初始化标记
	 */
	private boolean isActivityInit=true;
	/**
	 * Preferences file "backup", whose key "photoAblumSet" holds album names created in the add
	 * dialog; the dialog and the rmdir callback both write it through the shared editor.
	 */
	private SharedPreferences preferences=null;
	private SharedPreferences.Editor editor=null;
	/**
	 * 本地相册集合
	 */
	private Set<String> loaclAblumSet=null;
	
	 /**
	  * Passed to the adapter for thumbnails; restarted in onResume, shut down in onPause and its
	  * cache destroyed in onDestroy.
	  */
	 private LoadImage loadImage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_photo_file_layout);
		setUpViews();
	}

	/**
	 * The controller and loadImage are created before the adapter because its constructor takes
	 * both; getData runs last so the callbacks exist before onResume registers them.
	 */
	private void setUpViews() {
		mContext = this;
		preferences=mContext.getSharedPreferences("backup", Context.MODE_PRIVATE);
		editor=preferences.edit();
		mController = SparkRemoteControlService.getController(mContext);
		loadImage = new LoadImage(mContext);
		backUpActionBar = (SparkMobileActionBar) findViewById(R.id.backUpActionBar);
		
		backUpActionBar.setViewResource(getString(R.string.backup_photo_title), R.drawable.sign_title_edit);
		//进度条
		backupProgressBar=(ProgressBar)findViewById(R.id.backupProgressBar);
		// 文件目录
		backupGridView = (GridView) findViewById(R.id.backupGridView);
		// The adapter holds this same list, so every later change mutates it in place and then
		// calls notifyDataSetChanged; replacing the reference would detach the grid from the data.
		fileData = new ArrayList<HashMap<String, Object>>();
		fileAdapter=new BackupPhotoFileAdapter(mContext,fileData,loadImage, mController);
		backupGridView.setAdapter(fileAdapter);
		backupGridView.setOnItemClickListener(this);
		backupGridView.setOnScrollListener(this);
		
		// Screen height in pixels, used by moveBottomLayout as the off-screen y for hiding the
		// bottom menu.
		maxY=getWindowManager().getDefaultDisplay().getHeight();
		interpolator=new SparkInterpolator();
		fileBottomParentLayout=this.findViewById(R.id.fileBottomParentLayout);
		fileDeleteBtn=(Button)fileBottomParentLayout.findViewById(R.id.fileDeleteBtn);
		fileDeleteBtn.setOnClickListener(this);
		// Starts transparent; onWindowFocusChanged then records its laid-out y and moves it down.
		fileBottomParentLayout.setAlpha(0);
		
		CustomAlertDialog.Builder editBuilder=new CustomAlertDialog(mContext).getInstance();
		View editView=((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_edit_dialog_content, null);
		newEditText =(EditText)editView.findViewById(R.id.commonEditDialog);
		newEditText.setHint(getString(R.string.photo_hint));
		editBuilder.setTitle(getString(R.string.add_album)).setContentView(editView).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the field so the next show of the reused dialog starts empty.
				newEditText.setText("");
				dialog.dismiss();
			}
			
		}).setPositiveButton(getString(R.string.photo_confirm),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Checks run in order: non-empty raw text, non-empty after trim and lower-casing
				// (so "  Trip " becomes "trip"), not an existing name in fileNameSet (which holds
				// both remote and local-only albums), and no characters reported by
				// FileUtil.getBadCharacter, which returns "" when none are found.
				if (newEditText.length() != 0) {
					String fileName=newEditText.getText().toString().trim().toLowerCase();
					if(!fileName.equals("")){
						if(fileNameSet.contains(fileName)){
							  Toast.makeText(mContext,mContext.getString(R.string.prompt_info_backup_name_repeat), Toast.LENGTH_SHORT).show();
						}else{
							String badStr=FileUtil.getBadCharacter(fileName);
							if(badStr.equals("")){
								// Persisting the name lets the next list load show it as an empty
								// album even before any photo is backed up; this relies on the
								// list callback having already created loaclAblumSet.
								loaclAblumSet.add(fileName);
								editor.putStringSet("photoAblumSet", loaclAblumSet);
								editor.apply();
								dialog.dismiss();
								Intent intent=new Intent();
								intent.putExtra("fileName", fileName);
								intent.setClass(mContext, BackUpPhotoFileActivity.class);
								startActivity(intent);
								newEditText.setText("");
							}else{
								Toast.makeText(mContext,mContext.getString(R.string.prompt_info_backup_name_barchart)+badStr, Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						  Toast.makeText(mContext,mContext.getString(R.string.prompt_info_backup_name_null), Toast.LENGTH_SHORT).show();
					}
				} else {
					  Toast.makeText(mContext,mContext.getString(R.string.prompt_info_backup_name_null), Toast.LENGTH_SHORT).show();
				}
			}
		});
		editDialog=editBuilder.create();
		fileNameSet=new HashSet<String>();
		
		
		// Dialog for unfinished image backups: the negative button asks the controller to drop
		// them, with the result reported to postDeleteUnfinishTaskCallback, and the positive
		// button resumes with startBackup.
		CustomAlertDialog.Builder checkBuilder=new CustomAlertDialog(mContext).getInstance();
		checkBuilder.setTitle(R.string.media_dialog_title)
		        .setMessage(mContext.getString(R.string.media_dialog_hint_one))
		        .setNegativeButton(R.string.btn_clean, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	mController.backupPostDeleteUnfinishedTask("image");
		                dialog.dismiss();
		            }
		        }).setPositiveButton(R.string.btn_go, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	mController.startBackup();
		                dialog.dismiss();
		            }
		        });
		checkDialog=checkBuilder.create();
		// The list callback later rewrites the message with the pending count via
		// checkDialog.setMessage before showing it.
		checkDialog.setBuilder(checkBuilder);
		
		getData();
		
	}
	private CustomAlertDialog checkDialog=null;
	/**
	 * Only builds the three callback objects; nothing runs until onResume registers them and the
	 * controller responds.
	 */
	private void getData(){
		dirCallback = new BackupMultiMediaCallback.GetImageListCallback() {
			@Override
			public void getImageListCallback(String data) {
				Log.i(TAG, "local ===" + data);
				// Every response resets the grid first; if the data is empty or rejected by the
				// check below, the grid stays empty with no add tile.
				backupProgressBar.setVisibility(View.GONE);
				backupGridView.setVisibility(View.VISIBLE);
				fileData.clear();
				fileNameSet.clear();
				fileAdapter.notifyDataSetChanged();
				if (!data.equals("")
						&&(StringUtil.isListFolder(data) || data.trim().equals("[]"))) {
						// Copied into a new HashSet because the set returned by getStringSet must
						// not be modified; the default album name is added when nothing is stored,
						// but it is not persisted here.
						loaclAblumSet=new HashSet<String>(preferences.getStringSet("photoAblumSet", new HashSet<String>()));
						if(loaclAblumSet.size()==0){
						      loaclAblumSet.add(mContext.getString(R.string.defalut_file_name_value));
						}
					try {
						JSONArray jsonAry = new JSONArray(data);
						if (jsonAry != null && jsonAry.length() > 0) {
							JSONObject jsonObject2 = null;
							HashMap<String, Object> dataMap = null;
							Object jsonObj = null;
							int len = jsonAry.length();
							int dataSize=0;
							int allDateSize=0;
							for (int i = 0; i < len; i++) {
								jsonObj = jsonAry.opt(i);
								if (jsonObj != null){
									jsonObject2 = (JSONObject) jsonObj;
									if (jsonObject2 != null) {
										dataMap = new HashMap<String, Object>();
										// Each entry must have __data_count__,
										// __data_total_count__, __original_data__ and thumb; a
										// missing key or a non-numeric count throws, is caught
										// below, and leaves a partly filled list without the add
										// tile.
										String count=jsonObject2.getString("__data_count__");
										// Backed-up and total counts are summed over all albums:
										// counts 3 and 5 with totals 4 and 5 give 8 and 9, leaving
										// 1 image pending.
										dataSize=dataSize+Integer.parseInt(count);
										allDateSize=allDateSize+Integer.parseInt(jsonObject2.getString("__data_total_count__"));
										String path= jsonObject2.getString("__original_data__");
										String  fileName=StringsUtil.getFileNameByPath(path);
										dataMap.put("backupFileName", fileName);
										fileNameSet.add(fileName);
										dataMap.put("backupFileImage", jsonObject2.getString("thumb"));
										dataMap.put("backupFileDir", path);
										dataMap.put("backupFileNumber",count);
										fileData.add(dataMap);
									}
								}
							}
							// The unfinished-backup prompt is shown at most once per activity
							// instance, on the first non-empty list, and only when totals exceed
							// backed-up counts; the message inserts the difference, 1 in the
							// example above.
							if(isActivityInit){
								if(allDateSize>dataSize){
									checkDialog.setMessage(mContext.getString(R.string.media_dialog_hint_one)+(allDateSize-dataSize)+" "+mContext.getString(R.string.media_dialog_hint_tow));
									checkDialog.show();
								}
								isActivityInit=false;
							}
						}
						//显示未备份过的本地文件
						Set<String> tempSet=new HashSet<String>();
						HashMap<String, Object> defutItem=null;
						int index=0;
						if(loaclAblumSet.size()>0){
							for (String loaclStr : loaclAblumSet) {
								if(!fileNameSet.contains(loaclStr)){
									tempSet.add(loaclStr);
									defutItem=new HashMap<String, Object>();
									defutItem.put("backupFileName", loaclStr);
									defutItem.put("backupFileImage", null);
									defutItem.put("backupFileDir",loaclStr);
									defutItem.put("backupFileNumber",0);
									fileData.add(index, defutItem);
									index++;
								}
							}
						}
						// Also cleared here so that an empty first list ends the first-load window
						// too, which stops onWindowFocusChanged from re-capturing initY.
						isActivityInit=false;
						fileNameSet.addAll(tempSet);
						// The empty map is the add tile: onItemClick treats the last position as
						// "add", and changeStatue removes it on entering edit mode and re-adds one
						// on leaving.
						HashMap<String, Object> addItem=new HashMap<String, Object>();
						fileData.add(addItem);
						fileAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Toast.makeText(mContext,
								"error=" + e.getMessage(), Toast.LENGTH_SHORT)
								.show();
						Log.e(TAG, "error===" + e.getMessage());
					}
				}
			}

			@Override
			public void handleException(int retCode) {
			}
		};

	   rmdirCallback=new OtherCallback.RmdirCallback(){
		    // 删除回调
			@Override
			public void rmdir(String data) {
				// Re-enables the delete button that onClick disabled while the request was
				// pending.
				fileDeleteBtn.setFocusable(true);
				fileDeleteBtn.setClickable(true);
				// Success is the text "true", ignoring case and surrounding whitespace; anything
				// else counts as failure.
				if (Boolean.parseBoolean(data.trim())) {
					Toast.makeText(mContext,
							mContext.getString(R.string.prompt_title_sucess)+"!", Toast.LENGTH_SHORT).show();
				    // In edit mode changeStatue has given every tile an isSelected flag, so this
				    // rebuild keeps unselected tiles and the default album and drops selected ones
				    // from the grid, fileNameSet and loaclAblumSet.
				    if (isEdit && fileData != null && fileData.size() > 0) {
				    	List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
						int max=fileData.size();
						for (int i = 0; i < max; i++) {
							HashMap<String, Object> item=fileData.get(i);
						   if(item!=null){
							   Object isSelected=item.get("isSelected");
							   if(isSelected!=null){
								   Object name=item.get("backupFileName");
									if(name!=null){
										if((Boolean)isSelected&&!name.equals(mContext.getString(R.string.defalut_file_name_value))){
											loaclAblumSet.remove(name);//更新本地缓存集合
											fileNameSet.remove(name);
										}else{
											tempList.add(item);
										}
									}
							   }
						  }
						}
						fileData.clear();//更新相册集合
						fileData.addAll(tempList);
						//更新本地缓存集合
						editor.putStringSet("photoAblumSet", loaclAblumSet);
						editor.apply();
					}
				} else {
					Toast.makeText(mContext,
							mContext.getString(R.string.toast_info_delete_fail), Toast.LENGTH_SHORT)
							.show();
				}
				// Ends edit mode, if still active, whatever the outcome, which also restores the add
				// tile and hides the bottom menu.
				if (isEdit) changeStatue();
			}
			@Override
			public void handleException(int retCode) {
				fileDeleteBtn.setFocusable(true);
				fileDeleteBtn.setClickable(true);
				Toast.makeText(mContext,
						mContext.getString(R.string.toast_info_delete_fail), Toast.LENGTH_SHORT)
						.show();
				if (isEdit) changeStatue();
			}
		};
		
		  // Only a result of type "image" with result >= 0 gives a success toast; other types are
		  // ignored and parse errors are only printed.
		  postDeleteUnfinishTaskCallback = new OtherCallback.PostDeleteUnfinishedTaskCallback() {
				@Override
				public void setPostDeleteUnfinishedTaskResult(String data) {
					try {
						JSONObject jsonObj = new JSONObject(data);
						if (jsonObj != null) {
							String type = jsonObj.getString("type");
							if (type.equals("image")) {
								Integer result = jsonObj.getInt("result");
								if (result >= 0) {
									Toast.makeText(
											mContext,mContext.getString(R.string.prompt_title_operate_success),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void handleException(int retCode) {
					Toast.makeText(mContext,
							mContext.getString(R.string.toast_info_delete_fail), Toast.LENGTH_SHORT).show();
				}

			};
	}

	// 标题栏回调
	@Override
	public void onActionBarBackViewClick() {
		// In edit mode, back leaves edit mode instead of closing the activity.
		if(!isEdit){
			finish();
		}else{
			changeStatue();
		}
	}

	// 标题栏回调
	@Override
	public void onActionBarMenuViewClick() {
		changeStatue();
	}

	/**
	 * 改变编辑状态
	 */
	private void changeStatue() {
		// Entering and leaving must alternate, because entering removes the last tile (the add
		// tile) and leaving appends a fresh one; entering also resets every tile's isSelected to
		// false, and leaving removes the key.
		isEdit = !isEdit;
		 if (fileData != null && fileData.size() > 0) {
				int max=fileData.size();
				for (int i = 0; i < max; i++) {
					HashMap<String, Object> item=fileData.get(i);
				   if(item!=null){
					  if (isEdit) {
							item.put("isSelected", false);
						} else {
							item.remove("isSelected");
						}
				  }
				}
		}
		 // Cancels a pending auto-show so the menu cannot slide back in after edit mode has ended.
		 handler.removeCallbacks(runnable);
		if (isEdit) {
			moveBottomLayout("up");
			backUpActionBar.setMenuBarResource(R.drawable.sign_title_cancel);
			if (fileData != null && fileData.size() > 0)
				fileData.remove(fileData.size() - 1);
		} else {
			moveBottomLayout("down");
			fileData.add(fileData.size(), new HashMap<String, Object>());
			backUpActionBar.setMenuBarResource(R.drawable.sign_title_edit);
		}
		fileAdapter.setEdit(isEdit);
		fileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isEdit) {
			HashMap<String, Object> item = fileData.get(position);
			// The default album can never be selected, and a tile toggles only if it already
			// carries isSelected, which is set on entering edit mode.
			if (item != null&&item.get("backupFileName") != null&&!item.get("backupFileName").equals(mContext.getString(R.string.defalut_file_name_value))) {
				Object select = item.get("isSelected");
				if (select != null) {
					item.put("isSelected", !(Boolean) select);
					fileAdapter.notifyDataSetChanged();
				}
			}
		} else {
			// Outside edit mode the last position is always the add tile placed by getData or
			// changeStatue.
			if (position == fileData.size() - 1) {
				editDialog.show();
			} else {
				Intent intent=new Intent();
				intent.putExtra("fileName", (String)fileData.get(position).get("backupFileName"));
				intent.setClass(mContext, BackUpPhotoActivity.class);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * 滑动监听
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
			// In edit mode, touch scrolling hides the menu and cancels the timer; returning to
			// idle schedules runnable 2000 ms later to show it again, and fling changes nothing.
			if (isEdit) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//停止滑动开始计时
				 handler.postDelayed(runnable, 2000); // 2s后执行
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {//滑动
				 handler.removeCallbacks(runnable);
			      moveBottomLayout("down");
			}
		}
	}
	/**
	 * Animates alpha and y together over 400 ms: "up" goes to initY and fully opaque, "down" goes
	 * to maxY and transparent, and any other value animates to 0 and 0. A running animator is
	 * cancelled first so two animations never drive the layout at once.
	 */
	private void moveBottomLayout(String dir){
		float alpha=0,y=0;
		if(dir.equals("up")){
			 alpha=1;
			 y=initY;
		}else if(dir.equals("down")){
			alpha=0;
			y=maxY;
		}
		 Log.i(TAG, "initY="+initY+" maxY="+maxY);
		 PropertyValuesHolder alpPvhX=PropertyValuesHolder.ofFloat("alpha", alpha);
		 PropertyValuesHolder movePvhY=PropertyValuesHolder.ofFloat("y", y);
		 if(moveBottomVpa!=null){
			 moveBottomVpa.cancel();
			 fileBottomParentLayout.clearAnimation();
			 moveBottomVpa=null;
		 }
		moveBottomVpa=ObjectAnimator.ofPropertyValuesHolder(fileBottomParentLayout, alpPvhX,movePvhY);
		moveBottomVpa.setInterpolator(interpolator);
		moveBottomVpa.setDuration(400);
		moveBottomVpa.start();
	}
	
	
	Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	// Shows the menu only when it is fully transparent, that is, after a "down" animation
        	// has finished.
        	float alphaF=fileBottomParentLayout.getAlpha();
        	if(alphaF==0){
        		  moveBottomLayout("up");
        		handler.removeCallbacks(runnable);
        	}
        }
    };
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The layout has a real position only once the window has focus; initY is captured while
		// isActivityInit is still true, so only before the first list response, and the menu is
		// then moved off-screen.
		if(isActivityInit&&hasFocus){
			initY=fileBottomParentLayout.getY();
			moveBottomLayout("down");
		}
	}
	
	@Override
	public void onClick(View v) {
		// Selected names, excluding the default album, are joined with "?": "a?b?" is trimmed to
		// "a?b" and split into ["a","b"], while a single name becomes a one-element array.
		StringBuffer selectBf=new StringBuffer();
		if (fileData != null && fileData.size() > 0) {
			int max=fileData.size();
			for (int i = 0; i < max; i++) {
				HashMap<String, Object> item=fileData.get(i);
				Object isSelect=item.get("isSelected");
				if(isSelect!=null&&(Boolean)isSelect){
					if(!mContext.getString(R.string.defalut_file_name_value).equals(item.get("backupFileName"))){
						selectBf.append(item.get("backupFileName")+"?");
					}
				}
			 }
		}
		String[] targetFolder=null;
		if(!selectBf.toString().equals("")&&selectBf.length()>0){
			String tempFolderStr=selectBf.subSequence(0, selectBf.length()-1).toString();
				if(!tempFolderStr.contains("?")){
					targetFolder=new String[]{tempFolderStr};
				}else{
					targetFolder=tempFolderStr.split("\\?");
				}
		}
		if(targetFolder!=null){
			// Clicks are blocked until the rmdir callback or its handleException re-enables the
			// button, preventing duplicate delete requests.
			fileDeleteBtn.setFocusable(false);
			fileDeleteBtn.setClickable(false);
			  mController.postRmdir("image", targetFolder);
		}else{
			Toast.makeText(mContext,"You must select file first!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and requesting the list on each resume rebuilds the grid whenever the
		// user returns, for example after creating an album.
		mController.setCallbacks(dirCallback);
		mController.setCallbacks(rmdirCallback);
		mController.setCallbacks(postDeleteUnfinishTaskCallback);
		mController.getBackupMultiMediaList(2057);
		loadImage.reStartLoadImage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters each callback that onResume registered, so the set and remove calls stay
		// paired across pause and resume.
		mController.removeCallbacks(dirCallback);
		mController.removeCallbacks(rmdirCallback);
		mController.removeCallbacks(postDeleteUnfinishTaskCallback);
		loadImage.shutdownLoadImage();
	}
	
	@Override 
	protected void onDestroy(){
		// Frees the image cache before the activity is torn down, after onPause has already
		// stopped loading.
		if(loadImage!=null){
			loadImage.destoryLoadImageCache();
		}
		 super.onDestroy();
	}
}
