package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The TV part of the STB stand-in (StbStandIn), written from the app's TV guide: channels in the
 * groups top, favourites, satellite, provider, CAS, HD and all, with now/next and day EPG laid out
 * from programme rotations, channel logos it draws and serves under /logo/, the channel it was
 * switched to, PVR timers, the tv status (GET MEDIA STATUS type tv) with the prompts it
 * answers by keys, the tvSignal status, and the channel streamed to the phone on STREAM_PORT.
 * Data from <dataDir>/tv.txt, the stream from <dataDir>/tv.ts.
 */
public class StbTv implements StbStatus.Part {
    private static final String LOGO = "/logo/";
    /** group numbers 0..6 of the requests; groups 1 to 4 have sub-groups ("<key>No") */
    private static final String[] GROUPS = { "top", "fav", "sat", "provider", "cas", "hd", "all" };
    private static final int KEYCODE_0 = 7, KEYCODE_9 = 16, KEYCODE_BACK = 4, KEYCODE_DPAD_LEFT = 21,
            KEYCODE_DPAD_RIGHT = 22, KEYCODE_ENTER = 66;
    private static final String STOP_RECORDING = "Recording in progress, stop it?";
    private static final String LOCKED = "Channel is locked, enter the PIN";
    private static final String SCRAMBLED = "Scrambled channel, it cannot be streamed";
    /** the phone plays http://<box>:8802/<progNo>.ts */
    private static final int STREAM_PORT = 8802;

    private static class Channel {
        int no, tp, serviceId;
        String name, flags;
        String[] programmes;
        /** sub-group number by group key (sat, provider, cas, fav), -1 for none */
        final Map<String, Integer> sub = new HashMap<String, Integer>();
    }

    private static class Programme {
        long start, end;
        int no;
        String name, desc;
    }

    private final Properties data = new Properties();
    private final List<Channel> channels = new ArrayList<Channel>();
    private final String logoUrl;
    private final File streamFile;
    /** started at the first stream asked for */
    private HttpServer streamServer;
    /** the channel streamed to the phone, 0 for none */
    private volatile int streaming;

    /** the channel on, 0 for none; -1 idle, 0 playing (the tv status playFlag when nothing else is to tell) */
    int progNo;
    int playFlag = -1;
    /** one report for the next tv status: its playFlag (2 prompt, 5 message) and msg */
    private int eventFlag;
    private String event;
    /** the question on screen waiting for keys, the channel it is about, the focused answer, the PIN typed */
    private String prompt;
    private int promptChannel;
    private boolean promptYes;
    private final StringBuilder pin = new StringBuilder();

    private final Map<Integer, Map<String, String>> timers = new TreeMap<Integer, Map<String, String>>();
    private int nextTimerId = 1;
    /** the recording timer running now, null for none */
    private Map<String, String> recording;

