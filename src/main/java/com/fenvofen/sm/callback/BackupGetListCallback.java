/*
 * Base for callbacks that receive a backup list, keeping a static url-to-id table shared by every
 * instance and subclass. generalUrlIdMap fills the table from a JSON array and getIdsFromUrls
 * reads it back, so ids are found only for URLs loaded earlier.
 */
package com.fenvofen.sm.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackupGetListCallback extends TagCallback {
	
	/**
	 * Nothing here clears it; a repeated url overwrites its earlier id.
	 */
	private static Map<String,String> UrlIdMap = new HashMap<String,String>();
	
	public abstract void getListCallback(String getProgramList);
	public abstract void handleException(int exceptionCode);
	public abstract void getListDiskEcxeptionCallback(String info);
	
	/**
	 * Each element must be an object with an int "_id" and a string "url", or JSONException is
	 * thrown after earlier entries are stored; {"_id":7,"url":"a"} maps "a" to "7".
	 */
	public void generalUrlIdMap(String jsondata) throws JSONException{
		JSONArray jArray = new JSONArray(jsondata);
		for(int i=0;i<jArray.length();i++){
			JSONObject jObj = jArray.getJSONObject(i);
			int id = jObj.getInt(TaskTable.id);
			String url = jObj.getString(TaskTable.url);
			UrlIdMap.put(url,""+id);
		}
	}
	
	/**
	 * Output matches input order and length, with null for any url not in the table; a null array
	 * gives an empty list.
	 */
	public static ArrayList<String> getIdsFromUrls(String[] urls){
		ArrayList<String> result = new ArrayList<String>();
		if(urls!=null){
			for(String url:urls){
				result.add(UrlIdMap.get(url));
			}
		}
		return result;
	}
	
	/**
	 * Column key names; only id and url are read in this class.
	 */
	public class TaskTable{
		public static final String id="_id";
		public static final String url="url";
		public static final String name="name";
		public static final String path="path";
		public static final String mId = "mobileID";
		public static final String type="type";
		public static final String status="status";
		public static final String crc="crc";
		public static final String privacy="privacy";
		public static final String diskFlag="diskFlag";
	}
}
