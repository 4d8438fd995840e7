/*
 * Routes replies and pushed status from a remote device to listener objects registered by
 * interface. Callers register a listener through setCallbacks. The Handler returned by
 * startHandler reads each Message and calls the matching listeners. A Message carries a status
 * code in arg1 (200 means success; other codes go to the listener's exception method or to global
 * alerts through the Controller), a command number in the low four decimal digits of what, and a
 * request tag in the digits above them. The listener registries are static lists, so every
 * instance and every handler shares them, and constructing an instance or calling initCallbacks
 * empties all of them.
 */
package com.fenvofen.sm.callback;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.GlobalAlert;
import com.fenvofen.sm.util.MultiMediaStatusStructureExt;

import java.util.ArrayList;

public class CallbackController {

	/**
	 * Log tag, used only when a video status arrives and the number of video status listeners is
	 * logged at warn level.
	 */
	private static final String TAG="CallbackController";
	
	/**
	 * Each list below holds listeners of one interface. setCallbacks picks the list from the
	 * listener's type, and the handler walks that list when the matching command arrives. Being
	 * static, these lists outlive any single instance and are read by every Handler that
	 * startHandler has made.
	 */
	private static ArrayList<EchoCallback> mEchoCallback=new ArrayList<EchoCallback>();
	private static ArrayList<VolumnCallback> mVolumnCallback=new ArrayList<VolumnCallback>();
	private static ArrayList<ChannelCallback> mChannelCallback=new ArrayList<ChannelCallback>();
	/**
	 * Key, touch, text and scroll posting listeners answer commands 2007, 2008, 2009 and 2019. On
	 * success each gets a call with no argument.
	 */
	private static ArrayList<OtherCallback.PostKeyCallback> mPostKeyCallback=new ArrayList<OtherCallback.PostKeyCallback>();
	private static ArrayList<OtherCallback.PostTouchCallback> mPostTouchCallback=new ArrayList<OtherCallback.PostTouchCallback>();
	private static ArrayList<OtherCallback.PostTextCallback> mPostTextCallback=new ArrayList<OtherCallback.PostTextCallback>();
	private static ArrayList<OtherCallback.PostScrollCallback> mPostScrollCallback=new ArrayList<OtherCallback.PostScrollCallback>();
	private static ArrayList<OtherCallback.GetVersionCallback> mGetVersionCallback=new ArrayList<OtherCallback.GetVersionCallback>();
	private static ArrayList<OtherCallback.GetTextCallback> mGetTextCallback=new ArrayList<OtherCallback.GetTextCallback>();
	private static ArrayList<OtherCallback.GetEPGCallback> mGetEPGCallback=new ArrayList<OtherCallback.GetEPGCallback>();
	private static ArrayList<OtherCallback.GetProgramListCallback> mGetProgramListCallback=new ArrayList<OtherCallback.GetProgramListCallback>();
	private static ArrayList<OtherCallback.LunchProgramCallback> mLunchProgramCallback=new ArrayList<OtherCallback.LunchProgramCallback>();
	private static ArrayList<OtherCallback.GetHostNameCallback> mGetHostNameCallback=new ArrayList<OtherCallback.GetHostNameCallback>();
	private static ArrayList<OtherCallback.ShutdownCallback> mShutdownCallback=new ArrayList<OtherCallback.ShutdownCallback>();
	private static ArrayList<OtherCallback.StartupCallback> mStartupCallback=new ArrayList<OtherCallback.StartupCallback>();
	/**
	 * Media list listeners for commands 2020 to 2022. Only the image list reply, 2020, is filtered
	 * by request tag; video and audio replies go to every registered listener.
	 */
	private static ArrayList<MultiMediaCallback.GetImageListCallback>   mGetImageListCallback= new ArrayList<MultiMediaCallback.GetImageListCallback>();
	private static ArrayList<MultiMediaCallback.GetVideoListCallback>   mGetVideoListCallback= new ArrayList<MultiMediaCallback.GetVideoListCallback>();
	private static ArrayList<MultiMediaCallback.GetAudioListCallback>   mGetAudioListCallback= new ArrayList<MultiMediaCallback.GetAudioListCallback>();
	/**
	 * Login listeners, command 2026, are the only ones that tell failure kinds apart: loginFailed
	 * for status 302 and handleException for any other code that is not 200.
	 */
	private static ArrayList<OtherCallback.LoginCallback>   mLoginCallback= new ArrayList<OtherCallback.LoginCallback>();
	private static ArrayList<OtherCallback.GetGroupListCallback>   mGetGroupListCallback= new ArrayList<OtherCallback.GetGroupListCallback>();
	private static ArrayList<OtherCallback.GetChannelByGroupCallback>   mGetChannelByGroupCallback= new ArrayList<OtherCallback.GetChannelByGroupCallback>();
	
	/**
	 * Status listeners. Those fed by command 2034 are chosen by the status type parsed from the
	 * message. The signal activity pair answers to the full what values 2080 and 2081 and always
	 * receives obj as a String.
	 */
	private static ArrayList<MultiMediaStatusCallback.GetVideoStatusCallback> mGetVideoStatusCallback=new ArrayList<MultiMediaStatusCallback.GetVideoStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetAudioStatusCallback> mGetAudioStatusCallback=new ArrayList<MultiMediaStatusCallback.GetAudioStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetPhotoStatusCallback> mGetPhotoStatusCallback=new ArrayList<MultiMediaStatusCallback.GetPhotoStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetTvStatusCallback> mGetTvStatusCallback=new ArrayList<MultiMediaStatusCallback.GetTvStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetTvSignalStatusCallback> mGetTvSignalStatusCallback=new ArrayList<MultiMediaStatusCallback.GetTvSignalStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetTvSignalDetailStatusCallback> mGetTvSignalDetailStatusCallback=new ArrayList<MultiMediaStatusCallback.GetTvSignalDetailStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetSignalActivityStatusCallback> mGetSignalActivityStatusCallback=new ArrayList<MultiMediaStatusCallback.GetSignalActivityStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback> mGetOpenSignalActivityStatusCallback=new ArrayList<MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback>();
	private static ArrayList<MultiMediaStatusCallback.GetKeyboardStatusCallback> mGetKeyboardStatusCallback=new ArrayList<MultiMediaStatusCallback.GetKeyboardStatusCallback>();
	/**
	 * EPG listeners: now or next is command 2032, list by parameter is 2033 and list by keyword is
	 * 2049. Each receives the String payload.
	 */
	private static ArrayList<OtherCallback.GetNowOrNextEpgCallback> mGetNowOrNextEPGCallback=new ArrayList<OtherCallback.GetNowOrNextEpgCallback>();
	private static ArrayList<OtherCallback.GetEpgListByParamCallback> mGetEPGListCallback=new ArrayList<OtherCallback.GetEpgListByParamCallback>();
	private static ArrayList<OtherCallback.GetEpgListByKeyWordCallback> mGetEPGListByKeyWordCallback=new ArrayList<OtherCallback.GetEpgListByKeyWordCallback>();

	/**
	 * Backup listeners. Backup, 2037, and the list progress listener, 2062, only run when their
	 * gettag() matches the request tag. Both list listeners, 2036 and 2062, have a separate disk
	 * exception method for status 403.
	 */
	private static ArrayList<BackupGetListCallback> mBackupGetListCallback=new ArrayList<BackupGetListCallback>();
	private static ArrayList<BackupCallback.BackupGetListProgressCallback> mBackupGetListProgressCallback=new ArrayList<BackupCallback.BackupGetListProgressCallback>();
	private static ArrayList<BackupCallback.Backup> mBackupCallback=new ArrayList<BackupCallback.Backup>();
	private static ArrayList<BackupCallback.Delete> mDeleteCallback=new ArrayList<BackupCallback.Delete>();
	private static ArrayList<BackupCallback.SetPrivacy> mSetPrivacyCallback=new ArrayList<BackupCallback.SetPrivacy>();

	/**
	 * Backup media list listeners for commands 2041 to 2043. Only the image list, 2043, is
	 * filtered by tag, and its loop is wrapped in a try block.
	 */
	private static ArrayList<BackupMultiMediaCallback.GetImageListCallback> mBackupGetImageListCallback=new ArrayList<BackupMultiMediaCallback.GetImageListCallback>();
	private static ArrayList<BackupMultiMediaCallback.GetVideoListCallback> mBackupGetVideoListCallback=new ArrayList<BackupMultiMediaCallback.GetVideoListCallback>();
	private static ArrayList<BackupMultiMediaCallback.GetAudioListCallback> mBackupGetAudioListCallback=new ArrayList<BackupMultiMediaCallback.GetAudioListCallback>();
	
