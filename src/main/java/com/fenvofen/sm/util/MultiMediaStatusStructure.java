package com.fenvofen.sm.util;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiMediaStatusStructure {
	public static final String STATUS_TYPE    = "type";
	public static final String STATUS_POSITION_NAME = "position";
	public static final int STATUS_POSITION   = 0x01;
	public static final String STATUS_PROGRESS_NAME = "progress";
	public static final int STATUS_PROGRESS   = 0x10;
	public static final String STATUS_TV_PROGNO_NAME	= "progNo";
	public static final int STATUS_TV_PROGNO  = 0x100;

	public static final String AUDIO         = "audio";
	public static final String SIGNALACTIVITY         = "singalActivity";
	public static final String PHOTO         = "photo";
	public static final String VIDEO         = "video";
	public static final String TV            = "tv";
	public static final String TVSIGNAL       = "tvSignal";
	public static final String TVSIGNALDETAIL       = "tvSignalDetail";
	public static final String KEYBOARD       = "keyboard";

	protected String type;
	protected int    position;
	protected int    progress;
	protected int    tvProgNo;
	protected int    statusFlag = 0;

	/**
	 * Class constructor.
	 * @param type type is media class.
	 * @param position position is current playing position.
	 * @param progress progress is current playing progress.
	 */
	public MultiMediaStatusStructure(String type, int position, int progress) {
		initStatusStructure(type, position, progress, -1);
	}
	
	/**
	 * Class constructor.
	 * @param type type is media class.
	 * @param position position is current playing position.
	 * @param progress progress is current playing progress.
	 * @param no tv program no.
	 */
	public MultiMediaStatusStructure(String type, int position, int progress,int no) {
		initStatusStructure(type, position, progress, no);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getTvProgNo() {
		return tvProgNo;
	}

	public void setTvProgNo(int no) {
		this.tvProgNo = no;
	}

	public int getStatusFlag() {
		return statusFlag;
	}

	public void setStatusFlag(int flag) {
		this.statusFlag |= flag;
	}

	/**
	 * Init status structure.
	 * @param type type is media class.
	 * @param position position is current playing position.
	 * @param progress progress is current playing progress.
	 * @param no tv program no.
	 */
	private void initStatusStructure(String type, int position, int progress,int no) {
		this.type = type;
		this.position = position;
		this.progress = progress;
		this.tvProgNo=no;
	}


	/**
	 * Set status structure from status string.
	 * 
	 * <pre>
	 * Example JSON data:
	 * <code>
	 * {
	 * 	"type":"none",
	 * }
	 * {
	 * 	"type":"audio",
	 * 	"position":"234",
	 * 	"progress":"65"
	 * }
	 * {
	 * 	"type":"photo",
	 * 	"position":"12"
	 * }
	 * {
	 * 	"type":"video",
	 * 	"position":"1356",
	 * 	"progress":"75"
	 * }
	 * {
	 * 	"type":"tv",
	 * 	"position":"4",
	 * 	"progress":"50"
	 * }
	 * </code>
	 * </pre>
	 *
	 * @param jsondata jsondata is the media status data.
	 */
	public void fromString(String jsondata) {
		JSONObject status;

		try {
			status = new JSONObject(jsondata);
		} catch (JSONException e) {
			type     = "";
			position = -1;
			progress = -1;
			tvProgNo = -1;
			return;
		}

		try {
			type = status.getString(STATUS_TYPE);
		} catch (Exception e) {
			type = "";
		}

		try {
			position = status.getInt(STATUS_POSITION_NAME);
		} catch (Exception e) {
			position = -1;
		}

		try {
			progress = status.getInt(STATUS_PROGRESS_NAME);
		} catch (Exception e) {
			progress = -1;
		}

		try {
			tvProgNo = status.getInt(STATUS_TV_PROGNO_NAME);
		} catch (Exception e) {
			tvProgNo = -1;
		}

	}

	/**
	 * Length-prefixed JSON status string; only fields selected by the status flag are included.
	 */
	@Override
	public String toString() {
		String statusStr = "";
		JSONObject status = new JSONObject();

		try {
			status.put(STATUS_TYPE, type);
			if ((statusFlag & STATUS_POSITION) != 0) {
				status.put(STATUS_POSITION_NAME, position);
			}
			if ((statusFlag & STATUS_PROGRESS) != 0) {
				status.put(STATUS_PROGRESS_NAME, progress);
			}
			if ((statusFlag & STATUS_TV_PROGNO) != 0) {
				status.put(STATUS_TV_PROGNO_NAME, tvProgNo);
			}
			statusStr += status.toString();
		} catch (Exception e) {
			statusStr += "{}";
		}

		return "0" + statusStr.length() + "\n" + statusStr;
	}
}
