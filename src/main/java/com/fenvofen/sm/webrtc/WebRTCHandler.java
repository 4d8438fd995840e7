package com.fenvofen.sm.webrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.httpservice.Constants;
import com.fenvofen.sm.proxy.WebServerProxy;
import com.fenvofen.sm.webrtc.callback.BaseRTCInterface;
import com.fenvofen.sm.webrtc.callback.RTCCommandInterface;
import com.fenvofen.sm.webrtc.callback.VideoStreamCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Internet mode: reaches the box through its room ("STB-<id>") on the signalling server and sends
 * the command lines over a data channel named "command".
 *
 * Signalling is one TCP connection to prefSignalingServer:prefSignalingPort carrying one JSON
 * object per line (UTF-8). The phone sends {"type":"join","room":..,"password":<pairing code>}; the
 * server answers {"type":"joined"} when the box is in the room and the code is the box's (the phone
 * then makes the offer), or {"type":"error","msg":..}. After that {"type":"offer"|"answer","sdp":..}
 * and {"type":"candidate","id":..,"label":..,"candidate":..} go between the phone and the box; an
 * offer from the box (adding or removing its stream) is answered. {"type":"hangup"} asks the box to
 * end its stream.
 *
 * On the data channel a command goes as {"type":"__cmd","cmd":..,"index":..} and its reply comes
 * back as {"index":..,"data":"<status> <payload>"}. Channels the box opens are proxied to the phone's
 * own web server (WebServerProxy.addAnswerDataChannel).
 *
 * Status: handleWebRTCStatus(true) when the data channel opens; handleWebRTCStatus(false) when the
 * server cannot be reached, answers with an error, closes before the channel opened, or the peer
 * connection fails or drops. ws.disconnect() ends the session without a status.
 */
public class WebRTCHandler {
	private static final String TAG = "WebRTCHandler";
	private static final String DEFAULT_SIGNALING_SERVER = "updates.example";
	private static final int DEFAULT_SIGNALING_PORT = 8803;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** The current session: the signalling connection and the peer connection made through it. */
	public SignalingConnection ws;
	private Context mContext;
	private RTCCommandInterface mController;
	private String mRoom;
	private String mPassword;

	public WebRTCHandler(Context c, RTCCommandInterface controller, String remote, String group) {
		mContext = c;
		mController = controller;
		reConnect(remote, group);
	}

	/** Starts a new session with the box's room and pairing code; the caller ends the old one. */
	public void reConnect(String host, String pass) {
		mRoom = host;
		mPassword = pass;
		ws = new SignalingConnection(host);
		ws.start();
	}

	public String getPassword() {
		return mPassword;
	}

	public String getRoom() {
		return mRoom;
	}

	/** The box's stream of the current session, or null. */
	public MediaStream getRemoteStream() {
		return ws.remoteStream;
	}

	public void sendCommand(JSONObject command) {
		ws.sendData(command);
	}

	/** Asks the box to end the stream it sends, if there is one. */
	public void closeStream() {
		ws.hangUp();
	}

