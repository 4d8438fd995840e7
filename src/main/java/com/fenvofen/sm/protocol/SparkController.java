/*
 * Declares the remote-control contract between the phone app and a set-top box. It covers input
 * events, file listing and backup tasks, media lists, volume, power, the program guide, timers and
 * recordings, channels, and WebRTC setup. Most request methods return void, while the local media
 * queries return a JSONArray or Bitmap directly. setCallbacks and removeCallbacks take a plain
 * Object, so the interface fixes no listener type. The int constant groups are plain codes with no
 * behaviour attached here.
 */
package com.fenvofen.sm.protocol;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvofen.sm.db.DownloadDatabaseAdapter;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.webrtc.WebRTCHandler;

import java.util.List;

import org.json.JSONArray;

/**
 * 控制服务
 */
public interface SparkController {
	/**
	 * Progress codes ordered from -1 (failed) to 2 (finished). As interface fields they are
	 * implicitly public static final compile-time constants, so callers inline the values and must
	 * be recompiled if a value changes.
	 */
	public static final int PROGRESS_FAILED = -1;
	public static final int PROGRESS_NOT_START = 0;
	public static final int PROGRESS_PROGRESSING = 1;
	public static final int PROGRESS_FINISH = 2;

	/**
	 * Six distinct codes from 0 to 5 that share the SHUTDOWN prefix with shutdown(int mode).
	 */
	public static final int SHUTDOWN_HOST = 0;
	public static final int SHUTDOWN_DISPLAY = 1;
	public static final int SHUTDOWN_HOST_AND_DISPLAY = 2;
	public static final int SHUTDOWN_HOST_STANDBY = 3;
	public static final int SHUTDOWN_HOST_WAKEUP = 4;
	public static final int SHUTDOWN_HOST_REBOOT = 5;

	/**
	 * Nine consecutive group codes from 0 to 8. Any code added here must not reuse an existing
	 * value.
	 */
	public static final int TV_GROUP_TOP = 0;
	public static final int TV_GROUP_FAV = 1;
	public static final int TV_GROUP_SATELLITE = 2;
	public static final int TV_GROUP_PROVIDER = 3;
	public static final int TV_GROUP_CAS = 4;
	public static final int TV_GROUP_HD = 5;
	public static final int TV_GROUP_ALL = 6;
	public static final int TV_GROUP_A_Z = 7;
	public static final int TV_GROUP_RADIO = 8;

	// ***************************************************************
	// main
	// ***************************************************************
	public void getStbInfo();

	public void registerMobile();

	public void postText(String text);

	public void postScroll(float delta);

	public void postTouch(float x, float y);

	/**
	 * The two-point overload carries a second coordinate pair alongside the first.
	 */
	public void postTouch(float x, float y, float x1, float y1);

	public void postKey(int keycode);

	public void checkUpdate(boolean showResult);

	public void postUpdate(String url);

	public void showConnectActivity();

	public void setPrivate(List<String> items);

	public void setPublic(List<String> items);

	public void getList(String path);

	/**
	 * getList has three overloads: no filter, a single extension name, or a list of extension
	 * names.
	 */
	public void getList(String path, String extname);

	public void getList(String path, List<String> extnames);

	public void postDelete(List<String> items);

	public void postMkdir(String path);

	public void postRmdir(String name, String[] pwd);

	/**
	 * postBackup has four overloads that add an optional host string and an optional int tag to
	 * the JSON array and client arguments.
	 */
	public void postBackup(JSONArray array, String client);

	public void postBackup(JSONArray array, String client, String host);

	public void postBackup(JSONArray array, String client, int tag);

	public void postBackup(JSONArray array, String client, String host, int tag);

	public void getListProgress(String client, String taskid);

	/**
	 * Adds a page offset to the progress query for the given client and task id.
	 */
	public void getListProgress(String client, String taskid, int pageoffset);

	public void startBackup();

	public void startDiskScan(boolean check);

	public void backupPostDeleteUnfinishedTask(String taskid);

	public void backupHideTask(String taskid);

	public void setBackupDisk(String diskName);

	public void backupCancelTask(String taskid);

	public void getRemoteImageList();

	public void getRemoteImageList(int type);

	/**
	 * Paged overloads take a host plus a start index and a count. The shorter overloads take no
	 * host or paging arguments.
	 */
	public void getRemoteImageList(int type, String host, int start, int count);

	public void getRemoteAudioList();

	public void getRemoteVideoList();

