/*
 * Relays messages arriving on one data channel to the proxy thread that owns it, and reports that
 * channel's opening and closing to the same thread. The label given at construction is passed back
 * as the socket id, so the thread can find its own map entry.
 */
package com.fenvofen.sm.proxy;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public class DataObserver implements DataChannel.Observer {

	private static final String TAG = "PCObserver";
	private DataChannel channel;
	private WebServerProxy.ProxyThread proxy;
	private String socketId;

	public DataObserver(WebServerProxy.ProxyThread proxy, DataChannel channel, String socketId) {

		this.proxy = proxy;
		this.channel = channel;
		this.socketId = socketId;
	}

	@Override
	public void onMessage(DataChannel.Buffer buffer) {
		try {
			ByteBuffer bb = buffer.data;
			// The array is sized from the buffer's capacity and filled from its current position,
			// so the whole backing buffer is handed to handleReceive as a byte array.
			byte[] b = new byte[bb.capacity()];
			bb.get(b);
			proxy.handleReceive(channel, socketId, b);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException");
		} catch (Exception e) {
			Log.e(TAG, "Exception handling data for socket " + socketId, e);
		}
	}

	@Override
	public void onStateChange() {
		DataChannel.State state = channel.state();
		if (state == DataChannel.State.OPEN) {
			Log.i(TAG, "==>Data channel opened");
			// Only OPEN and CLOSED reach the proxy; CONNECTING and CLOSING are just logged.
			proxy.handleDataChannelStateChange(socketId, state);
		} else if (state == DataChannel.State.CONNECTING) {
			Log.i(TAG, "==>Data channel CONNECTING");
		} else if (state == DataChannel.State.CLOSING) {
			Log.i(TAG, "==>Data channel CLOSING");
		} else if (state == DataChannel.State.CLOSED) {
			Log.i(TAG, "==>Data channel CLOSED");
			// On CLOSED the proxy removes this label from its channel map, so later reads from the
			// local socket find no channel and are not sent.
			proxy.handleDataChannelStateChange(socketId, state);
		}
	}

}
