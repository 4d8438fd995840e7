package com.fenvofen.sm.stb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The STB stand-in's media status (StbStandIn): SET STB MEDIA CTRL {"type","action","value"} with
 * "start query status" / "stop query status" adds or drops a watched type, any other action goes
 * to the part of that type; GET MEDIA STATUS answers the watched types in turn, a typed GET that
 * type. A part (keyboard, tv, audio...) is put in parts under its type.
 */
public class StbStatus {
    /** One kind of media on the box: its controls and its status JSON (with "type"). */
    public interface Part {
        String ctrl(String action, String value);

        String status();
    }

    public final Map<String, Part> parts = new HashMap<String, Part>();
    private final List<String> watched = new ArrayList<String>();
    private int next;

    /** param is the MultiMediaCtrlObj JSON. */
    public String ctrl(String param) {
        Map<String, String> obj = StbStandIn.parseJson(param);
        String type = obj.get("type");
        String action = obj.get("action");
        if ("start query status".equals(action)) {
            if (!watched.contains(type)) {
                watched.add(type);
            }
            return "200";
        }
        if ("stop query status".equals(action)) {
            watched.remove(type);
            return "200";
        }
        Part part = parts.get(type);
        return part == null ? "400" : part.ctrl(action, obj.get("value"));
    }

    /** type is "" for the next watched type. */
    public String get(String type) {
        type = type.trim();
        if (type.length() == 0) {
            if (watched.isEmpty()) {
                return "200";
            }
            type = watched.get(next++ % watched.size());
        }
        Part part = parts.get(type);
        return part == null ? "200" : "200 " + part.status();
    }
}
