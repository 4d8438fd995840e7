package com.fenvofen.sm.proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * TCP client for a proxied data channel. connectToServerAsync connects before it returns (so no
 * message from the channel is dropped), then a thread hands each chunk read to the receiver until
 * the server closes the connection.
 */
public class TcpConnection {

	private static final String TAG = "TcpConnection";

	public interface DataReceiverIF {
		void handleReceiveData(byte[] data);
	}

	private DataReceiverIF receiver;
	private Socket socket = null;
	private OutputStream out = null;

	public TcpConnection(DataReceiverIF receiver) {
		this.receiver = receiver;
	}

	public boolean isConnected() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public void sendPacket(byte[] data) throws IOException {
		synchronized (this) {
			out.write(data);
			out.flush();
		}
	}

	public void connectToServerAsync(int port, String host, int timeoutMs) throws IOException {
		final Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeoutMs);
		out = s.getOutputStream();
		final InputStream in = s.getInputStream();
		socket = s;
		Thread reader = new Thread("TcpConnection " + host + ":" + port) {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				int n;
				try {
					while ((n = in.read(buf)) != -1) {
						receiver.handleReceiveData(Arrays.copyOf(buf, n));
					}
				} catch (IOException e) {
					Log.d(TAG, "read: " + e.getMessage());
				}
				try {
					s.close();
				} catch (IOException e) {
					// already closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}
}