	/** Box side: sends a reply for the command with this index. */
	protected void sendResponse(String ret, int code, String room) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("index", code);
			reply.put("data", ret);
		} catch (JSONException e) {
			return;
		}
		ws.sendData(reply);
	}

	/** Phone side: the reply to the command with this index. */
	protected void handleResponse(int index, String data) {
	}

	public class SignalingConnection extends Thread implements PeerConnection.Observer, SdpObserver,
			DataChannel.Observer {
		private final String room;
		private Socket socket;
		private Writer writer;
		private volatile PeerConnection pc;
		private volatile DataChannel channel;
		private volatile MediaStream remoteStream;
		private boolean disconnected = false;
		private boolean failed = false;

		SignalingConnection(String room) {
			super("Signaling " + room);
			this.room = room;
		}

		@Override
		public void run() {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String server = pref.getString("prefSignalingServer", DEFAULT_SIGNALING_SERVER);
			int port = pref.getInt("prefSignalingPort", DEFAULT_SIGNALING_PORT);
			try {
				Socket s = new Socket();
				synchronized (this) {
					if (disconnected) {
						return;
					}
					socket = s;
				}
				s.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT);
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
				writer = new OutputStreamWriter(s.getOutputStream(), UTF8);
				JSONObject join = new JSONObject();
				join.put("type", "join");
				join.put("room", room);
				join.put("password", mPassword);
				send(join);
				String line;
				while ((line = reader.readLine()) != null) {
					handleMessage(new JSONObject(line));
				}
			} catch (IOException e) {
				Log.e(TAG, "signaling: " + e.getMessage());
			} catch (JSONException e) {
				Log.e(TAG, "signaling: " + e.getMessage());
			}
			// Once the data channel is open the session no longer needs the signalling server.
			DataChannel ch = channel;
			if (ch == null || ch.state() != DataChannel.State.OPEN) {
				fail();
			}
		}

		private void handleMessage(JSONObject msg) throws JSONException {
			String type = msg.getString("type");
			if ("joined".equals(type)) {
				synchronized (this) {
					if (disconnected) {
						return;
					}
					pc = mController.getDefaultFactory().createPeerConnection(
							new LinkedList<PeerConnection.IceServer>(), new MediaConstraints(), this);
				}
				channel = pc.createDataChannel("command", new DataChannel.Init());
				channel.registerObserver(this);
				WebServerProxy.setPeerConnection(pc, room);
				pc.createOffer(this, new MediaConstraints());
			} else if ("offer".equals(type) || "answer".equals(type)) {
				pc.setRemoteDescription(this, new SessionDescription(
						SessionDescription.Type.fromCanonicalForm(type), msg.getString("sdp")));
				if ("offer".equals(type)) {
					pc.createAnswer(this, new MediaConstraints());
				}
			} else if ("candidate".equals(type)) {
				pc.addIceCandidate(new IceCandidate(msg.getString("id"), msg.getInt("label"),
						msg.getString("candidate")));
			} else if ("error".equals(type)) {
				Log.e(TAG, "signaling error: " + msg.optString("msg"));
				fail();
			}
		}

		private void send(JSONObject msg) throws IOException {
			synchronized (writer) {
				writer.write(msg.toString() + "\n");
				writer.flush();
			}
		}

		void hangUp() {
			if (remoteStream == null) {
				return;
			}
			// not on the caller's (main) thread: it writes to the socket
			new Thread("Hangup " + room) {
				@Override
				public void run() {
					try {
						JSONObject msg = new JSONObject();
						msg.put("type", "hangup");
						send(msg);
					} catch (Exception e) {
						Log.e(TAG, "hangup: " + e.getMessage());
					}
				}
			}.start();
		}

		void sendData(JSONObject msg) {
			DataChannel ch = channel;
			if (ch == null || !ch.send(new DataChannel.Buffer(ByteBuffer.wrap(msg.toString().getBytes(UTF8)), false))) {
				Log.w(TAG, "data channel not open, dropped: " + msg);
			}
		}

		/** Ends this session; no status is reported for it afterwards. */
		public void disconnect() {
			synchronized (this) {
				if (disconnected) {
					return;
				}
				disconnected = true;
			}
			close();
		}

		private void fail() {
			synchronized (this) {
				if (disconnected || failed) {
					return;
				}
				failed = true;
			}
			close();
			mController.handleWebRTCStatus(false);
		}

		private void close() {
			Socket s;
			PeerConnection p;
			synchronized (this) {
				s = socket;
				p = pc;
			}
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				// already closed
			}
			if (p != null) {
				p.close();
			}
			MediaStream stream = remoteStream;
			if (stream != null) {
				onRemoveStream(stream);
			}
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			JSONObject msg = new JSONObject();
			try {
				msg.put("type", sdp.type.canonicalForm());
				msg.put("sdp", sdp.description);
				send(msg);
			} catch (Exception e) {
				Log.e(TAG, "send description: " + e.getMessage());
			}
			pc.setLocalDescription(this, sdp);
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			JSONObject msg = new JSONObject();
			try {
				msg.put("type", "candidate");
				msg.put("label", candidate.sdpMLineIndex);
				msg.put("id", candidate.sdpMid);
				msg.put("candidate", candidate.sdp);
				send(msg);
			} catch (Exception e) {
				Log.e(TAG, "send candidate: " + e.getMessage());
			}
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
			Log.i(TAG, "ice connection: " + newState);
			if (newState == PeerConnection.IceConnectionState.FAILED
					|| newState == PeerConnection.IceConnectionState.DISCONNECTED) {
				fail();
			}
		}

		@Override
		public void onAddStream(MediaStream stream) {
			remoteStream = stream;
			for (VideoStreamCallback cb : streamCallbacks()) {
				cb.onAddStream(stream, room);
			}
			mController.handleStreamReady();
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
			if (remoteStream != stream) {
				return;
			}
			remoteStream = null;
			for (VideoStreamCallback cb : streamCallbacks()) {
				cb.onRemoveStream(stream, room);
			}
		}

		private ArrayList<VideoStreamCallback> streamCallbacks() {
			synchronized (BaseRTCInterface.mStreamCallback) {
				return new ArrayList<VideoStreamCallback>(BaseRTCInterface.mStreamCallback);
			}
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
			WebServerProxy.addAnswerDataChannel(room, dataChannel, PreferenceManager
					.getDefaultSharedPreferences(mContext).getInt(Constants.PREF_HTTP_SERVER_PORT, Constants.DEFAULT_SERVER_PORT));
		}

		@Override
		public void onStateChange() {
			DataChannel ch = channel;
			Log.i(TAG, "data channel: " + ch.state());
			if (ch.state() == DataChannel.State.OPEN) {
				mController.handleWebRTCStatus(true);
			}
		}

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			ByteBuffer bb = buffer.data;
			byte[] b = new byte[bb.remaining()];
			bb.get(b);
			try {
				JSONObject reply = new JSONObject(new String(b, UTF8));
				if (reply.has("index")) {
					handleResponse(reply.getInt("index"), reply.getString("data"));
				}
			} catch (JSONException e) {
				Log.e(TAG, "bad reply: " + e.getMessage());
			}
		}
	}
}
