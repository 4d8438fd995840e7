/*
 * Accepts TCP clients on the loopback interface and tunnels each one over its own WebRTC data
 * channel. For each accepted socket, the listener thread starts a ProxyThread, which creates a
 * labelled channel on the shared peer connection and records it in dataChannels. It then loops
 * reading from the socket and sending over the channel, while DataObserver writes incoming channel
 * data back to the socket. The peer connection, socket id, label counter and maps are static and
 * shared by all connections. The constructor must run first to create the maps, and
 * setPeerConnection must come before any client is accepted. addAnswerDataChannel wires the
 * opposite direction on the answering side.
 */
package com.fenvofen.sm.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.io.SocketOutputBuffer;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public class WebServerProxy extends Thread {
	
	private static final String TAG = "Proxy";
	private static final String SERVER_NAME = "HttpProxyServer";
	
	/**
	 * Counter for the numeric suffix of channel labels; it is shared by every ProxyThread.
	 */
	private static int dcFlag = 200;

	/**
	 * Maps each channel label to its open channel; ProxyThreads read and remove entries, and
	 * DataObserver callbacks remove them too.
	 */
	private static Map<String,DataChannel> dataChannels;
	private static HashMap<String,DataChannel> dataChannelsForAnswer;
	private static PeerConnection pc;
	private static String socketId;

	private int serverPort = 0;
    private int proxyPort = 0;
	
	public static class ProxyThread extends Thread {

		public static Charset charset = Charset.forName("UTF-8");
		Socket socket;
		HttpParams httpParams = null;
		DataChannel channel = null;
		// this connection's own key in dataChannels
		String label;
		SessionOutputBuffer socketOutputBuffer = null;
		
		public ProxyThread(Socket socket) {
			super();
			this.socket = socket;

			// Data channel labels cycle through 200..299
			label = socketId + " " + WebServerProxy.dcFlag++;
			if(WebServerProxy.dcFlag > 299){
				WebServerProxy.dcFlag = 200;
			}
			// Uses the static peer connection, so setPeerConnection must already have been called.
			this.channel = pc.createDataChannel(label,new DataChannel.Init());

			DataObserver dataObserver = new DataObserver(this, channel, label);
			channel.registerObserver(dataObserver);
			WebServerProxy.dataChannels.put(label, channel);
			
		}
		
		private void handleSend(Socket socket) throws IOException {

			InputStream inputStream = socket.getInputStream();
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			// One read of at most 8192 bytes, forwarded as a single data channel message; a larger
			// request is sent as several messages over successive loop passes.
			int n = inputStream.read(chunk);
			if (n == -1) {
				throw new ConnectionClosedException("Client closed connection");
			}
			bytestream.write(chunk, 0, n);

			byte[] data = bytestream.toByteArray();
			bytestream.close();

			ByteBuffer bbuf = ByteBuffer.wrap(data);
			boolean binary = false;
			DataChannel.Buffer buf = new DataChannel.Buffer(bbuf, binary);
			// The channel is looked up by label instead of using the field, so once a CLOSED
			// callback removes the entry, the data is dropped.
			DataChannel dataChannel = WebServerProxy.dataChannels.get(label);
			if (dataChannel != null) {
				try {
					dataChannel.send(buf);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		public void handleReceive(DataChannel channel, String socketId, byte[] buffer)
				throws HttpException, IOException {
			// Called from the data channel's callback thread, and it relies on run having already
			// created socketOutputBuffer.
			socketOutputBuffer.write(buffer);
			socketOutputBuffer.flush();
		}
		
		@Override
		public void run() {
			
			Log.d(TAG, "New connection thread");
			try {
				httpParams = new BasicHttpParams();
				socketOutputBuffer = new SocketOutputBuffer(socket, 8192, 
						httpParams);
				
				while (!Thread.interrupted() && !socket.isClosed()) {		
					this.handleSend(socket);
				}
			} catch (ConnectionClosedException ex) {
				System.err.println("Client closed connection");
			} catch (IOException ex) {
				System.err.println("I/O error: " + ex.getMessage());
			} finally {
				try {
					socket.close();
				} catch (IOException ignore) {}
				if (channel != null) {
					// The entry is removed only if it still maps to this thread's channel, so a
					// newer channel that reused the label after the counter wrapped is left in
					// place.
					if (WebServerProxy.dataChannels.get(label) == channel) {
						WebServerProxy.dataChannels.remove(label);
					}
					channel.close();
				}
			}
		}
		
		public void handleDataChannelStateChange(String socketId, DataChannel.State state) {
			Log.e(TAG, "handleDataChannelStateChange : " + state);
			
			if(state == DataChannel.State.CLOSED){
				// DataObserver passes the channel label here, so this removes exactly this
				// connection's entry.
				dataChannels.remove(socketId);
			}
			else if(state == DataChannel.State.OPEN){
			}
		}
		
	}

	public WebServerProxy(Context context) {
		super(SERVER_NAME);
		dataChannels = new ConcurrentHashMap<String,DataChannel>();
		dataChannelsForAnswer = new HashMap<String,DataChannel>();
		SharedPreferences pref = android.preference.PreferenceManager
				.getDefaultSharedPreferences(context);
		// The listening port comes from shared preferences and defaults to 8080.
		serverPort = pref.getInt("prefHttpServerPort", 8080);
		proxyPort = pref.getInt("prefHttpProxyServerPort", 8081);
	}

	@Override
	public void run() {
		super.run();
		
		Socket socket=null;
		Thread t=null;
		try {
			// The null host name resolves to the loopback address, so only local clients can
			// connect.
			ServerSocket serverSocket = new ServerSocket(serverPort, 0,
					InetAddress.getByName(null));
			serverSocket.setReuseAddress(true);
			
			while(!Thread.interrupted()) {    
	         try {   
	        	 socket = serverSocket.accept();
	        	 t = new ProxyThread(socket);
					t.setDaemon(true);
					t.start();
	         }  catch(IOException e) {}   
			}
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every ProxyThread created after this call uses this peer connection and socket id to create
	 * and name its channel.
	 */
	public static void setPeerConnection(PeerConnection pc, String socketId) {
		WebServerProxy.pc = pc;
		WebServerProxy.socketId = socketId;
	}
    
    public static void addAnswerDataChannel(final String socketId, final DataChannel dataChannel, int serverPort) {
  
        DataObserverForAnswer dataObserver = new DataObserverForAnswer(dataChannel, socketId, serverPort);
        dataChannel.registerObserver(dataObserver);
	}
    
    
	
}
