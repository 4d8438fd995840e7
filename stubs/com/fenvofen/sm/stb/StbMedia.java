package com.fenvofen.sm.stb;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The STB stand-in's player for the phone's music and videos (StbStandIn; photos: StbSlideshow).
 * SET STB MEDIA LIST {"type":"music|video","startIndex":n,"list":[{"name","url",...}]} loads a
 * list and fetches its start item from the url (the phone's web server) as a player would. SET STB
 * MEDIA CTRL of the list's kind (audio for music, video) plays, pauses, stops, goes to prev /
 * next / number, seeks (value: percent), ends a seek (seekend) and sets the mode (0 one item again,
 * 1 the list in a loop, 2 random, 3 the list once). GET MEDIA STATUS of that kind answers
 * {"type","position","progress"}; while playing the progress runs with the clock, each item
 * lasting itemMillis, and the mode picks the next item. Another kind answers position and
 * progress -1.
 */
public class StbMedia {
    /** How long one item plays, in ms. */
    public static long itemMillis = 20000;

    /** the list's type as sent, "" before any list */
    public String listType = "";
    public final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public int position = -1;
    public boolean playing;
    public int mode = 3;
    /** bytes read from the start item's url, -1 while none are read (or it failed) */
    public volatile long fetched = -1;
    /** play time within the item when it last started or stopped, and the clock then */
    private long played;
    private long since;
    private final Random random = new Random();

    /** The kind of status and controls a list type plays as. */
    static String kind(String listType) {
        return "music".equals(listType) ? "audio" : listType;
    }

    /** One part of StbStatus per kind. */
    public StbStatus.Part part(final String kind) {
        return new StbStatus.Part() {
            @Override
            public String ctrl(String action, String value) {
                synchronized (StbMedia.this) {
                    // the mode is the player's, kept for the lists to come
                    return kind.equals(kind(listType)) || action.equals("mode") ? StbMedia.this.ctrl(action, value) : "200";
                }
            }

            @Override
            public String status() {
                synchronized (StbMedia.this) {
                    boolean mine = kind.equals(kind(listType)) && position >= 0;
                    return "{\"type\":\"" + kind + "\",\"position\":" + (mine ? position : -1)
                            + ",\"progress\":" + (mine ? progress() : -1) + "}";
                }
            }
        };
    }

    /** SET STB MEDIA LIST: param is the list JSON. */
    @SuppressWarnings("unchecked")
    public synchronized String list(String param) {
        Map<String, Object> obj = (Map<String, Object>) new Json(param.trim()).value();
        listType = String.valueOf(obj.get("type"));
        list.clear();
        list.addAll((List<Map<String, Object>>) (List<?>) obj.get("list"));
        Object start = obj.get("startIndex");
        position = start == null ? 0 : Math.min(Integer.parseInt(start.toString()), list.size() - 1);
        played = 0;
        since = System.currentTimeMillis();
        playing = position >= 0;
        fetched = -1;
        if (playing) {
            final String url = String.valueOf(list.get(position).get("url"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetched = fetch(url);
                }
            }, "STB media fetch").start();
        }
        return "200";
    }

    private static long fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) {
                return -1;
            }
            InputStream in = c.getInputStream();
            long n = 0;
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0;) {
                n += r;
            }
            in.close();
            return n;
        } catch (IOException e) {
            return -1;
        }
    }

    /** play time within the current item now */
    private long now() {
        return played + (playing ? System.currentTimeMillis() - since : 0);
    }

    /** Goes on to the next items as the mode says while playing; the current item's percent. */
    private int progress() {
        long t = now();
        while (playing && t >= itemMillis) {
            t -= itemMillis;
            since = System.currentTimeMillis() - t;
            played = 0;
            if (mode == 1) {
                position = (position + 1) % list.size();
            } else if (mode == 2) {
                position = random.nextInt(list.size());
            } else if (mode == 3) {
                if (position == list.size() - 1) {
                    playing = false;
                    played = itemMillis;
                    break;
                }
                position++;
            }
        }
        return (int) (Math.min(t, itemMillis) * 100 / itemMillis);
    }

    private void go(int to) {
        position = Math.max(0, Math.min(to, list.size() - 1));
        played = 0;
        since = System.currentTimeMillis();
        playing = true;
    }

    private String ctrl(String action, String value) {
        if (action.equals("mode")) {
            mode = Integer.parseInt(value.trim());
        }
        if (list.isEmpty()) {
            return "200";
        }
        progress();
        switch (action) {
        case "play":
            if (!playing) {
                since = System.currentTimeMillis();
                playing = true;
            }
            break;
        case "pause":
        case "stop":
            played = now();
            playing = false;
            if (action.equals("stop")) {
                played = 0;
            }
            break;
        case "next":
            go(position + 1 < list.size() ? position + 1 : 0);
            break;
        case "prev":
            go(position - 1);
            break;
        case "number":
            go(Integer.parseInt(value.trim()));
            break;
        case "seek":
            played = itemMillis * Integer.parseInt(value.trim()) / 100;
            since = System.currentTimeMillis();
            break;
        default:
            // seekend and others: nothing to change
        }
        return "200";
    }

    /** A small JSON reader: objects as maps, arrays as lists, strings, numbers as text, true/false/null. */
    public static class Json {
        private final String s;
        private int i;

        public Json(String s) {
            this.s = s;
        }

        public Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i = StbStandIn.readString(s, i, out);
            return out.toString();
        }
    }
}
