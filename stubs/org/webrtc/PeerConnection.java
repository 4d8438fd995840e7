// Stand-in for org.webrtc.PeerConnection (old libjingle Java API). It does no media, ICE, DTLS or
// SCTP work; it carries the data channels of two peers over one plain TCP connection:
// - The side whose first local description is an offer listens on a free TCP port and gives one
//   candidate per IPv4 address ("candidate:1 1 tcp 1 <address> <port> typ host"); the other side
//   connects to the first candidate that answers. No connection within 15 s: FAILED.
// - Frames on that connection (DataOutputStream): byte 0, int id, UTF label: the sender opened a
//   channel; byte 1, int id: acknowledges an open; byte 2, int id, boolean binary, int length,
//   bytes: a message. The offerer numbers its channels even, the answerer odd.
// - The description text lists the streams given to addStream (and not removed since) as
//   "a=stream:<label>" lines. A new label in a remote description gives onAddStream (a stream with
//   one video track), a label gone gives onRemoveStream. The tracks carry no media.
// - The other side closing the connection gives DISCONNECTED; close() gives no observer call.
// Observer calls come from the stand-in's own threads.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class PeerConnection {

	public static class IceServer {
		public final String uri;

		public IceServer(String uri) {
			this.uri = uri;
		}
	}

	public enum IceConnectionState {
		CONNECTED, FAILED, DISCONNECTED
	}

	public interface Observer {
		void onIceCandidate(IceCandidate candidate);

		void onIceConnectionChange(IceConnectionState newState);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);
	}

	private static final int ACCEPT_TIMEOUT = 15000;
	private static final int CONNECT_TIMEOUT = 2000;
	private static final int FRAME_OPEN = 0;
	private static final int FRAME_ACK = 1;
	private static final int FRAME_MESSAGE = 2;

	private final Observer observer;
	private final LinkedList<MediaStream> localStreams = new LinkedList<MediaStream>();
	private final HashMap<String, MediaStream> remoteStreams = new HashMap<String, MediaStream>();
	private final HashMap<Integer, DataChannel> channels = new HashMap<Integer, DataChannel>();
	private final ArrayList<DataChannel> unopened = new ArrayList<DataChannel>();
	private boolean roleSet = false;
	private boolean offerer = false;
	private int nextId = 0;
	private ServerSocket serverSocket;
	private Socket socket;
	private DataOutputStream out;
	private boolean closed = false;

	PeerConnection(Observer observer) {
		this.observer = observer;
	}

	public DataChannel createDataChannel(String label, DataChannel.Init init) {
		DataChannel channel = new DataChannel(this, label);
		synchronized (this) {
			if (out == null) {
				unopened.add(channel);
				return channel;
			}
		}
		sendOpen(channel);
		return channel;
	}

	public boolean addStream(MediaStream stream) {
		synchronized (this) {
			localStreams.add(stream);
		}
		return true;
	}

	public void removeStream(MediaStream stream) {
		synchronized (this) {
			localStreams.remove(stream);
		}
	}

	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		synchronized (this) {
			if (roleSet || closed) {
				return;
			}
			roleSet = true;
			offerer = sdp.type == SessionDescription.Type.OFFER;
			if (!offerer) {
				return;
			}
			try {
				serverSocket = new ServerSocket(0);
				serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
			} catch (IOException e) {
				serverSocket = null;
			}
		}
		new Thread("PeerConnection accept") {
			@Override
			public void run() {
				acceptPeer();
			}
		}.start();
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		ArrayList<String> labels = new ArrayList<String>();
		for (String line : sdp.description.split("\r\n")) {
			if (line.startsWith("a=stream:")) {
				labels.add(line.substring("a=stream:".length()));
			}
		}
		ArrayList<MediaStream> added = new ArrayList<MediaStream>();
		ArrayList<MediaStream> removed = new ArrayList<MediaStream>();
		synchronized (this) {
			for (String label : labels) {
				if (!remoteStreams.containsKey(label)) {
					MediaStream stream = new MediaStream(label);
					stream.addTrack(new VideoTrack());
					remoteStreams.put(label, stream);
					added.add(stream);
				}
			}
			for (String label : new ArrayList<String>(remoteStreams.keySet())) {
				if (!labels.contains(label)) {
					removed.add(remoteStreams.remove(label));
				}
			}
		}
		for (MediaStream stream : removed) {
			observer.onRemoveStream(stream);
		}
		for (MediaStream stream : added) {
			observer.onAddStream(stream);
		}
	}

	/** The answering side connects to the candidate here; false when it could not. */
	public boolean addIceCandidate(IceCandidate candidate) {
		synchronized (this) {
			if (closed || socket != null || (roleSet && offerer)) {
				return true;
			}
		}
		String[] parts = candidate.sdp.split(" ");
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(parts[4], Integer.parseInt(parts[5])), CONNECT_TIMEOUT);
			connected(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		ArrayList<DataChannel> all;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			all = allChannels();
		}
		closeSockets();
		for (DataChannel channel : all) {
			channel.setState(DataChannel.State.CLOSED);
		}
	}

	private String describe() {
		StringBuilder sb = new StringBuilder("v=0\r\ns=stand-in\r\n");
		synchronized (this) {
			for (MediaStream stream : localStreams) {
				sb.append("a=stream:").append(stream.label).append("\r\n");
			}
		}
		return sb.toString();
	}

	private void acceptPeer() {
		ServerSocket server;
		synchronized (this) {
			server = serverSocket;
		}
		try {
			if (server == null) {
				throw new IOException("no port");
			}
			int port = server.getLocalPort();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						observer.onIceCandidate(new IceCandidate("data", 0, "candidate:1 1 tcp 1 "
								+ address.getHostAddress() + " " + port + " typ host"));
					}
				}
			}
			Socket s = server.accept();
			server.close();
			connected(s);
		} catch (IOException e) {
			boolean wasClosed;
			synchronized (this) {
				wasClosed = closed;
			}
			closeSockets();
			if (!wasClosed) {
				observer.onIceConnectionChange(IceConnectionState.FAILED);
			}
		}
	}

	private void connected(Socket s) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		ArrayList<DataChannel> toOpen;
		synchronized (this) {
			if (closed || socket != null) {
				s.close();
				return;
			}
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			toOpen = new ArrayList<DataChannel>(unopened);
			unopened.clear();
		}
		new Thread("PeerConnection read") {
			@Override
			public void run() {
				readFrames(in);
			}
		}.start();
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		for (DataChannel channel : toOpen) {
			sendOpen(channel);
		}
	}

	private void readFrames(DataInputStream in) {
		try {
			while (true) {
				int kind = in.readByte();
				int id = in.readInt();
				if (kind == FRAME_OPEN) {
					DataChannel channel = new DataChannel(this, in.readUTF());
					channel.id = id;
					synchronized (this) {
						channels.put(id, channel);
					}
					observer.onDataChannel(channel);
					writeFrame(FRAME_ACK, id, null, false, null);
					channel.setState(DataChannel.State.OPEN);
				} else if (kind == FRAME_ACK) {
					DataChannel channel = channel(id);
					if (channel != null) {
						channel.setState(DataChannel.State.OPEN);
					}
				} else {
					boolean binary = in.readBoolean();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					DataChannel channel = channel(id);
					if (channel != null) {
						channel.deliver(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
					}
				}
			}
		} catch (IOException e) {
			// the connection is gone
		}
		ArrayList<DataChannel> all;
		boolean wasClosed;
		synchronized (this) {
			wasClosed = closed;
			closed = true;
			all = allChannels();
		}
		closeSockets();
		for (DataChannel channel : all) {
			channel.setState(DataChannel.State.CLOSED);
		}
		if (!wasClosed) {
			observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
		}
	}

	private void sendOpen(DataChannel channel) {
		synchronized (this) {
			channel.id = nextId++ * 2 + (offerer ? 0 : 1);
			channels.put(channel.id, channel);
		}
		writeFrame(FRAME_OPEN, channel.id, channel.label(), false, null);
	}

	boolean sendMessage(int id, boolean binary, byte[] data) {
		return writeFrame(FRAME_MESSAGE, id, null, binary, data);
	}

	private boolean writeFrame(int kind, int id, String label, boolean binary, byte[] data) {
		DataOutputStream o;
		synchronized (this) {
			o = out;
		}
		if (o == null) {
			return false;
		}
		try {
			synchronized (o) {
				o.writeByte(kind);
				o.writeInt(id);
				if (kind == FRAME_OPEN) {
					o.writeUTF(label);
				} else if (kind == FRAME_MESSAGE) {
					o.writeBoolean(binary);
					o.writeInt(data.length);
					o.write(data);
				}
				o.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private synchronized DataChannel channel(int id) {
		return channels.get(id);
	}

	private ArrayList<DataChannel> allChannels() {
		ArrayList<DataChannel> all = new ArrayList<DataChannel>(channels.values());
		all.addAll(unopened);
		return all;
	}

	private void closeSockets() {
		ServerSocket server;
		Socket s;
		synchronized (this) {
			server = serverSocket;
			s = socket;
		}
		try {
			if (server != null) {
				server.close();
			}
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
