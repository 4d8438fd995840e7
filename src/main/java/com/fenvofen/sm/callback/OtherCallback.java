/*
 * Listener interfaces for assorted remote requests: version, text and key input, EPG, programs,
 * records, timers, AV and PVR settings, file browsing and more. Most pair one result method,
 * usually taking the result as a single String, with handleException(int); acknowledgement-only
 * ones take no argument.
 */
package com.fenvofen.sm.callback;

/**
 * 其他回调
 */
public interface OtherCallback {

	public interface GetVersionCallback{
		public void getVersionCallback(String version);
		public void handleException(int exceptioncode);
	}
	
	public interface GetTextCallback{
		public void getTextCallback(String text);
		public void handleException(int exceptioncode);
	}
	
	/**
	 * Text, key, touch and scroll posts, like startup, shutdown and lunchProgram, report success
	 * with no payload.
	 */
	public interface PostTextCallback{
		public void postTextCallback();
		public void handleException(int exceptioncode);
	}
	
	public interface PostKeyCallback{
		public void postKeyCallback();
		public void handleException(int exceptioncode);
	}
	
	public interface PostTouchCallback{
		public void postTouchCallback();
		public void handleException(int exceptioncode);
	}
	
	public interface GetEPGCallback{
		public void getEPGCallback(String epg);
		public void handleException(int exceptioncode);
	}
	
	public interface GetProgramListCallback{
		public void getProgramListCallback(String getProgramList);
		public void handleException(int exceptioncode);
	}

	public interface LunchProgramCallback{
		public void lunchProgramCallback();
		public void handleException(int exceptioncode);
	}
	
	public interface GetHostNameCallback{
		public void getHostNameCallback(String getHostNameList);
		public void handleException(int exceptioncode);
	}
	
	public interface ShutdownCallback{
		public void shutdownCallback();
		public void handleException(int exceptioncode);
	}
	
	public interface StartupCallback{
		public void startupCallback();
		public void handleException(int exceptioncode);
	}
	
	public interface PostScrollCallback{
		public void postScrollCallback();
		public void handleException(int exceptioncode);
	}
	
	/**
	 * Login is the only interface here with two outcome methods, separating success from failure
	 * besides exception codes.
	 */
	public interface LoginCallback{
		public void loginSuccess();
		public void loginFailed();
		public void handleException(int exceptioncode);
	}
	
	
	/**
	 * Group, channel-by-group and EPG queries each hand back their result as one String.
	 */
	public interface GetGroupListCallback{
		public void getGroupList(String getGroupList);
		public void handleException(int exceptioncode);
	}
	
	public interface GetChannelByGroupCallback{
		public void getChannelByGroup(String getChannelByGroup);
		public void handleException(int exceptioncode);
	}
	
	
	public interface GetNowOrNextEpgCallback{
		public void getNowOrNextEpg(String getNowOrNextEpg);
		public void handleException(int exceptioncode);
	}
	
	
	public interface GetEpgListByParamCallback{
		public void getEpgListByParam(String getEpgListByParam);
		public void handleException(int exceptioncode);
	}
	
	
	public interface GetEpgListByKeyWordCallback{
		public void getEpgListByKeyWord(String getEpgListByKeyWord);
		public void handleException(int exceptioncode);
	}
	
	
	/**
	 * Unlike the rest, this interface and GetChannelInfoCallback name their methods call and
	 * exception.
	 */
	public interface GetStbInfoCallback{
		public void call(String callbackObject);
		public void exception(int exceptionCode);
	}
	
	public interface GetChannelInfoCallback{
		public void call(String callbackObject);
		public void exception(int exceptionCode);
	}
	
	/**
	 * Record insert, update, lookup by id, list by param and delete follow the usual
	 * one-String-plus-exception-code shape.
	 */
	public interface InsertRecordCallback{
		public void insertRecord(String insertRecord);
		public void handleException(int exceptioncode);
	}
	
	
	public interface UpdateRecordCallback{
		public void updateRecord(String updateRecord);
		public void handleException(int exceptioncode);
	}
	
	public interface GetRecordByIdCallback{
		public void getRecordById(String getRecordById);
		public void handleException(int exceptioncode);
	}
	
	public interface GetRecordListByParamCallback{
		public void getRecordListByParam(String getRecordListByParam);
		public void handleException(int exceptioncode);
	}
	
	public interface DeleteRecordByIdCallback{
		public void deleteRecordById(String deleteRecordById);
		public void handleException(int exceptioncode);
	}
	
	
	public interface UpdateTvSoftWareCallback{
		public void updateTvSoftWare(String updateTvSoftWare);
		public void handleException(int exceptioncode);
	}
	
	/**
	 * File browsing and directory create and remove results arrive as Strings.
	 */
	public interface BrowseFileInPathCallback{
		public void browseFileInPath(String browseFileInPath);
		public void handleException(int exceptioncode);
	}
	
	public interface MkdirCallback{
		public void mkdir(String mkdir);
		public void handleException(int exceptioncode);
	}
	
	public interface RmdirCallback{
		public void rmdir(String rmdir);
		public void handleException(int exceptioncode);
	}
	
	/**
	 * Timer callbacks mirror the record group: insert, update, delete by id, get by id and list by
	 * param.
	 */
	public interface InsertTimerCallback{
		public void insertTimer(String insertTimer);
		public void handleException(int exceptioncode);
	}
	
	public interface UpdateTimerCallback{
		public void updateTimer(String updateTimer);
		public void handleException(int exceptioncode);
	}
	
	public interface DeleteTimerByIdCallback{
		public void deleteTimerById(String deleteTimerById);
		public void handleException(int exceptioncode);
	}
	
	public interface GetTimerByIdCallback{
		public void getTimerById(String getTimerById);
		public void handleException(int exceptioncode);
	}
	
	public interface GetTimerListByParamCallback{
		public void getTimerListByParam(String getTimerListByParam);
		public void handleException(int exceptioncode);
	}
	
	/**
	 * AV and PVR settings each have a get and a set callback, both returning a String.
	 */
	public interface GetAVSettingCallback{
		public void getAVSetting(String getAVSetting);
		public void handleException(int exceptioncode);
	}
	
	
	public interface SetAVSettingCallback{
		public void setAVSetting(String setAVSetting);
		public void handleException(int exceptioncode);
	}
	
	public interface GetPVRSettingCallback{
		public void getPVRSetting(String getPVRSetting);
		public void handleException(int exceptioncode);
	}
	
	public interface SetPVRSettingCallback{
		public void setPVRSetting(String setPVRSetting);
		public void handleException(int exceptioncode);
	}
	
	/**
	 * Backup disk, unfinished task deletion, record search and voice language each deliver a
	 * single String result.
	 */
	public interface SetBackupDiskCallback{
		public void setBackupDiskResult(String setBackupDiskResult);
		public void handleException(int exceptioncode);
	}
	
	public interface PostDeleteUnfinishedTaskCallback{
		public void setPostDeleteUnfinishedTaskResult(String postDeleteUnfinishedTaskResult);
		public void handleException(int exceptioncode);
	}
	
	public interface SearchRecordCallback{
		public void searchRecordResult(String searchRecordResult);
		public void handleException(int exceptioncode);
	}
	
	
	public interface GetVoiceLanguageCallback{
		public void getVoiceLanguageResult(String getVoiceLanguageResult);
		public void handleException(int exceptioncode);
	}
	
}
