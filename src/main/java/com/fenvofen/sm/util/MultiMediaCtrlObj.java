package com.fenvofen.sm.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media control sent to the STB with "SET STB MEDIA CTRL ": the media type (audio, video,
 * photo, tv, keyboard...), the action (play, pause, seek, "start query status"...) and its value.
 */
public class MultiMediaCtrlObj {
	protected String type;
	protected String action;
	protected String value;

	/**
	 * Class constructor.
	 * @param type type is media class.
	 * @param action action is the control word.
	 * @param value value is the action's parameter, null when it has none.
	 */
	public MultiMediaCtrlObj(String type, String action, String value) {
		this.type = type;
		this.action = action;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getAction() {
		return action;
	}

	/**
	 * The command parameter: JSON {"type":..,"action":..,"value":..}; a null value is sent as "".
	 */
	@Override
	public String toString() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("type", StringUtil.nullToEmpty(type));
			jobj.put("action", StringUtil.nullToEmpty(action));
			jobj.put("value", StringUtil.nullToEmpty(value));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}
}
