/*
 * Lists external videos from MediaStore and turns each row into a JSONObject. getLocalVideo first
 * reloads serverPort from preferences, then getJSONObj builds HTTP links from this device's IP,
 * that port and the Base64 form of the file path. getLocalVideoForLocal runs the same query but
 * keeps the raw file path instead of links. getLocalVideoAlbum returns a raw cursor grouped by
 * folder. getBitmap finds a video's _id by its exact path and asks MediaStore for a thumbnail.
 */
package com.fenvofen.sm.httpclient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.httpservice.MediaProjection;
import com.fenvofen.sm.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoHandler { 
 
	private static final String TAG = "VideoHandler";
	private Context context = null;
	/**
	 * Set by the constructor and overwritten on each getLocalVideo call from the
	 * "prefHttpServerPort" preference, default 8080; every link getJSONObj builds uses the latest
	 * value.
	 */
	int serverPort = 0;
 
	
	public VideoHandler(Context context,int port) {
		super();
		this.context = context;
		this.serverPort = port;
	}

	/**
	 * Returns null if the query gives no cursor or any row fails to convert, an empty array if no
	 * row matches, and otherwise rows in the order set by the sort string
	 * StringUtil.getQueryExtend builds from date_modified, maxCount and startFrom.
	 */
	public JSONArray getLocalVideo(String path,int maxCount,int startFrom){
		// the port WebServer listens on now; it writes it back here when it moves
		serverPort = PreferenceManager.getDefaultSharedPreferences(context).getInt("prefHttpServerPort", 8080);
		ContentResolver resolver = context.getContentResolver();
		String WHERE =null;
		String[] args =null;
		if(StringUtil.strNotNull(path)){
			// only files directly inside the folder, not in its subfolders
			WHERE = "_data like  ? and _data not like ? ";
			// Example: path "/sdcard/Movies/" gives "/sdcard/Movies/%" and "/sdcard/Movies/%/%",
			// so "/sdcard/Movies/a.mp4" passes and "/sdcard/Movies/x/b.mp4" fails the second test.
			args = new String[] { path+"%", path+"%/%" };
		} 
		Cursor cursor =resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaProjection.VIDEO_PROJECTION,WHERE, args,  StringUtil.getQueryExtend("date_modified",maxCount,startFrom));
		JSONArray resp = new JSONArray();
		  
		// A null cursor yields null rather than an empty array, so callers must tell the two
		// apart.
		if(cursor ==null ){
			resp =null;
		}
		else{ 
			int i = 0;
			if(cursor.moveToFirst()) {
				do {
					try {
						resp.put(i++, getJSONObj(cursor));
					} catch (Exception e) {
						e.printStackTrace();
						// One bad row, such as a missing column or a null path, discards every row
						// already built; break only leaves the loop, so the cursor is still closed
						// below.
						resp =null;
						break;
					}
				} while (cursor.moveToNext());
			}   
			cursor.close(); 
		}
		return resp;
	} 
	
	
	/**
	 * "folder" strips the display name from the path, e.g. "/sdcard/Movies/a.mp4" with name
	 * "a.mp4" gives "/sdcard/Movies/", and count() gives the number of videos in each group.
	 */
	public static String[] VIDEO_PROJECTION_ALBUM = new String[] {
	    "count() as count",
	    
	    "replace(_data,_display_name,'') as folder",
		"title",
		"_display_name",
		"_size",
		"_data",
		"album",
		"artist",
		"duration",
		"language",
		"resolution",
		"mime_type",
		"date_modified",   
		"date_added",
	};
	/**
	 * Hands back the open cursor, which may be null; the caller must close it. -1 is passed as
	 * both count and offset to the sort-string builder.
	 */
	public Cursor getLocalVideoAlbum(){ 
		ContentResolver resolver = context.getContentResolver();
		// the selection closes the WHERE clause early to append a GROUP BY on the folder
		Cursor cursor =resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION_ALBUM,
				" 0 == 0 ) GROUP BY  ( folder ", null,  StringUtil.getQueryExtend("date_modified",-1,-1));
		return cursor;
	} 
	 
	 
	private Object getJSONObj(Cursor cursor) throws JSONException{
		JSONObject jObj = new JSONObject();
		String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		String displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
		long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
		String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
		String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
		String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
		String language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
		String resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution"));
		String mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
		// The path is Base64-encoded from its default-charset bytes without line breaks, then the
		// extension is appended: the greedy regex replaces everything up to the last dot, so
		// "clip.final.mp4" adds ".mp4", and a name with no dot is appended whole.
		String link = "http://"+ Utility.getLocalIpAddress()+":"+serverPort+"/video/"+  Base64.encodeToString(data.getBytes(),Base64.NO_WRAP)+displayName.replaceAll("^.*\\.", "."); 
		String thumb = "http://"+ Utility.getLocalIpAddress()+":"+serverPort+"/videothumb/"+ Base64.encodeToString(data.getBytes(),Base64.NO_WRAP)+displayName.replaceAll("^.*\\.", "."); 
	
		long releaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
		long addDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
		
		jObj.put("title",StringUtil.f(title));
		jObj.put("displayName",StringUtil.f(displayName));
		jObj.put("size", size);
		jObj.put("album",StringUtil.f(album));
		jObj.put("artist",StringUtil.f(artist));
		jObj.put("duration",StringUtil.f(duration));
		jObj.put("language",StringUtil.f(language));
		jObj.put("resolution",StringUtil.f(resolution));
		jObj.put("data",StringUtil.f(link));
		jObj.put("thumb",StringUtil.f(thumb));
		jObj.put("mimetype",StringUtil.f(mimetype));
		jObj.put("dateModified", releaseDate);
		jObj.put("dateAdded", addDate);
		String microthumb = "http://"+ Utility.getLocalIpAddress()+":"+serverPort+"/videomicrothumb/"+ Base64.encodeToString(data.getBytes(),Base64.NO_WRAP)+displayName.replaceAll("^.*\\.", "."); 
		jObj.put("microthumb",microthumb);    
		// Keeps the raw file path, since "data" here holds the HTTP link rather than the path.
		jObj.put("__original_data__",StringUtil.f(data)); 
		return jObj;
	} 
	
	
	/**
	 * Same query, paging and null rules as getLocalVideo, but it does not reload serverPort and
	 * builds rows with getJSONObjForLocal, which makes no links.
	 */
	public JSONArray getLocalVideoForLocal(String path,int maxCount,int startFrom){
		ContentResolver resolver = context.getContentResolver();
		String WHERE =null;
		String[] args =null;
		if(StringUtil.strNotNull(path)){
			WHERE = "_data like  ? and _data not like ? ";
			args = new String[] { path+"%", path+"%/%" };
		} 
		Cursor cursor =resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaProjection.VIDEO_PROJECTION,WHERE, args,  StringUtil.getQueryExtend("date_modified",maxCount,startFrom));
		JSONArray resp = new JSONArray();
		  
		if(cursor ==null ){
			resp =null;
		}
		else{ 
			int i = 0;
			if(cursor.moveToFirst()) {
				do {
					try {
						resp.put(i++, getJSONObjForLocal(cursor));
					} catch (Exception e) {
						e.printStackTrace();
						resp =null;
						break;
					}
				} while (cursor.moveToNext());
			}  
			cursor.close(); 
		}
		return resp;
	} 
	 
	private Object getJSONObjForLocal(Cursor cursor) throws JSONException{
		JSONObject jObj = new JSONObject();
		String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		String displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
		long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
		String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
		String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
		String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
		String language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
		String resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution"));
		String mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));

		long releaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
		long addDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
		
		jObj.put("title",StringUtil.f(title));
		jObj.put("displayName",StringUtil.f(displayName));
		jObj.put("size", size);
		jObj.put("album",StringUtil.f(album));
		jObj.put("artist",StringUtil.f(artist));
		jObj.put("duration",StringUtil.f(duration));
		jObj.put("language",StringUtil.f(language));
		jObj.put("resolution",StringUtil.f(resolution));
		// Here "data" is the plain file path, the same value as __original_data__.
		jObj.put("data",StringUtil.f(data));
		jObj.put("mimetype",mimetype);
		jObj.put("dateModified", releaseDate);
		jObj.put("dateAdded", addDate);  
		jObj.put("__original_data__",StringUtil.f(data));
		return jObj;
	} 	 
	
	public Bitmap getBitmap(String path){ 
		return getBitmap(path,false);
	} 	
	
	/**
	 * @param path 
	 * @param isMicroKind 是否是小部图
	 */
	public synchronized Bitmap getBitmap(String path,boolean isMicroKind){ 
		ContentResolver resolver = context.getContentResolver();
		Bitmap bitmap =null;
		// Exact path match; only the first matching row is used, and the result is null when there
		// is no cursor or no match. The method is synchronized, so thumbnail lookups on one
		// handler run one at a time.
		String WHERE = "_data= ?"; 
		String[] args = new String[] {path };
		Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},WHERE, args,null);
		if(cursor ==null){
			bitmap =null;
		}
		else{
			if(cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				// MICRO_KIND when isMicroKind is set, otherwise MINI_KIND, with no decode options
				// passed.
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, isMicroKind?MediaStore.Video.Thumbnails.MICRO_KIND:MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
			cursor.close();
		}
		return bitmap;
	}
	
}
