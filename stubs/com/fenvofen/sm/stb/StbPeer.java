package com.fenvofen.sm.stb;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Stand-in for the set-top box's side of the app's internet mode, on 127.0.0.1. It waits in room
 * "STB-<stbId>" with its pairingCode (<dataDir>/stb.properties) on the signalling stand-in, answers
 * the phone's offer through the org.webrtc stand-in, connects to the phone's 127.0.0.1 candidates,
 * and answers each {"type":"__cmd","cmd":..,"index":n} on the phone's "command" data channel with
 * {"index":n,"data":<reply>}, the reply StbStandIn gives over HTTP. startStream adds the box's
 * video stream and the phone's {"type":"hangup"} removes it; fetch sends a request to the phone's
 * web server over a new data channel, as the box's proxy does.
 */
public class StbPeer {
    private static final String TAG = "STB PEER";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final StbStandIn stb;
    private final int signalingPort;
    private final String room;
    private final String pairingCode;
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final List<Session> sessions = new ArrayList<Session>();
    /** the session of the phone that joined last */
    private volatile Session current;
    private volatile boolean stopped = false;

    public StbPeer(StbStandIn stb, int signalingPort, File dataDir) throws IOException {
        this.stb = stb;
        this.signalingPort = signalingPort;
        Properties data = StbStandIn.load(new File(dataDir, "stb.properties"));
        room = "STB-" + data.getProperty("stbId", "").trim();
        pairingCode = data.getProperty("pairingCode", "").trim();
        waitForPhone();
    }

    /** Leaves the room and ends every session. */
    public void stop() {
        stopped = true;
        synchronized (sessions) {
            for (Session s : new ArrayList<Session>(sessions)) {
                s.close();
            }
        }
    }

    /** Adds a video stream to the current session (the box starts a face time call). */
    public void startStream() {
        current.setStream(true);
    }

    /** GET path from the phone's web server over a new data channel; the reply fills the buffer as it comes. */
    public StringBuffer fetch(String path) {
        return current.fetch(path);
    }

    /** Waits in the room on a new signalling connection; returns once the wish to wait is sent. */
    private void waitForPhone() throws IOException {
        Session s = new Session(new Socket(InetAddress.getLoopbackAddress(), signalingPort));
        synchronized (sessions) {
            sessions.add(s);
        }
        s.send("{\"type\":\"create\",\"room\":\"" + StbStandIn.escape(room) + "\",\"password\":\""
                + StbStandIn.escape(pairingCode) + "\"}");
        new Thread(s, "STB peer " + room).start();
    }

    private class Session implements Runnable, PeerConnection.Observer, SdpObserver {
        private final Socket socket;
        private final Writer out;
        /** who StbStandIn sees the commands of this session come from */
        private final String from = "webrtc " + hashCode();
        private PeerConnection pc;
        private MediaStream stream;
        private int channels = 200;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), UTF8);
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
                String line;
                while ((line = in.readLine()) != null) {
                    handle(StbStandIn.parseJson(line));
                }
            } catch (IOException e) {
                // closed
            }
            close();
        }

        private void handle(Map<String, String> msg) throws IOException {
            String type = msg.get("type");
            System.out.println(TAG + " <- " + type);
            if ("joined".equals(type)) {
                synchronized (this) {
                    pc = factory.createPeerConnection(new LinkedList<PeerConnection.IceServer>(),
                            new MediaConstraints(), this);
                }
                current = this;
                if (!stopped) {
                    waitForPhone();
                }
            } else if ("offer".equals(type) || "answer".equals(type)) {
                pc.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
                        msg.get("sdp")));
                if ("offer".equals(type)) {
                    pc.createAnswer(this, new MediaConstraints());
                }
            } else if ("candidate".equals(type)) {
                String[] parts = msg.get("candidate").split(" ");
                if (InetAddress.getByName(parts[4]).isLoopbackAddress()) {
                    pc.addIceCandidate(new IceCandidate(msg.get("id"), Integer.parseInt(msg.get("label")),
                            msg.get("candidate")));
                }
            } else if ("hangup".equals(type)) {
                setStream(false);
            }
        }

        void send(String line) throws IOException {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        }

        /** Adds or removes the stream and offers the change to the phone. */
        synchronized void setStream(boolean on) {
            if (on == (stream != null)) {
                return;
            }
            if (on) {
                stream = factory.createLocalMediaStream("ARDAMS");
                pc.addStream(stream);
            } else {
                pc.removeStream(stream);
                stream = null;
            }
            pc.createOffer(this, new MediaConstraints());
        }

        StringBuffer fetch(final String path) {
            final StringBuffer reply = new StringBuffer();
            final DataChannel channel;
            synchronized (this) {
                channel = pc.createDataChannel(room + " " + channels++, new DataChannel.Init());
            }
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onStateChange() {
                    if (channel.state() == DataChannel.State.OPEN) {
                        byte[] request = ("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(UTF8);
                        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(request), false));
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    reply.append(text(buffer));
                }
            });
            return reply;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            try {
                send("{\"type\":\"" + sdp.type.canonicalForm() + "\",\"sdp\":\"" + StbStandIn.escape(sdp.description)
                        + "\"}");
            } catch (IOException e) {
                System.out.println(TAG + " send: " + e.getMessage());
            }
            pc.setLocalDescription(this, sdp);
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            if (!"command".equals(channel.label())) {
                return;
            }
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onStateChange() {
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    Map<String, String> cmd = StbStandIn.parseJson(text(buffer));
                    if ("__cmd".equals(cmd.get("type"))) {
                        String reply = stb.answer(cmd.get("cmd"), from);
                        byte[] data = ("{\"index\":" + cmd.get("index") + ",\"data\":\"" + StbStandIn.escape(reply)
                                + "\"}").getBytes(UTF8);
                        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
                    }
                }
            });
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // the box answers, so it gives no candidates
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            System.out.println(TAG + " " + room + ": " + newState);
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        void close() {
            synchronized (sessions) {
                if (!sessions.remove(this)) {
                    return;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            synchronized (this) {
                if (pc != null) {
                    pc.close();
                }
            }
        }
    }

    private static String text(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return new String(bytes, UTF8);
    }
}