	/**
	 * The media count arrives under 2058 as an Integer. The own-media lists answer 2055 to 2057
	 * with a String and have no tag filter.
	 */
	private static ArrayList<BackupMultiMediaCallback.GetMultiMediaCountCallback> mBackupGetMultiMediaCountCallback = new ArrayList<BackupMultiMediaCallback.GetMultiMediaCountCallback>();
	private static ArrayList<BackupMultiMediaCallback.GetSelfImageListCallback> mBackupGetSelfImageListCallback=new ArrayList<BackupMultiMediaCallback.GetSelfImageListCallback>();
	private static ArrayList<BackupMultiMediaCallback.GetSelfVideoListCallback> mBackupGetSelfVideoListCallback=new ArrayList<BackupMultiMediaCallback.GetSelfVideoListCallback>();
	private static ArrayList<BackupMultiMediaCallback.GetSelfAudioListCallback> mBackupGetSelfAudioListCallback=new ArrayList<BackupMultiMediaCallback.GetSelfAudioListCallback>();
	
	/**
	 * Device info, record, timer, settings, file and search listeners, one command each between
	 * 2046 and 2079. The device info and channel info listeners report failure through
	 * exception(code) rather than handleException.
	 */
	private static ArrayList<OtherCallback.GetStbInfoCallback> mGetStbInfoCallback = new ArrayList<OtherCallback.GetStbInfoCallback>();
	private static ArrayList<OtherCallback.GetChannelInfoCallback> mGetChannelInfoCallback = new ArrayList<OtherCallback.GetChannelInfoCallback>();
	private static ArrayList<OtherCallback.UpdateRecordCallback> mUpdateRecordCallback = new ArrayList<OtherCallback.UpdateRecordCallback>();
	private static ArrayList<OtherCallback.InsertRecordCallback> mInsertRecordCallback = new ArrayList<OtherCallback.InsertRecordCallback>();
	private static ArrayList<OtherCallback.GetRecordByIdCallback> mGetRecordByIdCallback = new ArrayList<OtherCallback.GetRecordByIdCallback>();
	private static ArrayList<OtherCallback.GetRecordListByParamCallback> mGetRecordListByParamCallback = new ArrayList<OtherCallback.GetRecordListByParamCallback>();
	private static ArrayList<OtherCallback.DeleteRecordByIdCallback> mDeleteRecordByIdCallback = new ArrayList<OtherCallback.DeleteRecordByIdCallback>();
	private static ArrayList<OtherCallback.UpdateTvSoftWareCallback> mUpdateTvSoftWareCallback = new ArrayList<OtherCallback.UpdateTvSoftWareCallback>();
	private static ArrayList<OtherCallback.BrowseFileInPathCallback> mBrowseFileInPathCallback = new ArrayList<OtherCallback.BrowseFileInPathCallback>();
	private static ArrayList<OtherCallback.MkdirCallback> mMkdirCallback = new ArrayList<OtherCallback.MkdirCallback>();
	private static ArrayList<OtherCallback.RmdirCallback> mRmdirCallback = new ArrayList<OtherCallback.RmdirCallback>();
	private static ArrayList<OtherCallback.DeleteTimerByIdCallback> mDeleteTimerByIdCallback = new ArrayList<OtherCallback.DeleteTimerByIdCallback>();
	private static ArrayList<OtherCallback.UpdateTimerCallback> mUpdateTimerCallback = new ArrayList<OtherCallback.UpdateTimerCallback>();
	private static ArrayList<OtherCallback.InsertTimerCallback> mInsertTimerCallback = new ArrayList<OtherCallback.InsertTimerCallback>();
	private static ArrayList<OtherCallback.GetTimerByIdCallback> mGetTimerByIdCallback = new ArrayList<OtherCallback.GetTimerByIdCallback>();
	private static ArrayList<OtherCallback.GetTimerListByParamCallback> mGetTimerListByParamCallback = new ArrayList<OtherCallback.GetTimerListByParamCallback>();
	private static ArrayList<OtherCallback.GetAVSettingCallback> mGetAVSettingCallback = new ArrayList<OtherCallback.GetAVSettingCallback>();
	private static ArrayList<OtherCallback.SetAVSettingCallback> mSetAVSettingCallback = new ArrayList<OtherCallback.SetAVSettingCallback>();
	private static ArrayList<OtherCallback.GetPVRSettingCallback> mGetPVRSettingCallback = new ArrayList<OtherCallback.GetPVRSettingCallback>();
	private static ArrayList<OtherCallback.SetPVRSettingCallback> mSetPVRSettingCallback = new ArrayList<OtherCallback.SetPVRSettingCallback>();
	private static ArrayList<OtherCallback.SetBackupDiskCallback> mSetBackupDiskCallback = new ArrayList<OtherCallback.SetBackupDiskCallback>();
	private static ArrayList<OtherCallback.PostDeleteUnfinishedTaskCallback> mPostDeleteUnfinishedTaskCallback = new ArrayList<OtherCallback.PostDeleteUnfinishedTaskCallback>();
	private static ArrayList<OtherCallback.SearchRecordCallback> mSearchRecordCallback = new ArrayList<OtherCallback.SearchRecordCallback>();
	private static ArrayList<OtherCallback.GetVoiceLanguageCallback> mGetVoiceLanguageCallback = new ArrayList<OtherCallback.GetVoiceLanguageCallback>();
	
	/**
	 * One status object is reused for every 2034 message. fromString overwrites it in place, so a
	 * video, audio or photo listener that keeps the reference sees its fields change with the next
	 * status push. It starts with an empty type and -1 in each number.
	 */
	private MultiMediaStatusStructureExt mStatus;
	/**
	 * Supplies the gAlert object for alerts, and the not-logged-in and login-success handling that
	 * the handler calls.
	 */
	private Controller mController;
	
	
	/**
	 * Builds the placeholder status and keeps the controller, then empties every static list.
	 * Listeners registered through an earlier instance are therefore dropped and must register
	 * again after a new instance is built.
	 */
	public CallbackController(Controller controller){	 
		this.mStatus=new MultiMediaStatusStructureExt("",-1,-1,-1,-1,-1);
		mController=controller;
		initCallbacks();
		
	}
	
	/**
	 * Clears each registry in place instead of replacing it, so the fields keep pointing at the
	 * same list objects that setCallback, removeCallback and the handler use. Any listener
	 * registered before this call is gone afterwards. The status object is recreated only if it is
	 * null.
	 */
	public void initCallbacks(){

		initCallback(mEchoCallback);
		initCallback(mVolumnCallback);
		initCallback(mChannelCallback);
		initCallback(mPostKeyCallback);
		initCallback(mPostTouchCallback);
		initCallback(mPostTextCallback);
		initCallback(mPostScrollCallback);
		initCallback(mGetVersionCallback);
		initCallback(mGetTextCallback);
		initCallback(mGetEPGCallback);
		initCallback(mGetProgramListCallback);
		initCallback(mLunchProgramCallback);
		initCallback(mGetHostNameCallback);
		initCallback(mShutdownCallback);
		initCallback(mStartupCallback);
		initCallback(mGetImageListCallback);
		initCallback(mGetVideoListCallback);
		initCallback(mGetAudioListCallback);
		initCallback(mLoginCallback);
		initCallback(mGetGroupListCallback);
		initCallback(mGetChannelByGroupCallback);
		
		initCallback(mGetVideoStatusCallback);
		initCallback(mGetAudioStatusCallback);
		initCallback(mGetPhotoStatusCallback);
		initCallback(mGetTvStatusCallback);
		initCallback(mGetTvSignalStatusCallback);
		initCallback(mGetTvSignalDetailStatusCallback);
		initCallback(mGetSignalActivityStatusCallback);
		initCallback(mGetOpenSignalActivityStatusCallback);
		initCallback(mGetKeyboardStatusCallback);
		initCallback(mGetEPGListCallback);
		initCallback(mGetNowOrNextEPGCallback);
		initCallback(mGetEPGListByKeyWordCallback);
		
		initCallback(mBackupGetListCallback);
		initCallback(mBackupCallback);
		initCallback(mDeleteCallback);
		initCallback(mSetPrivacyCallback);
		initCallback(mBackupGetVideoListCallback);
		initCallback(mBackupGetAudioListCallback);
		initCallback(mBackupGetImageListCallback);
		initCallback(mBackupGetMultiMediaCountCallback);
		
		initCallback(mGetStbInfoCallback);
		initCallback(mGetChannelInfoCallback);
		initCallback(mUpdateRecordCallback);
		initCallback(mInsertRecordCallback);
		initCallback(mGetRecordByIdCallback);
		initCallback(mGetRecordListByParamCallback);
		initCallback(mDeleteRecordByIdCallback);
		initCallback(mUpdateTvSoftWareCallback);
		initCallback(mBrowseFileInPathCallback);
		initCallback(mMkdirCallback);
		initCallback(mRmdirCallback);
		initCallback(mBackupGetListProgressCallback);
		initCallback(mDeleteTimerByIdCallback);
		initCallback(mUpdateTimerCallback);
		initCallback(mInsertTimerCallback);
		initCallback(mGetTimerByIdCallback);
		initCallback(mGetTimerListByParamCallback);
		initCallback(mGetAVSettingCallback);
		initCallback(mSetAVSettingCallback);
		initCallback(mGetPVRSettingCallback);
		initCallback(mSetPVRSettingCallback);
		initCallback(mSetBackupDiskCallback);
		initCallback(mPostDeleteUnfinishedTaskCallback);
		
		initCallback(mBackupGetSelfVideoListCallback);
		initCallback(mBackupGetSelfAudioListCallback);
		initCallback(mBackupGetSelfImageListCallback);
		initCallback(mSearchRecordCallback);
		initCallback(mGetVoiceLanguageCallback);
		
		if(this.mStatus==null){
			this.mStatus=new MultiMediaStatusStructureExt("",-1,-1,-1,-1,-1);
		}
			
	}
	
