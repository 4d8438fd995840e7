package com.fenvofen.sm.stb;

import java.util.Map;

/**
 * The remote-control part of the STB stand-in (StbStandIn), written from the app's remote,
 * touchpad and text screens: a search box whose on-screen keyboard the find key opens, POST TEXT
 * fills and enter or back closes (its status is the "keyboard" media status); the pointer that
 * POST TOUCH moves or clicks and POST SCROLL scrolls; the power state (SHUTDOWN) and the voice
 * command (GET VOICE LANGUAGE, SET RECORD).
 */
public class StbRemote implements StbStatus.Part {
    private static final int KEYCODE_BACK = 4;
    private static final int KEYCODE_ENTER = 66;
    /** the remote's find key */
    private static final int KEYCODE_FIND = 134;
    /** InputType.TYPE_CLASS_TEXT and EditorInfo.IME_ACTION_SEARCH */
    private static final int INPUT_TYPE_TEXT = 1;
    private static final int IME_ACTION_SEARCH = 3;
    private static final int SCREEN_WIDTH = 1920;
    private static final int SCREEN_HEIGHT = 1080;

    private boolean keyboardShow;
    private String text = "";
    /** the last text entered in the search box */
    private String searched;
    private float pointerX = SCREEN_WIDTH / 2, pointerY = SCREEN_HEIGHT / 2;
    private int clicks;
    private float scrolled;
    /** "on", "off" or "standby" */
    private String power = "on";
    private String voiceLanguage;
    private int voiceState = -1;
    private String voiceResult;

    public StbRemote(String voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }

    public String key(String param) {
        int code = Integer.parseInt(param.trim());
        if (code == KEYCODE_FIND) {
            keyboardShow = true;
            text = "";
        } else if (code == KEYCODE_BACK) {
            keyboardShow = false;
        } else if (code == KEYCODE_ENTER && keyboardShow) {
            enter();
        }
        return "200";
    }

    /** {"enter":bool,"content":".."}; the phone's enter comes as {'enter':true} */
    public String text(String param) {
        Map<String, String> obj = StbStandIn.parseJson(param.trim().startsWith("{'") ? param.replace('\'', '"') : param);
        if (obj.containsKey("content")) {
            text = obj.get("content");
        }
        if ("true".equals(obj.get("enter")) && keyboardShow) {
            enter();
        }
        return "200";
    }

    private void enter() {
        searched = text;
        keyboardShow = false;
    }

    /** "dx dy 0 0" moves the pointer, "0 0" clicks */
    public String touch(String param) {
        String[] values = param.trim().split(" +");
        if (values.length == 2) {
            clicks++;
        } else {
            pointerX = Math.max(0, Math.min(SCREEN_WIDTH, pointerX + Float.parseFloat(values[0])));
            pointerY = Math.max(0, Math.min(SCREEN_HEIGHT, pointerY + Float.parseFloat(values[1])));
        }
        return "200";
    }

    public String scroll(String param) {
        scrolled += Float.parseFloat(param.trim());
        return "200";
    }

    /** 0 power off, 5 reboot (back on), 3 standby */
    public String shutdown(String param) {
        int mode = Integer.parseInt(param.trim());
        power = mode == 0 ? "off" : mode == 3 ? "standby" : "on";
        return "200";
    }

    public String voiceLanguage() {
        return "200 " + voiceLanguage;
    }

    /** {"state":0 recording|1 recognizing|2 done,"result":".."} */
    public String setRecord(String param) {
        Map<String, String> obj = StbStandIn.parseJson(param);
        voiceState = Integer.parseInt(obj.get("state"));
        voiceResult = obj.get("result");
        return "200";
    }

    @Override
    public String ctrl(String action, String value) {
        return "400";
    }

    @Override
    public String status() {
        return "{\"type\":\"keyboard\",\"show\":" + keyboardShow + ",\"imeOptions\":" + IME_ACTION_SEARCH
                + ",\"inputType\":" + INPUT_TYPE_TEXT + ",\"hintText\":\"Search\",\"text\":\""
                + StbStandIn.escape(text) + "\"}";
    }
}
