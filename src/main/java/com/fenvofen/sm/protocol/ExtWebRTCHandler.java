package com.fenvofen.sm.protocol;

import android.content.Context;
import android.util.Log;

import com.fenvofen.sm.util.CommandObj;
import com.fenvofen.sm.webrtc.WebRTCHandler;

import java.util.HashMap;

public class ExtWebRTCHandler extends WebRTCHandler {

	private Controller mController;
	public static HashMap<Integer, CommandObj> idxCmdMap = new HashMap<Integer, CommandObj>();
	public static int idx = 0;
	
	public ExtWebRTCHandler(Context c, Controller controller,
			String remote, String group) {
		super(c, controller, remote, group);
		mController = controller;
	}

	@Override
	protected void sendResponse(String ret, int code, String room) {
		// do nothing here
	}
	
	@Override
	protected void handleResponse(int index, String data) {
		Log.i("==>", "response : " + data);
		// Each index is answered only once because its entry is removed here. An index with no
		// entry is dropped.
		CommandObj cmdObj;
		synchronized (idxCmdMap) {
			cmdObj = idxCmdMap.remove(index);
		}
		if (cmdObj != null) {
			mController.getProtocol().handleWebRTCCommand(cmdObj, data);
		}
	}

}