	public void getRemoteImageList(String host, int start, int count);

	public void getRemoteAudioList(String host, int start, int count);

	public void getRemoteVideoList(String host, int start, int count);

	/**
	 * One of the few calls here that returns a value instead of void.
	 */
	public String getScreenShotUrl();

	public void getVolume();

	public void getMaxVolume();

	public void setVolume(int volume);

	public void setVolumeMute();

	public void getBackupMultiMediaList(int type);

	public void getSelfBackupMultiMediaList(int type);

	public void getSelfBackupMultiMediaList(int type, String host, int start,
			int count);

	/**
	 * The widest overload adds a status filter on top of type, host and paging.
	 */
	public void getBackupMultiMediaList(int type, int status, String host,
			int start, int count);

	public void getBackupMultiMediaList(int type, String host, int start,
			int count);

	public void getBackupMultiMediaListCount(int type, String host);

	public void getMusicInPath(String host);

	public void getAVSetting();

	public void setAVSetting(String avSetting);

	public void startup();

	public void shutdown(int mode);

	public void getNowPlayEpgList(String channelId);

	public void getEpgListByKeyWord(String key);

	public void getEpgListByParam(String param);

	public void getRecordListByParam(String param);

	public void getRecordById(String id);

	public void getTimerListByParam(String param);

	public void insertTimer(String param);

	public void getTimerById(String id);

	public void updateTimer(String param);

	public void deleteTimerById(String id);

	public void insertRecord(String param);

	public void searchRecord(String key);

	public void getChannelInfo(int channelId);

	public void getChannelByGroup(String name);

	public void getVoiceLanguage();

	public void getPVRSetting();

	public void setPVRSetting(String setting);

	public void setChannel(int type, int channelId);

	/**
	 * The second overload adds an int dialog argument to the type and time.
	 */
	public void postMessage(String type, long time);

	public void postMessage(String type, long time, int dialog);

	public DownloadDatabaseAdapter getDBAdapter();

	public void setSTBMediaList(String arrayList);

	public void setSTBMediaCtrl(MultiMediaCtrlObj mmcObj);

	public WebRTCHandler getWebRTC();

	/**
	 * Takes a Context, a session id and a default URL. getWebRTC returns the handler.
	 */
	public void initWebRTC(Context context, String sessionId, String defUrl);

	/**
	 * The Local*ForLocal queries return their JSONArray directly rather than returning void. The
	 * host, start and count overloads page the same three media kinds.
	 */
	public JSONArray getLocalImageListForLocal();

	public JSONArray getLocalAudioListForLocal();

	public JSONArray getLocalVideoListForLocal();

	public JSONArray getLocalImageListForLocal(String host, int start, int count);

	public JSONArray getLocalAudioListForLocal(String host, int start, int count);

	public JSONArray getLocalVideoListForLocal(String host, int start, int count);

	public JSONArray getLocalImageListForLocalGroupByDate(String host);

	/**
	 * The grouped-by-date image query has an overload with an extra param string.
	 */
	public JSONArray getLocalImageListForLocalGroupByDate(String host,
			String param);

	/**
	 * The Bitmap getters take a file path and return the image synchronously. The Micro variants
	 * exist only for images and video.
	 */
	public Bitmap getLocalImageBitmap(String path);

	public Bitmap getLocalAudioBitmap(String path);

	public Bitmap getLocalVideoBitmap(String path);

	public Bitmap getLocalImageMicroBitmap(String path);

	public Bitmap getLocalVideoMicroBitmap(String path);

	/**
	 * Same as setChannel(type, channelId) with an added volume value.
	 */
	public void setChannel(int type, int channelId, int volume);

	public void login(String password);

	public void getSignalActivityStatus();

	public void getSingalDetail();

	public void openSingalActivity();

	public void getProgramList();

	public void lunchProgram(String packageName);

	public void playPauseBackgroundMusic();

	public void stopBackgroundMusic();

	public void getHostName();

	public void postMobileModel();

	public void postUrl(String url);

	public void getEPG();

	public void getChannel();

	public void getVersion();

	/**
	 * Both methods take Object, so any listener type compiles. Which types are honoured depends on
	 * the implementation.
	 */
	public void setCallbacks(Object callbacks);

	public void removeCallbacks(Object callbacks);

	public void getGroupList(int type);

	public void getText();

	public void getChannelList();

	public void echo(String msg);

	public void setRecord(String param);

	public void updateRecord(String param);

	public void deleteRecordById(String id);
}
