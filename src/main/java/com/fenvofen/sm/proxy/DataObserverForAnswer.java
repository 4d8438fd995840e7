package com.fenvofen.sm.proxy;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public class DataObserverForAnswer implements DataChannel.Observer {

	private static final String TAG = "PCObserver";
	private DataChannel channel;
	private String socketId;
	/**
	 * Stays null until the channel reaches OPEN; a new connection is created each time OPEN is
	 * reported.
	 */
	private TcpConnection tcpConn = null;
	private int serverPort;
	
	/** Forwards data read from the local TCP connection back over the data channel. */
	public class AnswerDataReceiver implements TcpConnection.DataReceiverIF{
		@Override
		public void handleReceiveData(byte[] data) {
			Log.d(TAG, "handleReceiveData");
			ByteBuffer bbuf = ByteBuffer.wrap(data);
			boolean binary = false;
			DataChannel.Buffer buf = new DataChannel.Buffer(bbuf, binary);
			channel.send(buf);
		}
	};
	
	public DataObserverForAnswer(DataChannel channel, String socketId, int serverPort) {

		this.channel = channel;
		this.socketId = socketId;
		this.serverPort = serverPort;
	}

	@Override
	public void onMessage(DataChannel.Buffer buffer) {
		try {
			ByteBuffer bb = buffer.data;
			byte[] b = new byte[bb.capacity()];
			bb.get(b);
			
			Log.d(TAG, "onMessageDataObserverForAnswer");
			// A message that arrives while the connection is not connected is dropped rather than
			// queued.
			if(tcpConn.isConnected())
				tcpConn.sendPacket(b);
			

		} catch (Exception e) {
			Log.e(TAG, "Exception");
		} 

	};

	@Override
	public void onStateChange() {
		DataChannel.State state = channel.state();
		if (state == DataChannel.State.OPEN) {
			Log.i(TAG, "==>Data channel opened");
			tcpConn = new TcpConnection(new AnswerDataReceiver());
			try {
				tcpConn.connectToServerAsync(serverPort, "127.0.0.1", 1000);
			} catch (IOException e) {
				e.printStackTrace();
				// If the connection attempt throws, the channel is closed, so the remote end sees
				// the relay end instead of waiting on it.
				channel.close();
			}
		} else if (state == DataChannel.State.CONNECTING) {
			Log.i(TAG, "==>Data channel CONNECTING");
		} else if (state == DataChannel.State.CLOSING) {
			Log.i(TAG, "==>Data channel CLOSING");
		} else if (state == DataChannel.State.CLOSED) {
			Log.i(TAG, "==>Data channel CLOSED");
		}
	}

}
