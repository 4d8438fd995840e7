package com.fenvofen.sm.util;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiMediaStatusStructureExt extends MultiMediaStatusStructure {
	public static final String STATUS_GROUP_NAME	= "group";
	public static final String STATUS_SECOND_GROUP_NAME	= "secondGroup";
	public static final String STATUS_TV_PROGNO_NAME		= "progNo";
	protected int progNo;
	protected int group;
	protected int secondGroup;

	/**
	 * Class constructor.
	 * @param type type is media class.
	 * @param position position is current playing position.
	 * @param progress progress is current playing progress.
	 */
	public MultiMediaStatusStructureExt(String type, int position, int progress) {
		super(type, position, progress);
		progNo = -1;
		group = -1;
		secondGroup	= -1;
	}
	
	/**
	 * Class constructor.
	 * @param type type is media class.
	 * @param position position is current playing position.
	 * @param progress progress is current playing progress.
	 * @param no tv program no.
	 */
	public MultiMediaStatusStructureExt(String type, int position, int progress, int no) {
		super(type, position, progress, no);
		progNo = -1;
		group = -1;
		secondGroup = -1;
	}

	/**
	 * Class constructor.
	 * @param type type is media class.
	 * @param position position is current playing position.
	 * @param progress progress is current playing progress.
	 * @param no tv program no.
	 * @param group channel current group.
	 * @param secondGroup channel second current group.
	 */
	public MultiMediaStatusStructureExt(String type, int position, int progress,
			int no, int group, int secondGroup) {
		super(type, position, progress, no);
		progNo = -1;
		this.group = group;
		this.secondGroup = secondGroup;
	}

	@Override
	public void fromString(String jsondata) {
		JSONObject status;
		String type;

		try {
			status = new JSONObject(jsondata);
			type = "";
		} catch (JSONException e) {
			super.setType("");
			position = -1;
			progress = -1;
			tvProgNo = -1;
			progNo   = -1;
			group    = -1;
			secondGroup = -1;
			return;
		}

		try {
			type = status.getString(STATUS_TYPE);
		} catch (Exception e) {}

		if ((type.compareTo(MultiMediaStatusStructure.VIDEO) == 0) ||
				(type.compareTo(MultiMediaStatusStructure.AUDIO) == 0) ||
				(type.compareTo(MultiMediaStatusStructure.PHOTO) == 0)) {
			super.fromString(jsondata);
			return;
		}

		this.type = type;

		try {
			progNo = status.getInt(STATUS_TV_PROGNO_NAME);
		} catch (Exception e) {
			progNo = -1;
		}

		try {
			group = status.getInt(STATUS_GROUP_NAME);
		} catch (Exception e) {
			group = -1;
		}

		try {
			secondGroup = status.getInt(STATUS_SECOND_GROUP_NAME);
		} catch (Exception e) {
			secondGroup = -1;
		}
	}

	public int getProgNo() {
		return progNo;
	}

	public void setProgNo(int no) {
		this.progNo = no;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getSecondGroup() {
		return secondGroup;
	}

	public void setSecondGroup(int secondGroup) {
		this.secondGroup = secondGroup;
	}


}