	/**
	 * Returns a new Handler on each call. Because it is built with no Looper argument, it binds to
	 * the calling thread's Looper, and that Looper must exist or the Android Handler constructor
	 * throws. All handlers read the same static lists. handleMessage is synchronized on the
	 * handler object itself, not on the lists.
	 */
	public Handler startHandler(){
		
		return new Handler(){
			@Override
			public synchronized void handleMessage(Message msg) {
				
				// Status 400 first warns every host-name listener, then passes the checks below
				// into the final else branch, so the command is still dispatched. Example: with
				// what 2016 and arg1 400, each host-name listener gets handleException(400) twice,
				// once here and once more in case 2016.
				if(msg.arg1 == 400){
					for(OtherCallback.GetHostNameCallback gh: mGetHostNameCallback){
						gh.handleException(msg.arg1);
					}
				}
				// Status 301 is dropped entirely while GlobalAlert.isKickedOut is set. Otherwise
				// the controller handles the not-logged-in state first, and then the host-name
				// listeners receive the code. No command listener runs for 301.
				if(msg.arg1 == 301){
					if(!GlobalAlert.isKickedOut){
						mController.handleNotLoginError();
					
						for(OtherCallback.GetHostNameCallback gh: mGetHostNameCallback){
							gh.handleException(msg.arg1);
						}
					}
				}
				else if(msg.arg1 == 303){
					// For status 303, msg.obj must be a String, which is handed to the kick-out
					// alert. Host-name listeners then receive 303, and the command itself is not
					// dispatched.
					mController.gAlert.handleKickOutError((String) msg.obj);
					
					for(OtherCallback.GetHostNameCallback gh: mGetHostNameCallback){
						gh.handleException(msg.arg1);
					}
				}else if(msg.arg1 == 304){
					// Status 304 only raises the WebRTC connection alert with the String in obj.
					// No listener is called.
					mController.gAlert.handleWebRTCConnectError((String) msg.obj);
				}
				else if(msg.arg1 == 406){
					try {
						// Status 406 raises the database alert. Any exception thrown here,
						// including a failed String cast of obj, is printed and swallowed, so the
						// message is consumed without stopping the handler.
						mController.gAlert.handleDatabaseNotOpenError((String) msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					// Every other status reaches command dispatch. Because the status checks below
					// are else-if branches, a 403 skips the 2080, 2081 and 2034 routing and goes
					// straight to the switch.
					if(msg.arg1 == 403){
						// Low disk space is announced for any command that carries 403, before any
						// command-specific handling in the switch.
						mController.gAlert.addLowDiskSpaceNotification();
					}
					else if(msg.what==2080){
						// 2080 and 2081 are compared with the full what, before the tag is split
						// off, and arg1 is not checked. Each listener gets obj as a String even
						// when the status is not 200.
						for(MultiMediaStatusCallback.GetSignalActivityStatusCallback gs: mGetSignalActivityStatusCallback){
							gs.getStatusCallback((String) msg.obj);
						}
						// Returning here skips the tag split and the switch. The 2081 branch does
						// the same.
						return;
					}
					else if(msg.what==2081){
						for(MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback gs: mGetOpenSignalActivityStatusCallback){
							gs.getStatusCallback((String) msg.obj);
						}
						return;
					}
					else if(msg.what==2034){
						
						// A status push with no payload is dropped before the shared status object
						// is touched, so the object keeps its previous fields.
						if(msg.obj==null)return;
						
						// Overwrites the shared status object's fields from the String payload.
						// Its type string then selects which listener group is told.
						mStatus.fromString(((String)msg.obj));
										
						String satausType=mStatus.getType();
						
						// Video, audio and photo listeners get the parsed object. The tv,
						// tvSignal, tvSignalDetail and keyboard groups get the raw String instead.
						// compareTo is used only as an exact equality test, so "tv" does not match
						// "tvSignal", and a type that matches none of these names calls nobody.
						if(satausType.compareTo("video")==0){
							Log.w(TAG, "===> "+mGetVideoStatusCallback.size());
							for(MultiMediaStatusCallback.GetVideoStatusCallback gs: mGetVideoStatusCallback){
								gs.getStatusCallback(mStatus);
							}
							
						}
						else if(satausType.compareTo("audio")==0){
							for(MultiMediaStatusCallback.GetAudioStatusCallback gs: mGetAudioStatusCallback){
								gs.getStatusCallback(mStatus);
							}
						}
						else if(satausType.compareTo("photo")==0){
							for(MultiMediaStatusCallback.GetPhotoStatusCallback gs: mGetPhotoStatusCallback){
								gs.getStatusCallback(mStatus);
							}
						}
						else if(satausType.compareTo("tvSignal")==0){
							for(MultiMediaStatusCallback.GetTvSignalStatusCallback gs: mGetTvSignalStatusCallback){
								// tvSignal listeners receive the same String that was just parsed,
								// not the shared status object.
								gs.getStatusCallback((String) msg.obj);
							}
						}else if(satausType.compareTo("tvSignalDetail")==0){
							for(MultiMediaStatusCallback.GetTvSignalDetailStatusCallback gs: mGetTvSignalDetailStatusCallback){
								gs.getStatusCallback((String) msg.obj);
							}
						}
						else if(satausType.compareTo("tv")==0){
							
							for(MultiMediaStatusCallback.GetTvStatusCallback gs: mGetTvStatusCallback){
								gs.getStatusCallback((String) msg.obj);
							}
						}
						else if(satausType.compareTo("keyboard")==0){
							for(MultiMediaStatusCallback.GetKeyboardStatusCallback gs: mGetKeyboardStatusCallback){
								gs.getStatusCallback((String) msg.obj);
							}
						}
						
						// A 2034 that gets this far ends here whatever its type, so it never
						// reaches the switch below.
						return;
					}
					
					// the lower four digits select the command, the rest carry the request tag
					int what=msg.what%10000;
					// Worked example: what 32020 gives command 2020 and tag 3. A what below 10000
					// gives tag 0. Only cases 2020, 2037, 2043 and 2062 compare this tag with a
					// listener's gettag().
					int whatTag=msg.what/10000;
					
					// Unless a case says otherwise, status 200 passes the payload to the success
					// method and any other status goes to handleException with the raw code. A
					// command with no case, or with no registered listeners, does nothing. Most
					// loops walk the live list, so a listener must not add or remove listeners of
					// its own type while it is being called.
					switch (what) {
					
					case 2000:
						// Echo returns the String payload unchanged to each listener on success.
						for(EchoCallback ec:mEchoCallback){
							if(msg.arg1==200){
								ec.echoCallback((String)msg.obj);
							}
							else{
								ec.handleException(msg.arg1);
							}							
						}
						break;
					// Volume set, 2001, and mute, 2002, share the volume listeners, which also
					// receive 2004 and 2005. A single VolumnCallback therefore sees the outcome of
					// all four commands and cannot tell their failures apart by method.
					case 2001:
						for(VolumnCallback vc:mVolumnCallback){
							if(msg.arg1==200){
								vc.setVolumnCallback();
							}else{
								vc.handleException(msg.arg1);
							}
						}
						break;
					case 2002:
						for(VolumnCallback vc:mVolumnCallback){
							if(msg.arg1==200){
								vc.setMuteCallback();
							}else{
								vc.handleException(msg.arg1);
							}
						}
						break;
					case 2003:
						for(ChannelCallback cc:mChannelCallback){
							if(msg.arg1==200){
								cc.setChannelCallback();
							}else{
								cc.handleException(msg.arg1);
							}
						}
						break;
					// 2004 and 2005 carry the volume and the maximum volume as an Integer in obj.
					// A payload of another type throws ClassCastException at the first listener,
					// and the rest of the loop does not run.
					case 2004:
						for(VolumnCallback vc:mVolumnCallback){
							if(msg.arg1==200){
								vc.getVolumnCallback((Integer)msg.obj);
							}else{
								vc.handleException(msg.arg1);
							}
						}
						break;
					case 2005:
						for(VolumnCallback vc:mVolumnCallback){
							if(msg.arg1==200){
								vc.getMaxVolumnCallback((Integer)msg.obj);
							}else{
								vc.handleException(msg.arg1);
							}
						}
						
						break;
					// Channel listeners answer three commands: 2003 with a call that has no value,
					// 2006 with the current channel as an Integer, and 2015 with the channel list
					// as a String.
					case 2006:
						for(ChannelCallback cc:mChannelCallback){
							if(msg.arg1==200){
								cc.getChannelCallback((Integer)msg.obj);
							}else{
								cc.handleException(msg.arg1);
							}
						}
						break;
					case 2007:
						for(OtherCallback.PostKeyCallback pk:mPostKeyCallback){
							if(msg.arg1==200){
								pk.postKeyCallback();
							}else{
								pk.handleException(msg.arg1);
							}
						}
						break;
					// The 2009 and 2008 cases appear out of numeric order. A switch matches by
					// value, so case order does not change which case runs.
					case 2009:
						for(OtherCallback.PostTextCallback pt:mPostTextCallback){
							if(msg.arg1==200){
								pt.postTextCallback();
							}else{
								pt.handleException(msg.arg1);
							}
						}
						break;
					case 2008:
						for(OtherCallback.PostTouchCallback pt:mPostTouchCallback){
							if(msg.arg1==200){
								pt.postTouchCallback();
							}else{
								pt.handleException(msg.arg1);
							}
						}
						break;
					// The scroll acknowledgement uses 2019, separate from the other post commands
					// at 2007 to 2009, and is routed to its own list.
					case 2019:
						for(OtherCallback.PostScrollCallback pt:mPostScrollCallback){
							if(msg.arg1==200){
								pt.postScrollCallback();
							}else{
								pt.handleException(msg.arg1);
							}
						}
						break;
					// The version and text queries, 2010 and 2011, pass the String payload to
					// their listeners.
					case 2010:
						for(OtherCallback.GetVersionCallback gv:mGetVersionCallback){
							if(msg.arg1==200){
								gv.getVersionCallback((String)msg.obj);
							}else{
								gv.handleException(msg.arg1);
							}
						}
						break;
					case 2011:
						for(OtherCallback.GetTextCallback gt:mGetTextCallback){
							if(msg.arg1==200){
								gt.getTextCallback((String)msg.obj);
							}else{
								gt.handleException(msg.arg1);
							}
						}
						break;
					// The EPG and program list queries, 2012 and 2013, pass the String payload.
					case 2012:
						for(OtherCallback.GetEPGCallback ge:mGetEPGCallback){
							if(msg.arg1==200){
								ge.getEPGCallback((String)msg.obj);
							}else{
								ge.handleException(msg.arg1);
							}
						}
						break;
					case 2013:
						for(OtherCallback.GetProgramListCallback gp:mGetProgramListCallback){
							if(msg.arg1==200){
								gp.getProgramListCallback((String)msg.obj);
							}else{
								gp.handleException(msg.arg1);
							}
						}
						break;
					// Launching a program is acknowledged with a call that has no payload.
					case 2014:
						for(OtherCallback.LunchProgramCallback lp:mLunchProgramCallback){
							if(msg.arg1==200){
								lp.lunchProgramCallback();
							}else{
								lp.handleException(msg.arg1);
							}
						}
						break;
					case 2015:
						for(ChannelCallback cc:mChannelCallback){
							if(msg.arg1==200){
								cc.getChannelListCallback((String)msg.obj);
							}else{
								cc.handleException(msg.arg1);
							}
						}
						break;
					// Host-name listeners also get codes 301, 303 and 400 from the checks at the
					// top of handleMessage, so this handleException is not their only error path.
					case 2016:
						for(OtherCallback.GetHostNameCallback gh:mGetHostNameCallback){
							
							if(msg.arg1==200){
								gh.getHostNameCallback((String)msg.obj);
							}else{
								gh.handleException(msg.arg1);
							}
						}
						break;
					// Shutdown, 2017, and startup, 2018, are acknowledged with calls that have no
					// payload.
					case 2017:
						for(OtherCallback.ShutdownCallback sd:mShutdownCallback){
							if(msg.arg1==200){
								sd.shutdownCallback();
							}else{
								sd.handleException(msg.arg1);
							}
						}
						break;
					case 2018:
						for(OtherCallback.StartupCallback sd:mStartupCallback){
							if(msg.arg1==200){
								sd.startupCallback();
							}else{
								sd.handleException(msg.arg1);
							}
						}
						break;
					// Only image list listeners whose gettag() equals the tag taken from what are
					// called. Example: with what 12020, a listener tagged 1 gets the list and a
					// listener tagged 0 is skipped, so replies to different requests reach
					// different listeners.
					case 2020:
						for(MultiMediaCallback.GetImageListCallback gi:mGetImageListCallback){
							if(gi.gettag()==whatTag){
								if(msg.arg1==200){
									gi.getImageListCallback((String)msg.obj);
								}else{
									gi.handleException(msg.arg1);
								}
							}
						}
						
						break;
					// Video and audio lists are not filtered by tag. Every registered listener
					// gets each reply.
					case 2021:
						for(MultiMediaCallback.GetVideoListCallback gv:mGetVideoListCallback){
							
							if(msg.arg1==200){
								gv.getVideoListCallback((String)msg.obj);
							}else{
								gv.handleException(msg.arg1);
							}															
						}
						break;
					case 2022:
						for(MultiMediaCallback.GetAudioListCallback ga:mGetAudioListCallback){
							
							if(msg.arg1==200){
								ga.getAudioListCallback((String)msg.obj);
							}else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					// Login outcome. Status 302 or 400 shows the login-failed alert when a
					// controller exists. The connection state is then set before any listener
					// runs, 2 on success and 0 on any other status, so listeners read the new
					// state.
					case 2026:
						
						if((msg.arg1==302)||(msg.arg1==400)){
							if(mController != null){
								mController.gAlert.handleLoginFailedError();
							}	
						
						}
						if(msg.arg1==200){
							
							ConnectUtil.currentState=2;					
							// On success, the controller handles the String payload before any
							// login listener is told.
							mController.handleLoginSuccess((String)msg.obj);
							
						}else{
							ConnectUtil.currentState=0;
						}
						// a listener removes itself on success, so the loop walks a copy
						for(OtherCallback.LoginCallback ge:new ArrayList<OtherCallback.LoginCallback>(mLoginCallback)){
							if(msg.arg1==200){
								ge.loginSuccess();
							}else if(msg.arg1==302){
								ge.loginFailed();
							}else{
								ge.handleException(msg.arg1);
							}
						}
						break;
					case 2027:
						// Group list, 2027, and channels by group, 2028, each pass the String
						// payload.
						for(OtherCallback.GetGroupListCallback ge:mGetGroupListCallback){
							if(msg.arg1==200){
								ge.getGroupList((String)msg.obj);
							}else{
								ge.handleException(msg.arg1);
							}
						}
						break;
					case 2028:
						for(OtherCallback.GetChannelByGroupCallback ge:mGetChannelByGroupCallback){
							if(msg.arg1==200){
								ge.getChannelByGroup((String)msg.obj);
							}else{
								ge.handleException(msg.arg1);
							}
						}
						break;
				
					case 2032:
						// Now-or-next EPG, 2032, and EPG list by parameter, 2033, each pass the
						// String payload.
						for(OtherCallback.GetNowOrNextEpgCallback em:mGetNowOrNextEPGCallback){
							if(msg.arg1 == 200){
								em.getNowOrNextEpg((String) msg.obj);
							}else{
								em.handleException(msg.arg1);
							}
						}
						break;
					case 2033:
						for(OtherCallback.GetEpgListByParamCallback em:mGetEPGListCallback){
							if(msg.arg1 == 200){
								em.getEpgListByParam((String) msg.obj);
							}else{
								em.handleException(msg.arg1);
							}
						}
						break;
					// Backup list. On 403 each listener gets obj as a String through its disk
					// exception method instead of handleException. Together with the check at the
					// top of handleMessage, a 403 here raises the low-disk notification once
					// before the switch and once more for each listener.
					case 2036:
						for(BackupGetListCallback ga:mBackupGetListCallback){
							
							if(msg.arg1==200){
								ga.getListCallback((String)msg.obj);
							}else if(msg.arg1 == 403){
								mController.gAlert.addLowDiskSpaceNotification();
								ga.getListDiskEcxeptionCallback((String)msg.obj);
							}
							else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					case 2037:
						for(BackupCallback.Backup ga:mBackupCallback){
							// Backup results reach only listeners whose tag matches the request
							// tag. Example: with what 52037, only listeners that return 5 from
							// gettag() run, and all others are skipped.
							if(ga.gettag()!=whatTag) continue;
							if(msg.arg1==200){
								ga.call((String)msg.obj);
							}else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					// The delete result arrives as an Integer in obj.
					case 2038:
						for(BackupCallback.Delete ga:mDeleteCallback){
							
							if(msg.arg1==200){
								ga.call((Integer)msg.obj);
							}else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					// 2039 and 2040 share the privacy listeners and an Integer payload, so a
					// listener cannot tell which of the two commands produced the reply.
					case 2039:
					case 2040:
						for(BackupCallback.SetPrivacy ga:mSetPrivacyCallback){
							
							if(msg.arg1==200){
								ga.call((Integer)msg.obj);
							}else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					// Backup video, 2041, and backup audio, 2042, reach every registered listener
					// without a tag check.
					case 2041:
						for(BackupMultiMediaCallback.GetVideoListCallback gv:mBackupGetVideoListCallback){
							
							if(msg.arg1==200){
								gv.getVideoListCallback((String)msg.obj);
							}else{
								gv.handleException(msg.arg1);
							}															
						}
						break;
					case 2042:
						for(BackupMultiMediaCallback.GetAudioListCallback ga:mBackupGetAudioListCallback){
							
							if(msg.arg1==200){
								ga.getAudioListCallback((String)msg.obj);
							}else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					case 2043:
						// Tag-filtered like 2020. An exception from a cast or from a listener ends
						// the loop, so listeners after the failing one get nothing for this
						// message. The trace is printed and the handler carries on with later
						// messages.
						try {
							for(BackupMultiMediaCallback.GetImageListCallback gi:mBackupGetImageListCallback){
								if(gi.gettag()==whatTag){
									if(msg.arg1==200){
										gi.getImageListCallback((String)msg.obj);
									}else{
										gi.handleException(msg.arg1);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						break;
					case 2058:
						// The media count arrives as an Integer.
						for(BackupMultiMediaCallback.GetMultiMediaCountCallback gi:mBackupGetMultiMediaCountCallback){
							if(msg.arg1==200){
								gi.getMultiMediaCountCallback((Integer)msg.obj);
							}else{
								gi.handleException(msg.arg1);
							}
						}
						break;
					case 2055:
						// The own-media lists, 2055 to 2057, have no tag filter.
						for(BackupMultiMediaCallback.GetSelfVideoListCallback gv:mBackupGetSelfVideoListCallback){
							
							if(msg.arg1==200){
								gv.getVideoListCallback((String)msg.obj);
							}else{
								gv.handleException(msg.arg1);
							}															
						}
						break;
					case 2056:
						for(BackupMultiMediaCallback.GetSelfAudioListCallback ga:mBackupGetSelfAudioListCallback){
							
							if(msg.arg1==200){
								ga.getAudioListCallback((String)msg.obj);
							}else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					case 2057:
						// As in 2043, the loop sits in a try block. With no tag check here, every
						// listener is called until one throws.
						try {
							for(BackupMultiMediaCallback.GetSelfImageListCallback gi:mBackupGetSelfImageListCallback){								
									if(msg.arg1==200){
										gi.getImageListCallback((String)msg.obj);
									}else{
										gi.handleException(msg.arg1);
									}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						break;
					case 2049:
						// The keyword EPG search result is passed as a String.
						for(OtherCallback.GetEpgListByKeyWordCallback em:mGetEPGListByKeyWordCallback){
							if(msg.arg1 == 200){
								em.getEpgListByKeyWord((String) msg.obj);
							}else{
								em.handleException(msg.arg1);
							}
						}
						break;
						
					case 2046:
						// Device info, 2046, and channel info, 2047, use call for success and
						// exception(code) for failure.
						for(OtherCallback.GetStbInfoCallback gs:mGetStbInfoCallback){
							if(msg.arg1 == 200){
								gs.call((String) msg.obj);
							}else{
								gs.exception(msg.arg1);
							}
						}
						break;
					case 2047:
						for(OtherCallback.GetChannelInfoCallback gs:mGetChannelInfoCallback){
							if(msg.arg1 == 200){
								gs.call((String) msg.obj);
							}else{
								gs.exception(msg.arg1);
							}
						}							
						break;
					case 2051:
						// Record commands 2050 to 2054 each pass the String payload to a single
						// method. The case order does not follow the command numbers.
						for(OtherCallback.UpdateRecordCallback gs:mUpdateRecordCallback){
							if(msg.arg1 == 200){
								gs.updateRecord((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2052:
						for(OtherCallback.InsertRecordCallback gs:mInsertRecordCallback){
							if(msg.arg1 == 200){
								gs.insertRecord((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2053:
						for(OtherCallback.GetRecordByIdCallback gs:mGetRecordByIdCallback){
							if(msg.arg1 == 200){
								gs.getRecordById((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2054:
						for(OtherCallback.GetRecordListByParamCallback gs:mGetRecordListByParamCallback){
							if(msg.arg1 == 200){
								gs.getRecordListByParam((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2050:
						for(OtherCallback.DeleteRecordByIdCallback gs:mDeleteRecordByIdCallback){
							if(msg.arg1 == 200){
								gs.deleteRecordById((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2048:
						// The TV software update result is passed as a String.
						for(OtherCallback.UpdateTvSoftWareCallback gs:mUpdateTvSoftWareCallback){
							if(msg.arg1 == 200){
								gs.updateTvSoftWare((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2060:
						// File browsing, 2060, mkdir, 2059, and rmdir, 2061, each pass the String
						// payload.
						for(OtherCallback.BrowseFileInPathCallback gs:mBrowseFileInPathCallback){
							if(msg.arg1 == 200){
								gs.browseFileInPath((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2059:
						for(OtherCallback.MkdirCallback gs:mMkdirCallback){
							if(msg.arg1 == 200){
								gs.mkdir((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2061:
						for(OtherCallback.RmdirCallback gs:mRmdirCallback){
							if(msg.arg1 == 200){
								gs.rmdir((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2062:
						// Backup list progress. It is tag-filtered like 2037 and splits its
						// handling like 2036: a 403 goes to the disk exception method after one
						// low-disk notification per listener.
						for(BackupCallback.BackupGetListProgressCallback ga:mBackupGetListProgressCallback){
							if(ga.gettag()!=whatTag) continue;
							if(msg.arg1==200){
								ga.call((String)msg.obj);
							}else if(msg.arg1 == 403){
								mController.gAlert.addLowDiskSpaceNotification();
								ga.getListDiskEcxeptionCallback((String)msg.obj);
							}
							else{
								ga.handleException(msg.arg1);
							}
						}
						break;
					case 2063:
						// Timer commands 2063 to 2067 each pass the String payload to a single
						// method.
						for(OtherCallback.DeleteTimerByIdCallback gs:mDeleteTimerByIdCallback){
							if(msg.arg1 == 200){
								gs.deleteTimerById((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2064:
						for(OtherCallback.UpdateTimerCallback gs:mUpdateTimerCallback){
							if(msg.arg1 == 200){
								gs.updateTimer((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2065:
						for(OtherCallback.InsertTimerCallback gs:mInsertTimerCallback){
							if(msg.arg1 == 200){
								gs.insertTimer((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2066:
						for(OtherCallback.GetTimerByIdCallback gs:mGetTimerByIdCallback){
							if(msg.arg1 == 200){
								gs.getTimerById((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2067:
						for(OtherCallback.GetTimerListByParamCallback gs:mGetTimerListByParamCallback){
							if(msg.arg1 == 200){
								gs.getTimerListByParam((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2068:
						// AV settings, 2068 and 2069, and PVR settings, 2070 and 2071, each pass
						// the String payload.
						for(OtherCallback.GetAVSettingCallback gs:mGetAVSettingCallback){
							if(msg.arg1 == 200){
								gs.getAVSetting((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2069:
						for(OtherCallback.SetAVSettingCallback gs:mSetAVSettingCallback){
							if(msg.arg1 == 200){
								gs.setAVSetting((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2070:
						for(OtherCallback.GetPVRSettingCallback gs:mGetPVRSettingCallback){
							if(msg.arg1 == 200){
								gs.getPVRSetting((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2071:
						for(OtherCallback.SetPVRSettingCallback gs:mSetPVRSettingCallback){
							if(msg.arg1 == 200){
								gs.setPVRSetting((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2072:
						// a listener removes itself when called, so the loop walks a copy
						for(OtherCallback.SetBackupDiskCallback gs:new ArrayList<OtherCallback.SetBackupDiskCallback>(mSetBackupDiskCallback)){
							// Both outcomes go through the copied list, so a listener may remove
							// itself from either method.
							if(msg.arg1 == 200){
								gs.setBackupDiskResult((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2074:
						// The result of deleting unfinished tasks is passed as a String.
						for(OtherCallback.PostDeleteUnfinishedTaskCallback gs:mPostDeleteUnfinishedTaskCallback){
							if(msg.arg1 == 200){
								gs.setPostDeleteUnfinishedTaskResult((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2077:
						// Record search, 2077, and voice language, 2079, each pass the String
						// payload.
						for(OtherCallback.SearchRecordCallback gs:mSearchRecordCallback){
							if(msg.arg1 == 200){
								gs.searchRecordResult((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					case 2079:
						for(OtherCallback.GetVoiceLanguageCallback gs:mGetVoiceLanguageCallback){
							if(msg.arg1 == 200){
								gs.getVoiceLanguageResult((String) msg.obj);
							}else{
								gs.handleException(msg.arg1);
							}
						}
						break;
					// Unhandled commands are dropped silently. This includes 2034, 2080 and 2081
					// when they arrive with status 403, since that status sent them past their own
					// branches.
					default:
						break;
					}
				}
			}
			
		};
	
	}
	
	/**
	 * Registers a listener in the list for the first interface in this chain that it implements.
	 * An object implementing two of these interfaces lands only in the earlier one; for example, a
	 * VolumnCallback that is also a ChannelCallback goes only to the volume list. Null, or an
	 * object of none of these types, is ignored.
	 */
	public void setCallbacks(Object call){		
		if(call instanceof EchoCallback){			
			setCallback(mEchoCallback,(EchoCallback)call);
		}
		else if(call instanceof VolumnCallback){
			setCallback(mVolumnCallback,(VolumnCallback)call);
		}
		else if(call instanceof ChannelCallback){
			setCallback(mChannelCallback,(ChannelCallback)call);
		}
		else if(call instanceof OtherCallback.PostKeyCallback){
			setCallback(mPostKeyCallback,(OtherCallback.PostKeyCallback)call);
		}
		else if(call instanceof OtherCallback.PostTouchCallback){
			setCallback(mPostTouchCallback,(OtherCallback.PostTouchCallback)call);
		}
		else if(call instanceof OtherCallback.PostTextCallback){
			setCallback(mPostTextCallback,(OtherCallback.PostTextCallback)call);
		}
		else if(call instanceof OtherCallback.GetVersionCallback){
			setCallback(mGetVersionCallback,(OtherCallback.GetVersionCallback)call);
		}
		else if(call instanceof OtherCallback.GetTextCallback){
			setCallback(mGetTextCallback,(OtherCallback.GetTextCallback)call);
		}
		else if(call instanceof OtherCallback.GetEPGCallback){
			setCallback(mGetEPGCallback,(OtherCallback.GetEPGCallback)call);
		}
		else if(call instanceof OtherCallback.GetProgramListCallback){
			setCallback(mGetProgramListCallback,(OtherCallback.GetProgramListCallback)call);
		}
		else if(call instanceof OtherCallback.LunchProgramCallback){
			setCallback(mLunchProgramCallback,(OtherCallback.LunchProgramCallback)call);
		}
		else if(call instanceof OtherCallback.GetHostNameCallback){
			setCallback(mGetHostNameCallback,(OtherCallback.GetHostNameCallback)call);
		}
		else if(call instanceof OtherCallback.ShutdownCallback){
			setCallback(mShutdownCallback,(OtherCallback.ShutdownCallback)call);
		}
		else if(call instanceof OtherCallback.StartupCallback){
			setCallback(mStartupCallback,(OtherCallback.StartupCallback)call);
		}
		else if(call instanceof OtherCallback.PostScrollCallback){
			setCallback(mPostScrollCallback,(OtherCallback.PostScrollCallback)call);
		}
		else if(call instanceof MultiMediaCallback.GetImageListCallback){
			setCallback(mGetImageListCallback,(MultiMediaCallback.GetImageListCallback)call);
		}
		else if(call instanceof MultiMediaCallback.GetVideoListCallback){
			setCallback(mGetVideoListCallback,(MultiMediaCallback.GetVideoListCallback)call);
		}
		else if(call instanceof MultiMediaCallback.GetAudioListCallback){
			setCallback(mGetAudioListCallback,(MultiMediaCallback.GetAudioListCallback)call);
		}
		else if(call instanceof OtherCallback.LoginCallback){
			// Login listeners that remove themselves on success are safe here, because the login
			// dispatch walks a copy of this list.
			setCallback(mLoginCallback,(OtherCallback.LoginCallback)call);
		}
		else if(call instanceof OtherCallback.GetGroupListCallback){
			setCallback(mGetGroupListCallback,(OtherCallback.GetGroupListCallback)call);
		}
		else if(call instanceof OtherCallback.GetChannelByGroupCallback){
			setCallback(mGetChannelByGroupCallback,(OtherCallback.GetChannelByGroupCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetVideoStatusCallback){
			setCallback(mGetVideoStatusCallback,(MultiMediaStatusCallback.GetVideoStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetAudioStatusCallback){
			setCallback(mGetAudioStatusCallback,(MultiMediaStatusCallback.GetAudioStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetPhotoStatusCallback){
			setCallback(mGetPhotoStatusCallback,(MultiMediaStatusCallback.GetPhotoStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetTvStatusCallback){
			setCallback(mGetTvStatusCallback,(MultiMediaStatusCallback.GetTvStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetTvSignalStatusCallback){
			setCallback(mGetTvSignalStatusCallback,(MultiMediaStatusCallback.GetTvSignalStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetTvSignalDetailStatusCallback){
			setCallback(mGetTvSignalDetailStatusCallback,(MultiMediaStatusCallback.GetTvSignalDetailStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetSignalActivityStatusCallback){
			setCallback(mGetSignalActivityStatusCallback,(MultiMediaStatusCallback.GetSignalActivityStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback){
			setCallback(mGetOpenSignalActivityStatusCallback,(MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetKeyboardStatusCallback){
			setCallback(mGetKeyboardStatusCallback,(MultiMediaStatusCallback.GetKeyboardStatusCallback)call);
		}
		else if(call instanceof OtherCallback.GetNowOrNextEpgCallback){
			setCallback(mGetNowOrNextEPGCallback,(OtherCallback.GetNowOrNextEpgCallback)call);
		}
		else if(call instanceof OtherCallback.GetEpgListByParamCallback){
			setCallback(mGetEPGListCallback,(OtherCallback.GetEpgListByParamCallback)call);
		}
		else if(call instanceof OtherCallback.GetEpgListByKeyWordCallback){
			setCallback(mGetEPGListByKeyWordCallback,(OtherCallback.GetEpgListByKeyWordCallback)call);
		}
		else if(call instanceof BackupGetListCallback){
			setCallback(mBackupGetListCallback,(BackupGetListCallback)call);
		}
		else if(call instanceof BackupCallback.Backup){
			setCallback(mBackupCallback,(BackupCallback.Backup)call);
		}
		else if(call instanceof BackupCallback.Delete){
			setCallback(mDeleteCallback,(BackupCallback.Delete)call);
		}
		else if(call instanceof BackupCallback.SetPrivacy){
			setCallback(mSetPrivacyCallback,(BackupCallback.SetPrivacy)call);
		}else if(call instanceof BackupMultiMediaCallback.GetVideoListCallback){
			setCallback(mBackupGetVideoListCallback,(BackupMultiMediaCallback.GetVideoListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetAudioListCallback){
			setCallback(mBackupGetAudioListCallback,(BackupMultiMediaCallback.GetAudioListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetImageListCallback){
			setCallback(mBackupGetImageListCallback,(BackupMultiMediaCallback.GetImageListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetMultiMediaCountCallback){
			setCallback(mBackupGetMultiMediaCountCallback,(BackupMultiMediaCallback.GetMultiMediaCountCallback)call);
		}
		else if(call instanceof OtherCallback.GetStbInfoCallback){
			setCallback(mGetStbInfoCallback,(OtherCallback.GetStbInfoCallback)call);
		}
		else if(call instanceof OtherCallback.GetChannelInfoCallback){
			setCallback(mGetChannelInfoCallback,(OtherCallback.GetChannelInfoCallback)call);
		}
		else if(call instanceof OtherCallback.GetEpgListByKeyWordCallback){
			setCallback(mGetEPGListByKeyWordCallback,(OtherCallback.GetEpgListByKeyWordCallback)call);
		}
		else if(call instanceof OtherCallback.DeleteRecordByIdCallback){
			setCallback(mDeleteRecordByIdCallback,(OtherCallback.DeleteRecordByIdCallback)call);
		}
		else if(call instanceof OtherCallback.GetRecordListByParamCallback){
			setCallback(mGetRecordListByParamCallback,(OtherCallback.GetRecordListByParamCallback)call);
		}
		else if(call instanceof OtherCallback.GetRecordByIdCallback){
			setCallback(mGetRecordByIdCallback,(OtherCallback.GetRecordByIdCallback)call);
		}
		else if(call instanceof OtherCallback.InsertRecordCallback){
			setCallback(mInsertRecordCallback,(OtherCallback.InsertRecordCallback)call);
		}
		else if(call instanceof OtherCallback.UpdateRecordCallback){
			setCallback(mUpdateRecordCallback,(OtherCallback.UpdateRecordCallback)call);
		}
		else if(call instanceof OtherCallback.UpdateTvSoftWareCallback){
			setCallback(mUpdateTvSoftWareCallback,(OtherCallback.UpdateTvSoftWareCallback)call);
		} else if(call instanceof OtherCallback.BrowseFileInPathCallback){
			setCallback(mBrowseFileInPathCallback,(OtherCallback.BrowseFileInPathCallback)call);
		} else if(call instanceof OtherCallback.MkdirCallback){
			setCallback(mMkdirCallback,(OtherCallback.MkdirCallback)call);
		} else if(call instanceof OtherCallback.RmdirCallback){
			setCallback(mRmdirCallback,(OtherCallback.RmdirCallback)call);
		} else if(call instanceof BackupCallback.BackupGetListProgressCallback){
			setCallback(mBackupGetListProgressCallback,(BackupCallback.BackupGetListProgressCallback)call);
		} else if(call instanceof OtherCallback.DeleteTimerByIdCallback){
			setCallback(mDeleteTimerByIdCallback,(OtherCallback.DeleteTimerByIdCallback)call);
		} else if(call instanceof OtherCallback.UpdateTimerCallback){
			setCallback(mUpdateTimerCallback,(OtherCallback.UpdateTimerCallback)call);
		} else if(call instanceof OtherCallback.InsertTimerCallback){
			setCallback(mInsertTimerCallback,(OtherCallback.InsertTimerCallback)call);
		} else if(call instanceof OtherCallback.GetTimerByIdCallback){
			setCallback(mGetTimerByIdCallback,(OtherCallback.GetTimerByIdCallback)call);
		} else if(call instanceof OtherCallback.GetTimerListByParamCallback){
			setCallback(mGetTimerListByParamCallback,(OtherCallback.GetTimerListByParamCallback)call);
		} else if(call instanceof OtherCallback.GetAVSettingCallback){
			setCallback(mGetAVSettingCallback,(OtherCallback.GetAVSettingCallback)call);
		} else if(call instanceof OtherCallback.SetAVSettingCallback){
			setCallback(mSetAVSettingCallback,(OtherCallback.SetAVSettingCallback)call);
		} else if(call instanceof OtherCallback.GetPVRSettingCallback){
			setCallback(mGetPVRSettingCallback,(OtherCallback.GetPVRSettingCallback)call);
		} else if(call instanceof OtherCallback.SetPVRSettingCallback){
			setCallback(mSetPVRSettingCallback,(OtherCallback.SetPVRSettingCallback)call);
		} else if(call instanceof OtherCallback.SetBackupDiskCallback){
			// A SetBackupDiskCallback may also remove itself while being called, since its
			// dispatch walks a copy.
			setCallback(mSetBackupDiskCallback,(OtherCallback.SetBackupDiskCallback)call);
		}else if(call instanceof OtherCallback.PostDeleteUnfinishedTaskCallback){
			setCallback(mPostDeleteUnfinishedTaskCallback,(OtherCallback.PostDeleteUnfinishedTaskCallback)call);
		}else if(call instanceof BackupMultiMediaCallback.GetSelfVideoListCallback){
			setCallback(mBackupGetSelfVideoListCallback,(BackupMultiMediaCallback.GetSelfVideoListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetSelfAudioListCallback){
			setCallback(mBackupGetSelfAudioListCallback,(BackupMultiMediaCallback.GetSelfAudioListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetSelfImageListCallback){
			setCallback(mBackupGetSelfImageListCallback,(BackupMultiMediaCallback.GetSelfImageListCallback)call);
		}
		else if(call instanceof OtherCallback.SearchRecordCallback){
			setCallback(mSearchRecordCallback,(OtherCallback.SearchRecordCallback)call);
		}
		else if(call instanceof OtherCallback.GetVoiceLanguageCallback){
			setCallback(mGetVoiceLanguageCallback,(OtherCallback.GetVoiceLanguageCallback)call);
		}
	}
	
	/**
	 * Removes a listener from the list chosen by a first-match instanceof chain of its own. Null,
	 * or an unlisted type, does nothing. Removing a listener that is not registered leaves the
	 * list unchanged.
	 */
	public void removeCallbacks(Object call){		
		if(call instanceof EchoCallback){			
			removeCallback(mEchoCallback,(EchoCallback)call);
		}
		else if(call instanceof VolumnCallback){
			removeCallback(mVolumnCallback,(VolumnCallback)call);
		}
		else if(call instanceof ChannelCallback){
			removeCallback(mChannelCallback,(ChannelCallback)call);
		}
		else if(call instanceof OtherCallback.PostKeyCallback){
			removeCallback(mPostKeyCallback,(OtherCallback.PostKeyCallback)call);
		}
		else if(call instanceof OtherCallback.PostTouchCallback){
			removeCallback(mPostTouchCallback,(OtherCallback.PostTouchCallback)call);
		}
		else if(call instanceof OtherCallback.PostTextCallback){
			removeCallback(mPostTextCallback,(OtherCallback.PostTextCallback)call);
		}
		else if(call instanceof OtherCallback.GetVersionCallback){
			removeCallback(mGetVersionCallback,(OtherCallback.GetVersionCallback)call);
		}
		else if(call instanceof OtherCallback.GetTextCallback){
			removeCallback(mGetTextCallback,(OtherCallback.GetTextCallback)call);
		}
		else if(call instanceof OtherCallback.GetEPGCallback){
			removeCallback(mGetEPGCallback,(OtherCallback.GetEPGCallback)call);
		}
		else if(call instanceof OtherCallback.GetProgramListCallback){
			removeCallback(mGetProgramListCallback,(OtherCallback.GetProgramListCallback)call);
		}
		else if(call instanceof OtherCallback.LunchProgramCallback){
			removeCallback(mLunchProgramCallback,(OtherCallback.LunchProgramCallback)call);
		}
		else if(call instanceof OtherCallback.GetHostNameCallback){
			removeCallback(mGetHostNameCallback,(OtherCallback.GetHostNameCallback)call);
		}
		else if(call instanceof OtherCallback.ShutdownCallback){
			removeCallback(mShutdownCallback,(OtherCallback.ShutdownCallback)call);
		}
		else if(call instanceof OtherCallback.StartupCallback){
			removeCallback(mStartupCallback,(OtherCallback.StartupCallback)call);
		}
		else if(call instanceof OtherCallback.PostScrollCallback){
			removeCallback(mPostScrollCallback,(OtherCallback.PostScrollCallback)call);
		}
		else if(call instanceof MultiMediaCallback.GetImageListCallback){
			removeCallback(mGetImageListCallback,(MultiMediaCallback.GetImageListCallback)call);
		}
		else if(call instanceof MultiMediaCallback.GetVideoListCallback){
			removeCallback(mGetVideoListCallback,(MultiMediaCallback.GetVideoListCallback)call);
		}
		else if(call instanceof MultiMediaCallback.GetAudioListCallback){
			removeCallback(mGetAudioListCallback,(MultiMediaCallback.GetAudioListCallback)call);
		}
		else if(call instanceof OtherCallback.LoginCallback){
			removeCallback(mLoginCallback,(OtherCallback.LoginCallback)call);
		}
		else if(call instanceof OtherCallback.GetGroupListCallback){
			removeCallback(mGetGroupListCallback,(OtherCallback.GetGroupListCallback)call);
		}
		else if(call instanceof OtherCallback.GetChannelByGroupCallback){
			removeCallback(mGetChannelByGroupCallback,(OtherCallback.GetChannelByGroupCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetVideoStatusCallback){
			removeCallback(mGetVideoStatusCallback,(MultiMediaStatusCallback.GetVideoStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetAudioStatusCallback){
			removeCallback(mGetAudioStatusCallback,(MultiMediaStatusCallback.GetAudioStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetPhotoStatusCallback){
			removeCallback(mGetPhotoStatusCallback,(MultiMediaStatusCallback.GetPhotoStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetTvStatusCallback){
			removeCallback(mGetTvStatusCallback,(MultiMediaStatusCallback.GetTvStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetTvSignalStatusCallback){
			removeCallback(mGetTvSignalStatusCallback,(MultiMediaStatusCallback.GetTvSignalStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetTvSignalDetailStatusCallback){
			removeCallback(mGetTvSignalDetailStatusCallback,(MultiMediaStatusCallback.GetTvSignalDetailStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetSignalActivityStatusCallback){
			removeCallback(mGetSignalActivityStatusCallback,(MultiMediaStatusCallback.GetSignalActivityStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback){
			removeCallback(mGetOpenSignalActivityStatusCallback,(MultiMediaStatusCallback.GetOpenSignalActivityStatusCallback)call);
		}
		else if(call instanceof MultiMediaStatusCallback.GetKeyboardStatusCallback){
			removeCallback(mGetKeyboardStatusCallback,(MultiMediaStatusCallback.GetKeyboardStatusCallback)call);
		}
		else if(call instanceof OtherCallback.GetNowOrNextEpgCallback){
			removeCallback(mGetNowOrNextEPGCallback,(OtherCallback.GetNowOrNextEpgCallback)call);
		}
		else if(call instanceof OtherCallback.GetEpgListByParamCallback){
			removeCallback(mGetEPGListCallback,(OtherCallback.GetEpgListByParamCallback)call);
		}
		else if(call instanceof OtherCallback.GetEpgListByKeyWordCallback){
			removeCallback(mGetEPGListByKeyWordCallback,(OtherCallback.GetEpgListByKeyWordCallback)call);
		}
		else if(call instanceof BackupGetListCallback){
			removeCallback(mBackupGetListCallback,(BackupGetListCallback)call);
		}
		else if(call instanceof BackupCallback.Backup){
			removeCallback(mBackupCallback,(BackupCallback.Backup)call);
		}
		else if(call instanceof BackupCallback.Delete){
			removeCallback(mDeleteCallback,(BackupCallback.Delete)call);
		}
		else if(call instanceof BackupCallback.SetPrivacy){
			removeCallback(mSetPrivacyCallback,(BackupCallback.SetPrivacy)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetVideoListCallback){
			removeCallback(mBackupGetVideoListCallback,(BackupMultiMediaCallback.GetVideoListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetAudioListCallback){
			removeCallback(mBackupGetAudioListCallback,(BackupMultiMediaCallback.GetAudioListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetImageListCallback){
			removeCallback(mBackupGetImageListCallback,(BackupMultiMediaCallback.GetImageListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetMultiMediaCountCallback){
			removeCallback(mBackupGetMultiMediaCountCallback,(BackupMultiMediaCallback.GetMultiMediaCountCallback)call);
		} else if(call instanceof OtherCallback.GetStbInfoCallback){
			removeCallback(mGetStbInfoCallback,(OtherCallback.GetStbInfoCallback)call);
		} else if(call instanceof OtherCallback.GetChannelInfoCallback){
			removeCallback(mGetChannelInfoCallback,(OtherCallback.GetChannelInfoCallback)call);
		} else if(call instanceof OtherCallback.UpdateRecordCallback){
			removeCallback(mUpdateRecordCallback,(OtherCallback.UpdateRecordCallback)call);
		} else if(call instanceof OtherCallback.InsertRecordCallback){
			removeCallback(mInsertRecordCallback,(OtherCallback.InsertRecordCallback)call);
		} else if(call instanceof OtherCallback.GetRecordByIdCallback){
			removeCallback(mGetRecordByIdCallback,(OtherCallback.GetRecordByIdCallback)call);
		} else if(call instanceof OtherCallback.GetRecordListByParamCallback){
			removeCallback(mGetRecordListByParamCallback,(OtherCallback.GetRecordListByParamCallback)call);
		} else if(call instanceof OtherCallback.DeleteRecordByIdCallback){
			removeCallback(mDeleteRecordByIdCallback,(OtherCallback.DeleteRecordByIdCallback)call);
		} else if(call instanceof OtherCallback.UpdateTvSoftWareCallback){
			removeCallback(mUpdateTvSoftWareCallback,(OtherCallback.UpdateTvSoftWareCallback)call);
		} else if(call instanceof OtherCallback.BrowseFileInPathCallback){
			removeCallback(mBrowseFileInPathCallback,(OtherCallback.BrowseFileInPathCallback)call);
		} else if(call instanceof OtherCallback.MkdirCallback){
			removeCallback(mMkdirCallback,(OtherCallback.MkdirCallback)call);
		} else if(call instanceof OtherCallback.RmdirCallback){
			removeCallback(mRmdirCallback,(OtherCallback.RmdirCallback)call);
		} else if(call instanceof BackupCallback.BackupGetListProgressCallback){
			removeCallback(mBackupGetListProgressCallback,(BackupCallback.BackupGetListProgressCallback)call);
		} else if(call instanceof OtherCallback.DeleteTimerByIdCallback){
			removeCallback(mDeleteTimerByIdCallback,(OtherCallback.DeleteTimerByIdCallback)call);
		} else if(call instanceof OtherCallback.UpdateTimerCallback){
			removeCallback(mUpdateTimerCallback,(OtherCallback.UpdateTimerCallback)call);
		} else if(call instanceof OtherCallback.InsertTimerCallback){
			removeCallback(mInsertTimerCallback,(OtherCallback.InsertTimerCallback)call);
		} else if(call instanceof OtherCallback.GetTimerByIdCallback){
			removeCallback(mGetTimerByIdCallback,(OtherCallback.GetTimerByIdCallback)call);
		} else if(call instanceof OtherCallback.GetTimerListByParamCallback){
			removeCallback(mGetTimerListByParamCallback,(OtherCallback.GetTimerListByParamCallback)call);
		} else if(call instanceof OtherCallback.GetAVSettingCallback){
			removeCallback(mGetAVSettingCallback,(OtherCallback.GetAVSettingCallback)call);
		} else if(call instanceof OtherCallback.SetAVSettingCallback){
			removeCallback(mSetAVSettingCallback,(OtherCallback.SetAVSettingCallback)call);
		} else if(call instanceof OtherCallback.GetPVRSettingCallback){
			removeCallback(mGetPVRSettingCallback,(OtherCallback.GetPVRSettingCallback)call);
		} else if(call instanceof OtherCallback.SetPVRSettingCallback){
			removeCallback(mSetPVRSettingCallback,(OtherCallback.SetPVRSettingCallback)call);
		} else if(call instanceof OtherCallback.SetBackupDiskCallback){
			removeCallback(mSetBackupDiskCallback,(OtherCallback.SetBackupDiskCallback)call);
		} else if(call instanceof OtherCallback.PostDeleteUnfinishedTaskCallback){
			removeCallback(mPostDeleteUnfinishedTaskCallback,(OtherCallback.PostDeleteUnfinishedTaskCallback)call);
		} else if(call instanceof BackupMultiMediaCallback.GetSelfVideoListCallback){
			removeCallback(mBackupGetSelfVideoListCallback,(BackupMultiMediaCallback.GetSelfVideoListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetSelfAudioListCallback){
			removeCallback(mBackupGetSelfAudioListCallback,(BackupMultiMediaCallback.GetSelfAudioListCallback)call);
		}
		else if(call instanceof BackupMultiMediaCallback.GetSelfImageListCallback){
			removeCallback(mBackupGetSelfImageListCallback,(BackupMultiMediaCallback.GetSelfImageListCallback)call);
		}
		else if(call instanceof OtherCallback.SearchRecordCallback){
			removeCallback(mSearchRecordCallback,(OtherCallback.SearchRecordCallback)call);
		}
		else if(call instanceof OtherCallback.GetVoiceLanguageCallback){
			removeCallback(mGetVoiceLanguageCallback,(OtherCallback.GetVoiceLanguageCallback)call);
		}
		
	}
	
	/**
	 * Empties the given list in place and keeps the list object, so the static field still refers
	 * to the same instance afterwards. Being static synchronized, it holds the class lock while
	 * clearing.
	 */
	private synchronized static<T> void initCallback(ArrayList<T> mCallback){
		if(mCallback==null){
			mCallback=new ArrayList<T>();
		}
		else{
			mCallback.clear();
		}
	
	}
	
	/**
	 * Adds the listener while holding the list's own monitor. contains uses equals, so an object
	 * equal to one already present is not added a second time, and a listener registered twice is
	 * still called once per message.
	 */
	private<T> void setCallback(ArrayList<T> mCallback,T call){
		synchronized (mCallback) {
			if(!mCallback.contains(call))
				mCallback.add(call);
		}
	}
	
	/**
	 * ArrayList.remove(Object) drops the first element equal to call and leaves the list unchanged
	 * if there is none. It runs under the same list monitor as setCallback.
	 */
	private<T> void removeCallback(ArrayList<T> mCallback,T call){
		synchronized (mCallback) {
			mCallback.remove(call);
		}
	}
}
