/*
 * Listener for channel list, set-channel and get-channel results, plus exception codes.
 */
package com.fenvofen.sm.callback;

public interface ChannelCallback {
	
	public void getChannelListCallback(String channellist);
	
	public void setChannelCallback();
	
	public void getChannelCallback(int channel);
	
	public void handleException(int exceptioncode);
}
