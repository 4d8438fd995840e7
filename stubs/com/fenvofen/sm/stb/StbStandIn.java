package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the set-top box the app remote-controls, written from the app's side of the
 * protocol (see /work/shared/STB.md). It listens on 127.0.0.1 only: HTTP commands on the command
 * port, UDP discovery and UDP JSON commands on the discovery port. It answers from
 * <dataDir>/stb.properties, keeps plain state in fields and prints each command it receives.
 *
 * java -cp target/classes com.fenvofen.sm.stb.StbStandIn [dataDir]  (default stubs/stb-data)
 */
public class StbStandIn {
    private static final String TAG = "STB";
    private static final String SERVICE_DISCOVERY = "Who runs Spark Mobile Service?\r\n";
    private static final String BACKUP_FLAG = "/backup/";
    /** the phone reads replies into a buffer of this size and joins datagrams that fill it */
    private static final int BUFFER_SIZE = 4096;

    private HttpServer httpServer;
    private DatagramSocket udpSocket;
    private Thread udpThread;

    private String hostName;
    private String model;
    private String deviceid;
    private int features;
    private String password;
    private int volume;
    private int maxVolume;
    /** what the phone sent with POST MOBILE MODEL */
    private String mobileModel;
    /** the id the phone sent with /backup/REGISTER */
    private String mobileId;
    /** address of the logged-in phone, null before PASSWORD */
    private String client;
    /** the phone whose session another phone's PASSWORD took; it hears 303 until it logs in again */
    private String kickedOut;
    /** the extra screen's commands and the screenshot */
    private StbExtra extra;

    /** the app's update server (update.json), on the command port */
    public StbUpdate update;

    /** keyboard, pointer, power and voice; media status by type */
    private StbRemote remote;
    private final StbStatus status = new StbStatus();
    /** channels, EPG, timers and the tv status */
    public StbTv tv;
    /** the backup store (/backup/ commands, SET BACKUP DISK) */
    public StbBackup backup;
    /** the box's own videos (GET VIDEO LIST) */
    private StbVideo video;

    /** plays the phone's media lists (SET STB MEDIA LIST) with the audio, video and photo status */
    public final StbMedia media = new StbMedia();
    /** the box's own music folders (BROWSE FILE IN PATH audio) */
    private StbMusic music;
    /** the box's own photos (GET IMAGE LIST) */
    private StbImages images;
    /** the slideshow of the phone's photos and its background music */
    public final StbSlideshow slideshow = new StbSlideshow();

    /** Every command line received, in order (what is printed as "STB <- ..."). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public StbStandIn(int commandPort, int discoveryPort, File dataDir) throws IOException {
        loadData(new File(dataDir, "stb.properties"));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        udpSocket = new DatagramSocket(new InetSocketAddress(loopback, discoveryPort));
        httpServer = HttpServer.create(new InetSocketAddress(loopback, commandPort), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleHttp(exchange);
            }
        });
        extra = new StbExtra(dataDir, httpServer, received);
        update = new StbUpdate(httpServer, dataDir);
        tv = new StbTv(new File(dataDir, "tv.txt"), httpServer);
        backup = new StbBackup(dataDir, httpServer);
        video = new StbVideo(dataDir, httpServer);
        status.parts.put("tv", tv);
        music = new StbMusic(new File(dataDir, "music"), httpServer);
        for (String kind : new String[] { "audio", "video" }) {
            status.parts.put(kind, media.part(kind));
        }
        status.parts.put("tvSignal", tv.signal);
        images = new StbImages(new File(dataDir, "images.txt"), httpServer);
        status.parts.put("photo", slideshow);
        status.parts.put("background_music", slideshow.background);
        httpServer.start();

        udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveUdp();
            }
        }, "STB UDP Thread");
        udpThread.start();
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/stb-data");
        new StbStandIn(8800, 8801, dataDir);
        System.out.println(TAG + " stand-in on 127.0.0.1: HTTP commands 8800, UDP discovery/commands 8801");
    }

    /**
     * Closes both sockets; returns once the UDP thread has let go of its port.
     */
    public void stop() throws InterruptedException {
        httpServer.stop(0);
        tv.stop();
        udpSocket.close();
        udpThread.join();
        backup.stop();
    }

