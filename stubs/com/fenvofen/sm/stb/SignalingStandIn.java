package com.fenvofen.sm.stb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the signalling server of the app's internet mode (webrtc/WebRTCHandler), on
 * 127.0.0.1. Each TCP connection carries one JSON object a line (UTF-8). A box waits in its room
 * with {"type":"create","room":"STB-<id>","password":<pairing code>} (StbPeer). A phone's
 * {"type":"join","room":..,"password":..} is paired with the box waiting in that room when the
 * codes are equal: both get {"type":"joined"}, and from then on each line of one goes to the other.
 * An unknown room or another code gets {"type":"error","msg":..} and the connection is closed. When
 * one side of a pair closes, the other's connection is closed too.
 */
public class SignalingStandIn {
    private static final String TAG = "SIGNAL";

    private final ServerSocket server;
    private final Thread acceptThread;
    /** boxes waiting for a phone, by room */
    private final Map<String, Peer> waiting = new HashMap<String, Peer>();
    private final List<Peer> peers = new ArrayList<Peer>();

    /** Listens on the port (0: a free one, see getPort). */
    public SignalingStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "Signaling accept");
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the server and every connection. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptThread.join();
        synchronized (peers) {
            for (Peer peer : new ArrayList<Peer>(peers)) {
                peer.close();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Peer peer = new Peer(server.accept());
                synchronized (peers) {
                    peers.add(peer);
                }
                new Thread(peer, "Signaling peer").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private class Peer implements Runnable {
        private final Socket socket;
        private final Writer out;
        private String room;
        private String password;
        private volatile Peer partner;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line = in.readLine();
                if (line != null) {
                    hello(StbStandIn.parseJson(line));
                }
                while ((line = in.readLine()) != null) {
                    Peer p = partner;
                    if (p != null) {
                        p.send(line);
                    }
                }
            } catch (IOException e) {
                // closed
            }
            close();
        }

        private void hello(Map<String, String> msg) throws IOException {
            room = msg.get("room");
            password = msg.get("password");
            System.out.println(TAG + " <- " + msg.get("type") + " " + room);
            if ("create".equals(msg.get("type"))) {
                synchronized (waiting) {
                    waiting.put(room, this);
                }
                return;
            }
            Peer box;
            synchronized (waiting) {
                box = waiting.get(room);
                if (box != null && box.password.equals(password)) {
                    waiting.remove(room);
                    partner = box;
                    box.partner = this;
                }
            }
            if (partner == null) {
                send("{\"type\":\"error\",\"msg\":\"" + (box == null ? "no such box" : "wrong pairing code")
                        + "\"}");
                close();
                return;
            }
            send("{\"type\":\"joined\"}");
            partner.send("{\"type\":\"joined\"}");
        }

        private void send(String line) throws IOException {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        }

        void close() {
            synchronized (waiting) {
                if (waiting.get(room) == this) {
                    waiting.remove(room);
                }
            }
            synchronized (peers) {
                if (!peers.remove(this)) {
                    return;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            Peer p = partner;
            if (p != null) {
                p.close();
            }
        }
    }
}
