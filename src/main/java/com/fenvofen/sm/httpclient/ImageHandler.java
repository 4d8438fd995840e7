/*
 * Reads images from the MediaStore external images table and returns them as JSON arrays, per-date
 * or per-folder summaries, or Bitmaps. getLocalImages builds entries with http links to the
 * image/, imagethumb/ and imagemicrothumb/ routes, keyed by the Base64 path and using the local IP
 * and the port from preferences; the ForLocal variants keep the raw path. The grouped queries and
 * getLocalImagesAlbum push a GROUP BY through the selection string, pairing extra parentheses with
 * those the provider puts around the WHERE clause. getBitmap maps a file path back to its row id
 * and fetches a MediaStore thumbnail.
 */
package com.fenvofen.sm.httpclient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Base64;

import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.httpservice.MediaProjection;
import com.fenvofen.sm.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageHandler {

	private static final String TAG = "ImageHandler";
    private Context context =  null;
    /**
     * Port written into generated URLs. It is replaced from preferences on each getLocalImages
     * call and is not read by the ForLocal or grouped methods.
     */
    int serverPort = 0;
    // folder of each image, its add date (yyyy-MM-dd) and the number of images per group
    private static String[] IMAGE_GROUPPED_PROJECTION = {"replace(_data,_display_name,'') path",
    	"substr(datetime(date_added, 'unixepoch','localtime'),0,11) date",
    	"count(*) count"};
	/**
	 * count() and folder are per-group values for a GROUP BY folder query; folder is the path with
	 * the display name stripped, so "/d/a.jpg" gives "/d/". The plain columns then come from one
	 * row of each group, as SQLite allows bare columns in aggregate queries.
	 */
	public 	static String[] IMAGE_PROJECTION_ALBUM = new String[] {
		 "count() as count"
		,"replace(_data,_display_name,'') as folder"
		,Images.ImageColumns.TITLE
		,Images.ImageColumns.DISPLAY_NAME
		,Images.ImageColumns.SIZE
		,Images.ImageColumns.DATA
		,Images.ImageColumns.MIME_TYPE
		,Images.ImageColumns.DATE_MODIFIED
		,Images.ImageColumns.DATE_ADDED };
    
    public ImageHandler(Context context,int serverPort) {
    	this.context = context;
    	this.serverPort = serverPort;
    }
    
    /**
     * Lists images directly inside folder, or all images when folder is empty, with http links.
     * Paging and order come from getQueryExtend in the sort-order slot. Returns null when the
     * cursor is null or any row fails.
     */
    public JSONArray getLocalImages(String folder,int limit,int offset) {
        // the port WebServer listens on now; it writes it back here when it moves
        serverPort = PreferenceManager.getDefaultSharedPreferences(context).getInt("prefHttpServerPort", 8080);
        ContentResolver cr = context.getContentResolver();
        final JSONArray R = new JSONArray();
        String select = null;
        String[] selectArgs = null;
        // Same direct-children filter as the audio lists: "folder%" keeps everything below folder
        // and "folder%/%" drops subfolder files, so folder should end with "/".
        if (StringUtil.strNotNull(folder)) {
            select = Images.Media.DATA + " like  ? and " + Images.Media.DATA + " not like ? ";
            selectArgs = new String[]{
                    folder + "%",
                    folder + "%/%"
                    };
        }
       // Every column the row builders read must be present in MediaProjection.IMAGE_PROJECTION,
       // or getColumnIndexOrThrow throws and the whole call returns null.
       Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,MediaProjection.IMAGE_PROJECTION, select , selectArgs , StringUtil.getQueryExtend(MediaStore.Images.ImageColumns.DATE_MODIFIED, limit, offset));

        if(cursor != null){
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                try {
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
     * Builds one image entry. The three URLs differ only in route and all carry the same Base64
     * path, so serverPort must already have been refreshed by getLocalImages.
     */
    private Object getJSONObj(Cursor cursor) throws JSONException {
        JSONObject jObj = new JSONObject();
        String title = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.TITLE));
        String display_name = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.DISPLAY_NAME));
        int size = cursor.getInt(cursor.getColumnIndexOrThrow(Images.ImageColumns.SIZE));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.DATA));
        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.MIME_TYPE));
       
        String url = "http://"+Utility.getLocalIpAddress() + ":" + serverPort + "/" + "image/"
                + Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        String thumb = "http://"+Utility.getLocalIpAddress() + ":" + serverPort + "/" + "imagethumb/"
                + Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        
    	long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED));
        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
        
        
        jObj.put(Images.ImageColumns.TITLE, StringUtil.f(title));
        jObj.put("displayName", StringUtil.f(display_name));
        jObj.put("size", size);
        jObj.put("link", StringUtil.f(url));
        jObj.put("thumb", StringUtil.f(thumb));
        jObj.put("mimetype", StringUtil.f(mimetype));
        jObj.put("dateModified", dateModified);
        jObj.put("dateAdded", dateAdded);
        
        String microthumb = "http://"+Utility.getLocalIpAddress() + ":" + serverPort + "/" + "imagemicrothumb/"
                + Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        jObj.put("microthumb", microthumb);
        jObj.put("__original_data__", StringUtil.f(data));
        return jObj;
    }


	/**
	 * Same query and failure rules as getLocalImages, but the entries keep the raw path and no
	 * port or IP is read.
	 */
	public JSONArray getLocalImagesForLocal(String folder,int limit,int offset) {
        ContentResolver cr = context.getContentResolver();
        final JSONArray R = new JSONArray();
        String select = null;
        String[] selectArgs = null;
        if (StringUtil.strNotNull(folder)) {
            select = Images.Media.DATA + " like  ? and " + Images.Media.DATA + " not like ? ";
            selectArgs = new String[]{
                    folder + "%",
                    folder + "%/%"
                    };
        }
       Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,MediaProjection.IMAGE_PROJECTION, select , selectArgs , StringUtil.getQueryExtend(MediaStore.Images.ImageColumns.DATE_MODIFIED, limit, offset));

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
     * Entries carry the raw path in data and have no link, thumb or microthumb fields.
     */
    private Object getJSONObjForLocal(Cursor cursor) throws JSONException {
        JSONObject jObj = new JSONObject();
        String title = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.TITLE));
        String display_name = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.DISPLAY_NAME));
        int size = cursor.getInt(cursor.getColumnIndexOrThrow(Images.ImageColumns.SIZE));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.DATA));
        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(Images.ImageColumns.MIME_TYPE));
        
    	long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED));
        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
        
        jObj.put(Images.ImageColumns.TITLE, StringUtil.f(title));
        jObj.put("displayName", StringUtil.f(display_name));
        jObj.put("size", size);
        jObj.put("data", StringUtil.f(data));
        jObj.put("mimetype", StringUtil.f(mimetype));
        jObj.put("dateModified", dateModified);
        jObj.put("dateAdded", dateAdded);
        jObj.put("__original_data__", StringUtil.f(data));
        return jObj;
    }
    
    /**
     * Defaults to the larger MINI_KIND thumbnail.
     */
    public Bitmap getBitmap(String path){
    	return getBitmap(path, false);
    }
    
    /**
     * Looks up the image's _ID by exact path match, then asks MediaStore for a MICRO_KIND or
     * MINI_KIND thumbnail. Returns null when the cursor is null or no row has that path.
     * synchronized serializes thumbnail loads on this handler.
     */
    synchronized public Bitmap getBitmap(String path, boolean isMicroKind) {
    	Bitmap bit = null;
    	ContentResolver cr = context.getContentResolver();
    	String WHERE = MediaStore.Images.Media.DATA + "= ?";
        String selectionArgs[] = {path};
    	Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,new String[]{Images.ImageColumns._ID}, WHERE, selectionArgs, null);
    	if(cursor == null){
    		 
    	}else{
    		if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns._ID));
                bit = MediaStore.Images.Thumbnails.getThumbnail(cr, id, isMicroKind ? Images.Thumbnails.MICRO_KIND: Images.Thumbnails.MINI_KIND, null);
                
            }
    		cursor.close();
    		return bit;
    	}
		return null;
    	
    	
    }
    
    /**获取某文件下所有照片的日期目录
     * @param folder 文件目录
     */
    public JSONArray getLocalImagesForLocalGroupped(String folder) {
    	
        // Each result row is one add date within folder, holding path, a yyyy-MM-dd date and how
        // many images share that date. Rows are sorted by the date string descending, so the
        // newest date comes first.
        ContentResolver cr = context.getContentResolver();
        final JSONArray R = new JSONArray();
        String selection = null;
        String[] selectionArgs = null;
        // path is the computed folder alias, which keeps the trailing slash, so folder must end
        // with "/" to match. The ") group by ( date" tail turns the provider's "(path = ?)" into
        // "(path = ?) group by (date)". With folder empty no selection is passed, no GROUP BY is
        // formed, and count(*) folds all images into a single row.
        if (StringUtil.strNotNull(folder)) {
        	selection = "path = ? ) group by ( date";
        	selectionArgs = new String[]{
			folder.trim()
	        };
        }
        Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,IMAGE_GROUPPED_PROJECTION, selection, selectionArgs, " date DESC ");

        if(cursor != null){
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                try {
        			JSONObject jObj = new JSONObject();
        	        String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        	        String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
        	        int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        	        
        	        jObj.put("path", StringUtil.f(path));
        	        jObj.put("date", StringUtil.f(date));
        	        jObj.put("count", count);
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
		 * Lists images directly inside folder whose local add date equals dateStr, which is a date
		 * value as returned by the single-argument grouped list. dateStr must be non-null whenever
		 * folder is set. With folder empty both filters are dropped and all images are returned.
		 * The values -1, -1 are what getQueryExtend receives for limit and offset.
		 */
		public JSONArray getLocalImagesForLocalGroupped(String folder,String dateStr) {
		        ContentResolver cr = context.getContentResolver();
		        final JSONArray R = new JSONArray();
		        String select = null;
		        String[] selectArgs = null;
		        if (StringUtil.strNotNull(folder)) {
		            // datetime with 'localtime' yields "YYYY-MM-DD HH:MM:SS". substr from position
		            // 0 with length 11 keeps the first ten characters, the date part, because
		            // position 0 lies before the first character.
		            select = Images.Media.DATA + " like  ? and " + Images.Media.DATA + " not like ? AND substr(datetime(date_added, 'unixepoch','localtime'),0,11) = ?";
		            selectArgs = new String[]{
		            		folder + "%",
		                    folder + "%/%",
		                    dateStr.trim()
		                    };
		        }
		       Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,MediaProjection.IMAGE_PROJECTION, select , selectArgs , StringUtil.getQueryExtend(MediaStore.Images.ImageColumns.DATE_MODIFIED, -1, -1));
		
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
		 * Returns one row per folder with its image count. The Cursor is returned still open, and
		 * the caller must close it.
		 */
		public Cursor getLocalImagesAlbum() {
	        ContentResolver cr = context.getContentResolver();
	        // closes the implicit WHERE parenthesis so the images can be grouped by folder
	        String where = " 0 == 0 ) GROUP BY  ( folder ";
	       // 0 == 0 is an always-true condition, so the selection still opens with a valid
	       // expression before the GROUP BY tail.
	       Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,IMAGE_PROJECTION_ALBUM, where, null , StringUtil.getQueryExtend(MediaStore.Images.ImageColumns.DATE_MODIFIED, -1, -1));
	
	        return cursor;
	    }

}
