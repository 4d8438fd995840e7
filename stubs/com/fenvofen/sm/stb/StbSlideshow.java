package com.fenvofen.sm.stb;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The STB stand-in's slideshow of the phone's photos and its background music (StbStandIn),
 * written from the app's slideshow screens. SET STB MEDIA LIST {"type":"photo","list":[{"name",
 * "url"}],"startIndex","totalCount","lastCount","isadd","isPlay"} holds a window of photos: isadd
 * 1 adds the page after the held window, 0 before it (a stopped slideshow holds none); startIndex
 * is the shown photo in the window. SET STB MEDIA CTRL photo: play <interval ms>, pause, stop,
 * number <n>, mode <transition>, rotate <degrees>, move and zoom (kept as sent). GET MEDIA STATUS
 * photo answers {"type","position","progress"}; while playing the position moves on each interval
 * and stays on the window's last photo. Each shown photo is fetched from its url as the box would.
 * {"type":"background_music","list":[{"url","name"}]} plays that song until
 * com.fenvofen.music.stop (com.fenvofen.music.playpause pauses or plays it).
 */
public class StbSlideshow implements StbStatus.Part {
    public final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public int position;
    public boolean playing;
    public long interval = 3000;
    public String transition = "0";
    public int rotation;
    /** the last move or zoom, as sent */
    public String gesture;
    /** the urls of the photos shown and fetched from the phone, in order */
    public final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
    /** the background song's url, null when none plays */
    public String music;
    public boolean musicPlaying;
    /** when the shown photo came up */
    private long since;

    /** The background music's controls. */
    public final StbStatus.Part background = new StbStatus.Part() {
        @Override
        public String ctrl(String action, String value) {
            synchronized (StbSlideshow.this) {
                if (action.equals("com.fenvofen.music.stop")) {
                    music = null;
                }
                musicPlaying = music != null && (action.equals("com.fenvofen.music.playpause") ? !musicPlaying : musicPlaying);
                return "200";
            }
        }

        @Override
        public String status() {
            return "{\"type\":\"background_music\",\"playing\":" + musicPlaying + "}";
        }
    };

    /** Whether a SET STB MEDIA LIST is one of this part's (a photo window or background music). */
    public static boolean takes(String param) {
        return param.contains("\"type\":\"photo\"") || param.contains("\"type\":\"background_music\"");
    }

    @SuppressWarnings("unchecked")
    public synchronized String list(String param) {
        Map<String, Object> obj = (Map<String, Object>) new StbMedia.Json(param.trim()).value();
        List<Map<String, Object>> items = (List<Map<String, Object>>) obj.get("list");
        if ("background_music".equals(obj.get("type"))) {
            music = String.valueOf(items.get(0).get("url"));
            musicPlaying = true;
            fetch(music);
            return "200";
        }
        if ("0".equals(String.valueOf(obj.get("isadd")))) {
            list.addAll(0, items);
        } else {
            list.addAll(items);
        }
        playing = "1".equals(String.valueOf(obj.get("isPlay")));
        show(Integer.parseInt(String.valueOf(obj.get("startIndex"))));
        return "200";
    }

    private void show(int index) {
        position = Math.max(0, Math.min(index, list.size() - 1));
        since = System.currentTimeMillis();
        if (!list.isEmpty()) {
            fetch(String.valueOf(list.get(position).get("url")));
        }
    }

    private void fetch(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setReadTimeout(10000);
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.getInputStream();
                        while (in.read(new byte[8192]) > 0) {
                        }
                        in.close();
                        fetched.add(url);
                    }
                } catch (IOException e) {
                    System.out.println("STB could not fetch " + url + ": " + e);
                }
            }
        }, "STB photo fetch").start();
    }

    /** Moves on while playing, one photo each interval, up to the window's last. */
    private void advance() {
        while (playing && position < list.size() - 1 && System.currentTimeMillis() - since >= interval) {
            long at = since + interval;
            show(position + 1);
            since = at;
        }
    }

    @Override
    public synchronized String ctrl(String action, String value) {
        advance();
        switch (action) {
        case "play":
            interval = Long.parseLong(value.trim());
            since = System.currentTimeMillis();
            playing = true;
            break;
        case "pause":
            playing = false;
            break;
        case "stop":
            playing = false;
            list.clear();
            position = 0;
            break;
        case "number":
            show(Integer.parseInt(value.trim()));
            break;
        case "mode":
            transition = value.trim();
            break;
        case "rotate":
            rotation = (rotation + Integer.parseInt(value.trim())) % 360;
            break;
        default:
            // move and zoom: "dx,dy,flag" and "scale,dx,dy,flag"
            gesture = action + " " + value;
        }
        return "200";
    }

    @Override
    public synchronized String status() {
        advance();
        boolean held = !list.isEmpty();
        return "{\"type\":\"photo\",\"position\":" + (held ? position : -1) + ",\"progress\":"
                + (held ? (position + 1) * 100 / list.size() : -1) + "}";
    }
}