    public StbTv(File file, HttpServer httpServer) throws IOException {
        data.putAll(StbStandIn.load(file));
        Map<Integer, Channel> byNo = new TreeMap<Integer, Channel>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("channel.")) {
                String[] f = data.getProperty(key).split("\\|", -1);
                Channel c = new Channel();
                c.no = Integer.parseInt(key.substring(8));
                c.name = f[0];
                c.tp = Integer.parseInt(f[1]);
                c.serviceId = Integer.parseInt(f[2]);
                c.sub.put("sat", Integer.parseInt(tp(c)[0]));
                c.sub.put("provider", Integer.parseInt(f[3]));
                c.sub.put("cas", Integer.parseInt(f[4]));
                c.sub.put("fav", Integer.parseInt(f[5]));
                c.flags = f[6];
                c.programmes = f[7].isEmpty() ? new String[0] : data.getProperty("programmes." + f[7]).split(";");
                byNo.put(c.no, c);
            }
        }
        channels.addAll(byNo.values());
        streamFile = new File(file.getParentFile(), "tv.ts");

        logoUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + httpServer.getAddress().getPort() + LOGO;
        httpServer.createContext(LOGO, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(LOGO.length());
                Channel c = channel(Integer.parseInt(name.replace(".png", "")));
                byte[] body = c == null ? new byte[0] : logo(c);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(c == null ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    /** Answers the TV commands; the line's name and its parameters. */
    public synchronized String command(String name, String param) {
        switch (name) {
        case "GET GROUP LIST": {
            int group = Integer.parseInt(param.trim());
            if (group == 0 || group == 5 || group == 6) {
                return "200 " + json("group", group, "count", "" + list(group, new HashMap<String, String>()).size());
            }
            String key = GROUPS[group];
            StringBuilder rows = new StringBuilder();
            for (int i = 0; data.containsKey(key + "." + i); i++) {
                Map<String, String> req = new HashMap<String, String>();
                req.put(key + "No", "" + i);
                rows.append(i > 0 ? "," : "").append(json(key + "Name", data.getProperty(key + "." + i).split("\\|")[0],
                        key + "No", "" + i, "count", "" + list(group, req).size()));
            }
            return "200 " + (rows.length() == 0 ? "null" : json("group", group, "data", array(rows)));
        }
        case "GET NOWORNEXT EPG":
        case "GET KEYWORD EPGLIST": {
            Map<String, String> req = StbStandIn.parseJson(param);
            String keyWord = name.equals("GET KEYWORD EPGLIST") ? req.get("keyWord").toLowerCase() : null;
            long now = System.currentTimeMillis() / 1000;
            List<String> rows = new ArrayList<String>();
            for (Channel c : list(Integer.parseInt(req.get("group")), req)) {
                List<Programme> epg = nowNext(c);
                if (keyWord != null) {
                    // programmes of the coming day whose name holds the word, else the channel by its name
                    List<Programme> found = new ArrayList<Programme>();
                    for (Programme p : programmes(c, now, now + 24 * 3600)) {
                        if (p.name.toLowerCase().contains(keyWord)) {
                            found.add(p);
                        }
                    }
                    if (!found.isEmpty()) {
                        epg = found;
                    } else if (!c.name.toLowerCase().contains(keyWord)) {
                        continue;
                    }
                }
                rows.add(channelJson(c, epg, false));
            }
            return "200 " + page(rows, req.get("startIdx"), req.get("count"), null);
        }
        case "GET CHANNEL INFO": {
            Channel c = channel(Integer.parseInt(param.trim()));
            // no such channel (0 when nothing is on); a 400 would make the phone log in again
            return c == null ? "404" : "200 " + channelJson(c, nowNext(c), true);
        }
        case "GET EPGLIST": {
            Map<String, String> req = StbStandIn.parseJson(param);
            List<String> rows = new ArrayList<String>();
            for (Channel c : channels) {
                if (req.get("serviceId").equals("" + c.serviceId) && req.get("channelTpNo").equals("" + c.tp)) {
                    for (Programme p : programmes(c, Long.parseLong(req.get("startTime")), Long.parseLong(req.get("endTime")))) {
                        rows.add(epgJson(p));
                    }
                }
            }
            return "200 " + page(rows, req.get("startIndex"), req.get("count"), "count");
        }
        case "SET CHANNEL": {
            Channel c = channel(Integer.parseInt(param.trim().split(" ")[0]));
            if (c == null) {
                return "404";
            }
            if (recording != null && c.no != progNo) {
                ask(STOP_RECORDING, c.no, false);
            } else if (c.flags.contains("L") && c.no != progNo) {
                ask(LOCKED, c.no, true);
            } else {
                progNo = c.no;
                playFlag = 0;
                if (param.trim().endsWith(" 1")) {
                    stream(c);
                }
            }
            return "200";
        }
        case "GET PVR SETTING":
            return "200 " + json("recordDuration", Integer.parseInt(data.getProperty("recordDuration")));
        case "INSERT TIMER": {
            Map<String, String> timer = StbStandIn.parseJson(param);
            timer.put("timerId", "" + nextTimerId);
            timers.put(nextTimerId++, timer);
            long now = System.currentTimeMillis() / 1000;
            // a recording due now starts at once on its channel
            if (recording == null && timer.get("timerJumpMode").equals("2")
                    && Long.parseLong(timer.get("timerStartTime")) <= now && now < Long.parseLong(timer.get("timerEndTime"))) {
                recording = timer;
                progNo = Integer.parseInt(timer.get("timerProgNo"));
                playFlag = 0;
            }
            return "200";
        }
        case "GET TIMER LIST BY PARAM": {
            Map<String, String> req = StbStandIn.parseJson(param);
            List<String> rows = new ArrayList<String>();
            for (Map<String, String> timer : timers.values()) {
                if (timer.get("timerJumpMode").equals(req.get("type"))) {
                    Map<String, String> row = new LinkedHashMap<String, String>(timer);
                    Channel c = channel(Integer.parseInt(timer.get("timerProgNo")));
                    row.put("logo", logoUrl + c.no + ".png");
                    row.put("channelName", c.name);
                    rows.add(json(row));
                }
            }
            String page = page(rows, req.get("startIndex"), req.get("count"), null);
            return "200 " + (page.equals("null") ? json("data", array(new StringBuilder())) : page);
        }
        case "DELETE TIMER BY ID": {
            Map<String, String> timer = timers.remove(Integer.parseInt(param.trim()));
            if (timer != null && timer == recording) {
                recording = null;
            }
            return "200";
        }
        default:
            return "400";
        }
    }

    /** POST KEY: answers the prompt on screen; left and right move between yes and no. */
    public synchronized void key(String param) {
        int code = Integer.parseInt(param.trim());
        if (prompt == null) {
            return;
        }
        if (code >= KEYCODE_0 && code <= KEYCODE_9) {
            pin.append(code - KEYCODE_0);
        } else if (code == KEYCODE_DPAD_LEFT || code == KEYCODE_DPAD_RIGHT) {
            promptYes = code == KEYCODE_DPAD_LEFT;
        } else if (code == KEYCODE_BACK) {
            prompt = null;
        } else if (code == KEYCODE_ENTER) {
            String answered = prompt;
            prompt = null;
            if (answered.equals(LOCKED) && !pin.toString().equals(data.getProperty("pin"))) {
                report(5, "Wrong PIN");
            } else if (promptYes) {
                if (answered.equals(STOP_RECORDING)) {
                    endRecording();
                }
                progNo = promptChannel;
                playFlag = 0;
            }
        }
    }

    @Override
    public String ctrl(String action, String value) {
        if (action.equals("stop stream")) {
            streaming = 0;
        }
        return "200";
    }

    /** The tvSignal status: the signal on the transponder of the channel on (tp.<n>), 0 with none. */
    public final StbStatus.Part signal = new StbStatus.Part() {
        @Override
        public String ctrl(String action, String value) {
            return "200";
        }

        @Override
        public String status() {
            synchronized (StbTv.this) {
                Channel c = channel(progNo);
                String[] tp = c == null ? null : tp(c);
                return json("type", "tvSignal", "signalQuality", tp == null ? 0 : Integer.parseInt(tp[4]),
                        "signalIntensity", tp == null ? 0 : Integer.parseInt(tp[5]));
            }
        }
    };

    /** Ends the stream and closes its port (StbStandIn.stop). */
    public void stop() {
        streaming = 0;
        if (streamServer != null) {
            streamServer.stop(0);
        }
    }

    /** SET CHANNEL <no> 1: the channel goes out to the phone, told by playFlag 1 once (4 when it cannot). */
    private void stream(Channel c) {
        streaming = 0;
        if (c.sub.get("cas") >= 0) {
            report(4, SCRAMBLED);
            return;
        }
        try {
            if (streamServer == null) {
                streamServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), STREAM_PORT), 0);
                streamServer.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        serveStream(exchange);
                    }
                });
                // each stream runs as long as it is watched
                streamServer.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "STB stream");
                    t.setDaemon(true);
                    return t;
                }));
                streamServer.start();
            }
            streaming = c.no;
            report(1, "");
        } catch (IOException e) {
            report(4, e.getMessage());
        }
    }

    /** GET /<no>.ts of the channel streamed: tv.ts over and over, a second each, until the stream stops. */
    private void serveStream(HttpExchange exchange) throws IOException {
        int no = streaming;
        if (no == 0 || !exchange.getRequestURI().getPath().equals("/" + no + ".ts")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(streamFile.toPath());
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (streaming == no) {
                out.write(data);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    @Override
    public synchronized String status() {
        if (recording != null && System.currentTimeMillis() / 1000 >= Long.parseLong(recording.get("timerEndTime"))) {
            endRecording();
        }
        int flag = recording != null ? 6 : playFlag;
        String msg = "";
        if (event != null) {
            flag = eventFlag;
            msg = event;
            event = null;
        }
        // the box plays from its list of all channels (group 6), index is the place in it
        Channel c = channel(progNo);
        return json("type", "tv", "progNo", progNo, "playFlag", flag, "msg", msg,
                "index", channels.indexOf(c), "group", 6, "secondGroup", 0);
    }

    private void ask(String question, int channelNo, boolean yes) {
        prompt = question;
        promptChannel = channelNo;
        promptYes = yes;
        pin.setLength(0);
        report(2, question);
    }

    private void report(int flag, String msg) {
        eventFlag = flag;
        event = msg;
    }

    /** A one-off recording leaves the timer list when it ends or is stopped. */
    private void endRecording() {
        if (recording.get("timerIsRepeat").equals("0")) {
            timers.values().remove(recording);
        }
        recording = null;
    }

    private Channel channel(int no) {
        for (Channel c : channels) {
            if (c.no == no) {
                return c;
            }
        }
        return null;
    }

    private String[] tp(Channel c) {
        return data.getProperty("tp." + c.tp).split("\\|");
    }

    /** The channels of a group, narrowed by each sub-group ("satNo"...) the request names. */
    private List<Channel> list(int group, Map<String, String> req) {
        List<Channel> list = new ArrayList<Channel>();
        for (Channel c : channels) {
            boolean in = group == 0 ? c.flags.contains("T") : group == 5 ? c.flags.contains("H")
                    : group == 6 || c.sub.get(GROUPS[group]) >= 0;
            for (String key : c.sub.keySet()) {
                String no = req.get(key + "No");
                if (no != null && no.length() > 0 && c.sub.get(key) != Integer.parseInt(no)) {
                    in = false;
                }
            }
            if (in) {
                list.add(c);
            }
        }
        return list;
    }

    /** The programmes overlapping [from, to) (epoch seconds), each day's rotation starting at midnight. */
    private List<Programme> programmes(Channel c, long from, long to) {
        List<Programme> list = new ArrayList<Programme>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.getTimeInMillis() / 1000 < to) {
            long start = day.getTimeInMillis() / 1000;
            day.add(Calendar.DAY_OF_YEAR, 1);
            long midnight = day.getTimeInMillis() / 1000;
            for (int i = 0; start < midnight && c.programmes.length > 0; i++) {
                String[] f = c.programmes[i % c.programmes.length].split("/", 3);
                Programme p = new Programme();
                p.start = start;
                p.end = Math.min(start + Long.parseLong(f[1]) * 60, midnight);
                p.no = c.no * 1000000 + (int) (start / 60 % 1000000);
                p.name = f[0];
                p.desc = f[2];
                if (p.end > from && p.start < to) {
                    list.add(p);
                }
                start = p.end;
            }
        }
        return list;
    }

    private List<Programme> nowNext(Channel c) {
        long now = System.currentTimeMillis() / 1000;
        List<Programme> list = programmes(c, now, now + 1);
        if (!list.isEmpty()) {
            list.addAll(programmes(c, list.get(0).end, list.get(0).end + 1));
        }
        return list;
    }

    private String channelJson(Channel c, List<Programme> epg, boolean info) {
        StringBuilder epgList = new StringBuilder();
        for (Programme p : epg) {
            epgList.append(epgList.length() > 0 ? "," : "").append(epgJson(p));
        }
        String[] tp = tp(c);
        Map<String, Object> obj = new LinkedHashMap<String, Object>();
        obj.put("logo", logoUrl + c.no + ".png");
        obj.put("channelName", c.name);
        obj.put("channelNo", c.no);
        obj.put("channelTpNo", c.tp);
        obj.put("channelServiceId", c.serviceId);
        obj.put("channelTsId", c.tp);
        obj.put("channelNetId", c.sub.get("sat") + 1);
        obj.put("channelEncrypt", c.sub.get("cas") >= 0 ? 1 : 0);
        if (info) {
            String[] sat = data.getProperty("sat." + tp[0]).split("\\|");
            obj.put("satName", sat[0]);
            obj.put("satLongitute", sat[1]);
            obj.put("tpFreq", Integer.parseInt(tp[1]));
            obj.put("tpSym", Integer.parseInt(tp[2]));
            obj.put("tpPol", tp[3]);
        }
        obj.put("epgList", array(epgList));
        return json(obj);
    }

    private static String epgJson(Programme p) {
        return json("epgNo", p.no, "epgName", p.name, "epgStartTime", p.start, "epgEndTime", p.end,
                "epgShortDesc", p.desc, "epgDescription", "", "epgLanguage", "eng");
    }

    /** {"data":[rows from start, at most count]} (with the whole size under countKey), or null. */
    private static String page(List<String> rows, String start, String count, String countKey) {
        int from = Integer.parseInt(start), to = Math.min(rows.size(), from + Integer.parseInt(count));
        if (from >= to) {
            return "null";
        }
        StringBuilder data = new StringBuilder();
        for (String row : rows.subList(from, to)) {
            data.append(data.length() > 0 ? "," : "").append(row);
        }
        return countKey == null ? json("data", array(data)) : json(countKey, rows.size(), "data", array(data));
    }

    /** Marks a JSON array text so json() writes it as it is. */
    private static StringBuilder array(StringBuilder items) {
        return items.insert(0, '[').append(']');
    }

    private static String json(Object... pairs) {
        Map<String, Object> obj = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            obj.put((String) pairs[i], pairs[i + 1]);
        }
        return json(obj);
    }

    /** String values are quoted; numbers and arrays (StringBuilder) are written as they are. */
    private static String json(Map<String, ?> obj) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : obj.entrySet()) {
            Object v = e.getValue();
            sb.append(sb.length() > 1 ? "," : "").append('"').append(StbStandIn.escape(e.getKey())).append("\":")
                    .append(v instanceof String ? "\"" + StbStandIn.escape((String) v) + "\"" : v);
        }
        return sb.append('}').toString();
    }

    /** A square in a colour of the channel's own, its number in light bars below. */
    private byte[] logo(Channel c) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(c.no / (float) channels.size(), 0.7f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        for (int i = 0; i < c.no % 8; i++) {
            g.fillRect(4 + i * 7, 52, 5, 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
