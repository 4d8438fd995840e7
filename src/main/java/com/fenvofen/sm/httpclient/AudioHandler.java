/*
 * Reads audio rows from the MediaStore external audio table and turns each row into a JSONObject,
 * collected in a JSONArray in cursor order. getLocalAudio builds entries whose data and albumArt
 * fields are http URLs on the device's local IP and the port from preferences, pointing at the
 * audio/ and audioAlbumArt/ routes. getLocalAudioForLocal keeps the raw file path and a bare
 * "id,album_id" pair instead. getBitmap loads the artwork named by such a pair. Both listing
 * methods return null rather than a partial array when the query or any row fails.
 */
package com.fenvofen.sm.httpclient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.music.MusicUtils;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.httpservice.MediaProjection;
import com.fenvofen.sm.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioHandler {

	private static final String TAG = "AudioHandler";
	private Context context =  null;
    /**
     * Port written into generated URLs. It starts as the constructor value and is replaced from
     * preferences on each getLocalAudio call; getLocalAudioForLocal leaves it untouched.
     */
    int serverPort = 0;
    public AudioHandler(Context context,int serverPort) {
    	this.context = context;
    	this.serverPort = serverPort;
    }
    
    
	 
	
	/**
	 * Lists audio files directly inside folder, or all audio when folder is empty, as URL-bearing
	 * entries. limit and offset go to StringUtil.getQueryExtend, whose result fills the sort-order
	 * slot of the query, so ordering and paging are decided there. Returns an empty array when
	 * nothing matches, and null when the cursor is null or any row fails.
	 */
	public JSONArray getLocalAudio(String folder, int limit,int offset) {
        // the port WebServer listens on now; it writes it back here when it moves
        serverPort = PreferenceManager.getDefaultSharedPreferences(context).getInt("prefHttpServerPort", 8080);
        ContentResolver cr = context.getContentResolver();
        final JSONArray R = new JSONArray();
        String select = null;
        String[] selectArgs = null;
        // The first pattern takes every path under folder, and the second drops paths with a
        // further slash, which are files in subfolders. With folder "/m/", "/m/a.mp3" is kept and
        // "/m/x/b.mp3" is dropped. folder should end with "/": with "/m", the path "/m/a.mp3" also
        // matches "/m%/%" and is dropped.
        if (StringUtil.strNotNull(folder)) {
            select = MediaStore.Audio.Media.DATA + " like  ? and " + MediaStore.Audio.Media.DATA + " not like ? ";
            selectArgs = new String[]{
                    folder + "%",
                    folder + "%/%"
                    };
        }
       // Every column getJSONObj reads must be in MediaProjection.AUDIO_PROJECTION, or
       // getColumnIndexOrThrow throws and the whole call returns null.
       Cursor cursor = cr.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaProjection.AUDIO_PROJECTION, select , selectArgs , StringUtil.getQueryExtend(MediaStore.Audio.AudioColumns.DATE_MODIFIED, limit, offset));

        if(cursor != null){
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                try {
                    // An exception from any one row ends the whole call. The cursor is closed here
                    // because the early return skips the close below.
                    JSONObject jObj = (JSONObject) getJSONObj(cursor);
                    R.put(i++, jObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
         
       }else{
    	   return null;
       }
        return R;
    }
	
	 /**
	  * Copies one cursor row into a JSONObject. It reads serverPort, so the port refresh in
	  * getLocalAudio must run before it.
	  */
	 private Object getJSONObj(Cursor cursor) throws JSONException {
	        JSONObject jObj = new JSONObject();
	        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
	        String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
	        int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));
	        String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
	        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
	        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
	        String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
	        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.MIME_TYPE));
	        long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED));
	        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
	        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
	        
	        int album_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
	        
	        // The path is Base64-encoded with NO_WRAP so no line breaks enter the URL. A null DATA
	        // value throws here, which makes the caller return null.
	        String url = "http://"+Utility.getLocalIpAddress() + ":" + serverPort + "/" + "audio/"
	                + Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
	        // id and album_id are joined by a comma, the same pair getBitmap takes, e.g.
	        // ".../audioAlbumArt/12,3" for id 12 and album_id 3.
	        String albumArt = "http://"+Utility.getLocalIpAddress() + ":" + serverPort + "/" + "audioAlbumArt/"
	        		+id+","+album_id;
	        
	        jObj.put(MediaStore.Audio.AudioColumns.TITLE, StringUtil.f(title));
	        jObj.put("displayName", StringUtil.f(display_name));
	        jObj.put("size", size);
	        jObj.put(MediaStore.Audio.AudioColumns.ALBUM, StringUtil.f(album));
	        jObj.put("albumArt", StringUtil.f(albumArt));
	        jObj.put(MediaStore.Audio.AudioColumns.ARTIST, StringUtil.f(artist));
	        jObj.put(MediaStore.Audio.AudioColumns.DURATION, StringUtil.f(duration));
	        // Here data carries the streaming URL, while the real file path moves to
	        // __original_data__.
	        jObj.put("data", StringUtil.f(url));
	        jObj.put("mimetype", StringUtil.f(mimetype));
	        jObj.put("dateModified", dateModified);
	        jObj.put("dateAdded", dateAdded);
	        jObj.put("__original_data__", StringUtil.f(data));
	        return jObj;
	    }
	 
	 
	/**
	 * Uses the same query, filter and failure rules as getLocalAudio, but each row goes through
	 * getJSONObjForLocal, so no port or IP is read.
	 */
	public JSONArray getLocalAudioForLocal(String folder, int limit,int offset) {
        ContentResolver cr = context.getContentResolver();
        final JSONArray R = new JSONArray();
        String select = null;
        String[] selectArgs = null;
        if (StringUtil.strNotNull(folder)) {
            select = MediaStore.Audio.Media.DATA + " like  ? and " + MediaStore.Audio.Media.DATA + " not like ? ";
            selectArgs = new String[]{
                    folder + "%",
                    folder + "%/%"
                    };
        }
       Cursor cursor = cr.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaProjection.AUDIO_PROJECTION, select , selectArgs , StringUtil.getQueryExtend(MediaStore.Audio.AudioColumns.DATE_MODIFIED, limit, offset));

        if(cursor != null){
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                try {
                    JSONObject jObj = (JSONObject) getJSONObjForLocal(cursor);
                    R.put(i++, jObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
         
       }else{
    	   return null;
       }
        return R;
    }
	 
	/**
	 * Unlike getJSONObj, data keeps the raw path and albumArt holds only "id,album_id" with no
	 * host or route.
	 */
	private Object getJSONObjForLocal(Cursor cursor) throws JSONException {
        JSONObject jObj = new JSONObject();
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
        String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
        int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
        String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.MIME_TYPE));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
        int album_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        
        long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED));
        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
        
        jObj.put(MediaStore.Audio.AudioColumns.TITLE, StringUtil.f(title));
        jObj.put("displayName", StringUtil.f(display_name));
        jObj.put("size", size);
        jObj.put(MediaStore.Audio.AudioColumns.ALBUM, StringUtil.f(album));
        jObj.put(MediaStore.Audio.AudioColumns.ARTIST, StringUtil.f(artist));
        jObj.put(MediaStore.Audio.AudioColumns.DURATION, StringUtil.f(duration));
        jObj.put("data", StringUtil.f(data));
        jObj.put("albumArt", StringUtil.f(id+","+album_id));
        jObj.put("mimetype", StringUtil.f(mimetype));
        jObj.put("dateModified", dateModified);
        jObj.put("dateAdded", dateAdded);
        jObj.put("__original_data__", StringUtil.f(data));
        return jObj;
    }
	 
	 
	 
	 /**
	  * synchronized serializes artwork loads on one handler. id and album_id are the two numbers
	  * carried in an entry's albumArt field.
	  */
	 synchronized public Bitmap getBitmap(int id, int album_id) {
		 return MusicUtils.getArtwork(context, id, album_id);
	 }
}
