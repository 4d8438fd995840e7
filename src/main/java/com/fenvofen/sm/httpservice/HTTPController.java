/*
 * Builds JSON media listings and bitmaps for this device by delegating to ImageHandler,
 * VideoHandler and AudioHandler, each built with the server port read from preferences. The String
 * methods return the text of a JSONArray; the ForLocal methods return the array itself, and some
 * of them call different handler methods. Image and video album lists pass through getAlbumData.
 * It turns a grouped MediaStore cursor into one JSON object per row, with thumbnail links that
 * point back at the local WebServer.
 */
package com.fenvofen.sm.httpservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.util.Base64;

import com.fenvofen.sm.httpclient.AudioHandler;
import com.fenvofen.sm.httpclient.ImageHandler;
import com.fenvofen.sm.httpclient.VideoHandler;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.util.StringUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPController {

	/**
	 * Static, and set by the last constructed controller and again by getAlbumData. Until one
	 * exists, getTestUrl builds links with port 0.
	 */
	private static int serverPort = 0;

	private SharedPreferences sp;
	private ImageHandler mImageHandler;
	private VideoHandler mVideoHandler;
	private AudioHandler mAudioHandler;

	public HTTPController(Context context) {
		sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// WebServer writes its probed port back to this key, so this reads whatever port was
		// stored last; the list methods read it again, as the server may move after this.
		serverPort = sp.getInt("prefHttpServerPort", 8080);
		mImageHandler = new ImageHandler(context, serverPort);
		mVideoHandler = new VideoHandler(context, serverPort);
		mAudioHandler = new AudioHandler(context, serverPort);
	}
	
	public static String getTestUrl() {
		Utility.initIpAddress();
		// The path equals WebServer.TEST_PATTERN, so the link reaches the TestCommandHandler
		// registered for that exact path.
		return "http://" + Utility.getLocalIpAddress() + ":" + serverPort
				+ "/test/DoNotOpenA4MFileInBrowser";
	}

	public String getLocalImageList() {
		Utility.initIpAddress();
		return getAlbumData(mImageHandler.getLocalImagesAlbum(), "image")
				.toString();
	}

	public String getLocalVideoList() {
		Utility.initIpAddress();
		return getAlbumData(mVideoHandler.getLocalVideoAlbum(), "video")
				.toString();
	}

	public String getLocalAudioList() {
		Utility.initIpAddress();
		// Audio albums skip getAlbumData and go through StringUtil.convertCategory, with a null
		// folder and -1 for limit and offset.
		return StringUtil.convertCategory(
				mAudioHandler.getLocalAudio(null, -1, -1)).toString();
	}

	public JSONArray getLocalImageListForLocal() {
		Utility.initIpAddress();
		return getAlbumData(mImageHandler.getLocalImagesAlbum(), "image");
	}

	public JSONArray getLocalVideoListForLocal() {
		Utility.initIpAddress();
		return getAlbumData(mVideoHandler.getLocalVideoAlbum(), "video");
	}

	public JSONArray getLocalAudioListForLocal() {
		Utility.initIpAddress();
		return StringUtil.convertCategory(mAudioHandler.getLocalAudioForLocal(
				null, -1, -1));
	}

	public String getLocalImageList(String folder, int limit, int offset) {
		Utility.initIpAddress();
		// folder, limit and offset are passed to the handler unchanged.
		return mImageHandler.getLocalImages(folder, limit, offset).toString();
	}

	public String getLocalVideoList(String folder, int limit, int offset) {
		Utility.initIpAddress();
		return mVideoHandler.getLocalVideo(folder, limit, offset).toString();
	}

	public String getLocalAudioList(String folder, int limit, int offset) {
		Utility.initIpAddress();
		return mAudioHandler.getLocalAudio(folder, limit, offset).toString();
	}

	public JSONArray getLocalImageListForLocal(String folder, int limit,
			int offset) {
		Utility.initIpAddress();
		return mImageHandler
				.getLocalImagesForLocal(folder, limit, offset);
	}

	public JSONArray getLocalVideoListForLocal(String folder, int limit,
			int offset) {
		Utility.initIpAddress();
		return mVideoHandler
				.getLocalVideoForLocal(folder, limit, offset);
	}

	public JSONArray getLocalAudioListForLocal(String folder, int limit,
			int offset) {
		Utility.initIpAddress();
		return mAudioHandler
				.getLocalAudioForLocal(folder, limit, offset);
	}

	public JSONArray getLocalImageListForLocalGroupByDate(String folder) {
		Utility.initIpAddress();
		return mImageHandler
				.getLocalImagesForLocalGroupped(folder);
	}

	public JSONArray getLocalImageListForLocalGroupByDate(String folder,
			String date) {
		Utility.initIpAddress();
		return mImageHandler.getLocalImagesForLocalGroupped(
				folder, date);
	}

	public Bitmap getLocalImageBitmap(String path) {
		return mImageHandler.getBitmap(path);
	}

	public Bitmap getLocalVideoBitmap(String path) {
		return mVideoHandler.getBitmap(path);
	}

	public Bitmap getLocalImageMicroBitmap(String path) {
		return mImageHandler.getBitmap(path, true);
	}

	public Bitmap getLocalVideoMicroBitmap(String path) {
		return mVideoHandler.getBitmap(path, true);
	}

	/**
	 * ids is "songId,albumId". For example, "12,34" gives 12 and 34, and "12" alone gives 12 and
	 * -1. Any part that fails to parse stays -1.
	 */
	public Bitmap getLocalAudioBitmap(String ids) {
		int songId = -1;
		int albumId = -1;
		try {
			String[] value = ids.split(",");
			songId = Integer.parseInt(value[0]);
			albumId = Integer.parseInt(value[1]);
		} catch (Exception e) {
		}

		return mAudioHandler.getBitmap(songId, albumId);
	}

	/**
	 * Returns null for a null cursor, otherwise an array of the rows that survive, indexed from 0
	 * without gaps. The cursor is closed in both non-null outcomes.
	 */
	private JSONArray getAlbumData(Cursor cursor, String type) {
		// Re-reads the port so that thumbnail links follow the port stored last.
		serverPort = sp.getInt("prefHttpServerPort", 8080);
		JSONArray resp = new JSONArray();

		String thumb = null, microthumb = null;
		String ty = type.toLowerCase();

		if (cursor == null) {
			resp = null;
		} else {
			if (cursor.moveToFirst()) {
				JSONObject jObj = null;

				int i = 0;
				do {
					try {
						jObj = new JSONObject();

						// The Images.Media names are the shared MediaColumns names, so the same
						// lookups also work on the video cursor.
						String title = cursor.getString(cursor
								.getColumnIndexOrThrow(Images.Media.TITLE));
						String data = cursor.getString(cursor
								.getColumnIndexOrThrow(Images.Media.DATA));

						String displayName = cursor
								.getString(cursor
										.getColumnIndexOrThrow(Images.Media.DISPLAY_NAME));

						// The cursor must carry "folder" and "count" columns. When one is missing,
						// getColumnIndexOrThrow throws and the row is dropped in the catch below.
						String folder = cursor
								.getString(cursor
										.getColumnIndexOrThrow("folder"));

						File f = new File(folder);
						// continue inside do-while jumps to moveToNext, so rows whose folder or
						// file no longer exists are skipped without being added.
						if (!f.exists() || !f.isDirectory())
							continue;
						f = new File(data);
						if (!f.exists())
							continue;

						int count = cursor.getInt(cursor
								.getColumnIndexOrThrow("count"));

						if (ty.compareTo("video") == 0) {
							thumb = "http://"
									+ Utility.getLocalIpAddress()
									+ ":"
									+ serverPort
									+ "/videothumb/"
									+ Base64.encodeToString(data.getBytes(),
											Base64.NO_WRAP);

							microthumb = "http://"
									+ Utility.getLocalIpAddress()
									+ ":"
									+ serverPort
									+ "/videomicrothumb/"
									+ Base64.encodeToString(data.getBytes(),
											Base64.NO_WRAP);

						} else if (ty.compareTo("image") == 0) {
							thumb = "http://"
									+ Utility.getLocalIpAddress()
									+ ":"
									+ serverPort
									+ "/imagethumb/"
									+ Base64.encodeToString(data.getBytes(),
											Base64.NO_WRAP);

							microthumb = "http://"
									+ Utility.getLocalIpAddress()
									+ ":"
									+ serverPort
									+ "/imagemicrothumb/"
									+ Base64.encodeToString(data.getBytes(),
											Base64.NO_WRAP);

						}

						jObj.put("title", StringUtil.f(title));
						jObj.put("displayName", StringUtil.f(displayName));
						jObj.put("thumb", StringUtil.f(thumb));
						jObj.put("microthumb", StringUtil.f(microthumb));
						jObj.put("size", 0);
						jObj.put("link", "");
						jObj.put("data", data);
						jObj.put("__original_data__", StringUtil.f(folder));
						jObj.put("__data_count__", count);

					} catch (Exception ex) {
						// A row that throws part-way is dropped rather than added half-filled.
						jObj = null;
						ex.printStackTrace();
					}
					
					if(jObj != null) {
						try {
							// i only advances on a successful put, which keeps the array indices
							// contiguous.
							resp.put(i++, jObj);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return resp;

	}
}
