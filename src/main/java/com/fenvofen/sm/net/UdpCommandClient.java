/*
 * Queues text commands and sends them as UDP datagrams to one host over a single socket, while a
 * second thread reads replies on that same socket. The constructor clears the static queue, opens
 * the socket and starts the send and receive threads, but each thread is created only once per
 * process because the thread fields are static. The tagged sendCommand wraps the command in JSON
 * with a rolling index and records index to what in a shared map. The receive thread joins a
 * reply, reads its index and data, takes the matching what from the map, and passes both to the
 * controller's protocol handler.
 */
package com.fenvofen.sm.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpCommandClient {

	private static final String TAG = "UdpCommandClient";

	protected String cmd;
	protected DatagramSocket socket = null;
	protected String hostIp = null;
	protected InetAddress hostAddr = null;
	protected int hostPort = 0;
	private Context mContext;
	private SocketController mController;

	private static Thread mSendThread = null;
	private static Thread mReceiveThread = null;

	private static ArrayList<String> pool = new ArrayList<String>();

	public UdpCommandClient(Context context, SocketController controller,
			String host) {
		this.mContext = context;
		this.mController = controller;
		this.hostIp = host;
		pool.clear();
		initUdpSocket();
		initSendThread();
		initReceiveThread();
	}

	private void initUdpSocket() {
		// Any open socket is closed before a new one is made, so re-initialising does not leave
		// the old one bound.
		if (socket != null && !socket.isClosed()) {
			socket.close();
			socket = null;
		}
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(false);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The port is re-read from the default preferences each time the socket is rebuilt,
		// falling back to 8801 when unset.
		hostPort = settings.getInt("prefServiceDiscoveryPort", 8801);

	}

	private void initSendThread() {
		if (mSendThread == null) {
			mSendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The host is resolved once, before the loop; if that fails, hostAddr
						// stays as it was until updateHost sets it.
						hostAddr = InetAddress.getByName(hostIp);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					while (true) {
						synchronized (pool) {
							while (pool.isEmpty()) {
								try {
									// The timed wait re-checks the queue every 100 ms even without
									// a notifyAll; an interrupt ends the send thread.
									pool.wait(100);
								} catch (InterruptedException e) {
									return;
								}
							}
							// Removing the head keeps sending in first-in, first-out order.
							cmd = pool.remove(0);
						}
						byte data[] = cmd.getBytes();
						DatagramPacket commandPackage = null;
						try {
							commandPackage = new DatagramPacket(data,
									data.length, hostAddr, hostPort);
							socket.send(commandPackage);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, "UDP Command Client Send Thread");
			mSendThread.start();
		}
	}

	private void initReceiveThread() {
		if (mReceiveThread == null) {
			mReceiveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					receiveResponse();
				}
			}, "UDP Command Client Receive Thread");
			mReceiveThread.start();
		}
	}

	public void updateHost(String host) {
		hostIp = host;
		try {
			hostAddr = InetAddress.getByName(hostIp);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
	}

	public void sendCommand(String cmd) {
		if (socket == null || socket.isClosed()) {
			initUdpSocket();
		}
		synchronized (pool) {
			// Adding at index size appends to the tail, and notifyAll wakes the send thread
			// waiting on the same lock.
			pool.add(pool.size(), cmd);
			pool.notifyAll();
		}
	}

	private static int cmdIndex = 0;
	private static HashMap<Integer, Integer> cmdIndexWhatMap = new HashMap<Integer, Integer>();

	/**
	 * @param cmd
	 * @param what
	 *            , which is required to identify command in response
	 *            processing.
	 */
	public void sendCommand(String cmd, int what) {
		if (socket == null || socket.isClosed()) {
			initUdpSocket();
		}
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("index", cmdIndex);
			// For example, "/backup/status" becomes type "backup" with cmd "status".
			if (cmd.startsWith("/backup/")) {
				jobj.put("type", "backup");
				jobj.put("cmd", cmd.replaceFirst("/backup/", ""));
			} else {
				jobj.put("cmd", cmd);
			}
			// The tag is stored before the command is queued, so a fast reply can already find its
			// what.
			synchronized (cmdIndexWhatMap) {
				cmdIndexWhatMap.put(cmdIndex, what);
			}
			synchronized (pool) {
				pool.add(pool.size(), jobj.toString());
				pool.notifyAll();
			}
			cmdIndex++;
			// The index wraps to stay in 0 to 99: after 99 the increment gives 100, and modulo 100
			// gives 0, so an index is reused after 100 tagged commands.
			cmdIndex %= 100;
		} catch (JSONException e) {
		}
	}

	private static DatagramPacket answerPackage;
	private static byte[] buffer;
	private static final int BUFFER_SIZE = 4096;
	
	private StringBuilder prevStr;

	private void receiveResponse() {
		buffer = new byte[BUFFER_SIZE];
		while (true) {
			// The loop polls every 50 ms until a socket exists; an interrupt ends the receive
			// thread.
			if(socket == null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			try {
				prevStr = new StringBuilder();
				while (true) {
					answerPackage = new DatagramPacket(buffer, buffer.length);
					socket.receive(answerPackage);
					String str = new String(answerPackage.getData(), 0,
							answerPackage.getLength());
					prevStr.append(str);
					// A datagram that fills the whole 4096-byte buffer is taken as one part of a
					// longer reply, so the next datagram is appended; a shorter one ends the
					// message. For example, parts of 4096 and 1000 bytes form one reply.
					if(answerPackage.getLength() == BUFFER_SIZE) {
						// receive next packet
					} else {
						break;
					}
				}
				String realData = prevStr.toString();
				String addr = answerPackage.getAddress().toString();
				try {
					JSONObject jobj = new JSONObject(realData);
					int index = jobj.getInt("index");
					String data = jobj.getString("data");
					int what;
					synchronized (cmdIndexWhatMap) {
						// Removing the entry means each index is answered once; a later reply with
						// the same index finds no entry.
						what = cmdIndexWhatMap.remove(index);
					}
					mController.getProtocol().handleResponseData(data, what);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