    private void loadData(File file) throws IOException {
        Properties data = load(file);
        hostName = data.getProperty("hostName", "");
        model = data.getProperty("model", "");
        deviceid = data.getProperty("deviceid", "");
        features = Integer.parseInt(data.getProperty("features", "0").trim());
        password = data.getProperty("password", "");
        volume = Integer.parseInt(data.getProperty("volume", "0").trim());
        maxVolume = Integer.parseInt(data.getProperty("maxVolume", "0").trim());
        remote = new StbRemote(data.getProperty("voiceLanguage", "en"));
        status.parts.put("keyboard", remote);
    }

    /**
     * GET /<encoded command line> or GET /backup/<NAME>?k=v...; the body is the reply.
     */
    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String from = exchange.getRemoteAddress().getAddress().getHostAddress();
        String reply;
        if (path.startsWith(BACKUP_FLAG)) {
            String line = decode(path.substring(BACKUP_FLAG.length()));
            reply = handleBackup(query == null ? line : line + "?" + query, from);
        } else {
            reply = handleCommand(decode(path.substring(1)), from);
        }
        byte[] body = reply.getBytes("UTF-8");
        reply(exchange, "text/plain; charset=utf-8", body);
    }

    /**
     * Discovery probes, JSON commands {"index":n,["type":"backup",]"cmd":".."} answered with
     * {"index":n,"data":".."}, and raw command lines, which get no answer.
     */
    private void receiveUdp() {
        byte[] buffer = new byte[65536];
        while (!udpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                String from = packet.getAddress().getHostAddress();
                if (text.equals(SERVICE_DISCOVERY)) {
                    System.out.println(TAG + " <- discovery from " + packet.getSocketAddress());
                    byte[] data = serialize(new ServiceDiscoveryStructure(model, deviceid, features,
                            password.length() > 0));
                    udpSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                } else if (text.startsWith("{")) {
                    Map<String, String> json = parseJson(text);
                    String cmd = json.get("cmd");
                    String reply = "backup".equals(json.get("type")) ? handleBackup(cmd, from)
                            : handleCommand(cmd, from);
                    sendUdp("{\"index\":" + json.get("index") + ",\"data\":\"" + escape(reply) + "\"}",
                            packet.getSocketAddress());
                } else {
                    handleCommand(text, from);
                }
            } catch (IOException e) {
                if (!udpSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends in pieces of BUFFER_SIZE; a reply filling the last piece is followed by an empty
     * datagram so the phone stops joining.
     */
    private void sendUdp(String text, SocketAddress to) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        for (int off = 0; ; off += BUFFER_SIZE) {
            int len = Math.min(BUFFER_SIZE, data.length - off);
            udpSocket.send(new DatagramPacket(data, off, len, to));
            if (len < BUFFER_SIZE) {
                break;
            }
        }
    }

    /**
     * A command line as it comes over the internet mode's data channel (StbPeer): a plain line or
     * /backup/NAME?k=v...; the reply is the same as over HTTP.
     */
    String answer(String cmd, String from) {
        return cmd.startsWith(BACKUP_FLAG) ? handleBackup(cmd.substring(BACKUP_FLAG.length()), from)
                : handleCommand(cmd, from);
    }

    /**
     * A line is NAME + " " + params, and NAME ends in a space, so name and params are split at the
     * first two spaces ("POST KEY  19"); a line without params is the name alone ("GET VOLUMN ").
     */
    private synchronized String handleCommand(String line, String from) {
        log(line);
        int sep = line.indexOf("  ");
        String name = sep < 0 ? line.trim() : line.substring(0, sep);
        String param = sep < 0 ? "" : line.substring(sep + 2);

        if (!name.equals("PASSWORD") && !name.equals("POST MOBILE MODEL") && !name.equals("GET HOST NAME")
                && !from.equals(client)) {
            return from.equals(kickedOut) ? "303 " + client : "301";
        }
        switch (name) {
        case "PASSWORD":
            if (password.length() > 0 && !password.equals(param.trim())) {
                return "302";
            }
            if (client != null && !client.equals(from)) {
                kickedOut = client;
            }
            client = from;
            return "200 {\"stbid\":\"" + escape(deviceid) + "\",\"ip\":\""
                    + InetAddress.getLoopbackAddress().getHostAddress() + "\"}";
        case "POST MOBILE MODEL":
            mobileModel = param;
            return "200";
        case "GET HOST NAME":
            return "200 " + hostName;
        case "POST KEY":
            tv.key(param);
            return remote.key(param);
        case "POST TEXT":
            return remote.text(param);
        case "POST TOUCH":
            return remote.touch(param);
        case "POST SCROLL":
            return remote.scroll(param);
        case "GET VOICE LANGUAGE":
            return remote.voiceLanguage();
        case "SET RECORD":
            return remote.setRecord(param);
        case "SET STB MEDIA LIST":
            return StbSlideshow.takes(param) ? slideshow.list(param) : media.list(param);
        case "BROWSE FILE IN PATH":
            return music.browse(param);
        case "SET STB MEDIA CTRL":
            return status.ctrl(param);
        case "SET VOLUMN":
            volume = Integer.parseInt(param.trim());
            return "200";
        case "GET VOLUMN":
            return "200 " + volume;
        case "GET MAX VOLUMN":
            return "200 " + maxVolume;
        case "SHUTDOWN":
            return remote.shutdown(param);
        case "SET BACKUP DISK":
            return backup.setDisk(param);
        case "UPDATE TV SOFTWARE":
            return "200";
        case "GET STB INFO":
        case "SEARCH RECORD":
        case "LUNCH PROGRAM":
        case "GET SINGAL ACTIVITY STATUE":
        case "OPEN SINGAL ACTIVITY":
        case "POST MESSAGE":
        case "POST URL":
            return extra.command(name, param);
        case "GET GROUP LIST":
        case "GET NOWORNEXT EPG":
        case "GET KEYWORD EPGLIST":
        case "GET CHANNEL INFO":
        case "GET EPGLIST":
        case "SET CHANNEL":
        case "GET PVR SETTING":
        case "INSERT TIMER":
        case "GET TIMER LIST BY PARAM":
        case "DELETE TIMER BY ID":
            return tv.command(name, param);
        case "GET IMAGE LIST":
            return images.command(param);
        case "GET VIDEO LIST":
            return video.command(param);
        case "GET MEDIA STATUS":
            if (param.trim().equals("tvSignalDetail")) {
                return extra.command(name, param);
            }
            return status.get(param);
        default:
            return "400";
        }
    }

    /**
     * line is NAME?k=v&... with the values %-encoded, as after "/backup/".
     */
    private synchronized String handleBackup(String line, String from) {
        log(BACKUP_FLAG + line);
        int q = line.indexOf('?');
        String name = q < 0 ? line : line.substring(0, q);
        Map<String, String> params = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : line.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }

        // REGISTER comes before the login (Controller.initController, ConnectUtil.login)
        if (!name.equals("REGISTER") && !from.equals(client)) {
            return "301";
        }
        switch (name) {
        case "REGISTER":
            mobileId = params.get("id");
            return "200";
        default:
            return backup.command(name.trim(), params);
        }
    }

    private void log(String line) {
        System.out.println(TAG + " <- " + line);
        received.add(line);
    }

    private static String decode(String s) {
        try {
            // %-escapes only: a '+' stays a '+'
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        os.close();
        return out.toByteArray();
    }

    /** Reads a data file of the stand-in as UTF-8 properties. */
    static Properties load(File file) throws IOException {
        Properties data = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            data.load(in);
        } finally {
            in.close();
        }
        return data;
    }

    /** Answers 200 with the body, of the given content type. */
    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The flat object the phone's UdpCommandClient sends: string and number values only.
     */
    static Map<String, String> parseJson(String text) {
        Map<String, String> map = new HashMap<String, String>();
        int i = text.indexOf('"');
        while (i >= 0) {
            StringBuilder key = new StringBuilder();
            i = readString(text, i, key);
            i = text.indexOf(':', i) + 1;
            while (text.charAt(i) == ' ') {
                i++;
            }
            if (text.charAt(i) == '"') {
                StringBuilder value = new StringBuilder();
                i = readString(text, i, value);
                map.put(key.toString(), value.toString());
            } else {
                int end = i;
                while (end < text.length() && text.charAt(end) != ',' && text.charAt(end) != '}') {
                    end++;
                }
                map.put(key.toString(), text.substring(i, end).trim());
                i = end;
            }
            i = text.indexOf(',', i);
            if (i >= 0) {
                i = text.indexOf('"', i);
            }
        }
        return map;
    }

    /**
     * Reads the string literal whose opening quote is at start into out; returns the index after
     * its closing quote.
     */
    static int readString(String text, int start, StringBuilder out) {
        int i = start + 1;
        while (text.charAt(i) != '"') {
            char c = text.charAt(i++);
            if (c == '\\') {
                c = text.charAt(i++);
                switch (c) {
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                case 'u':
                    c = (char) Integer.parseInt(text.substring(i, i + 4), 16);
                    i += 4;
                    break;
                default:
                    // '"', '\\' and '/' stand for themselves
                }
            }
            out.append(c);
        }
        return i + 1;
    }
}
