/*
 * Serves videos from the external MediaStore over HTTP for GET, HEAD and POST. handle strips a
 * trailing slash or file extension, then sends /videothumb/ and /videomicrothumb/ to a thumbnail
 * encoder and /video paths to a file lookup. Paths carry a Base64-encoded or raw file path matched
 * against the DATA column. The first matching row gives the file and its MIME type, or the _ID
 * used to fetch a stored thumbnail. A null entity is set when no prefix or row matches.
 */
package com.fenvofen.sm.httpserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.fenvofen.sm.httpservice.MediaProjection;
import com.fenvofen.sm.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class VideoCommandHandler implements HttpRequestHandler {

	private static final String TAG = "VideoCommandHandler";

	private static final int QUERY_ALL_FILES = 1;
	private static final int QUERY_SINGLE_FILE = 2;

	private Context context = null;

	int serverPort = 0;

	public VideoCommandHandler(Context c, int port) {
		context = c;
		serverPort = port;
	}
	
	@Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext ignored)
            throws HttpException, IOException {
        // Upper-casing with Locale.ENGLISH keeps the comparison independent of the device locale.
        // Any other method throws MethodNotSupportedException before a lookup runs.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }
		HttpEntity entity = null;
		// Removes a trailing slash or a final extension containing no dot or slash, so
		// "/video/KEY.mp4" becomes "/video/KEY". Only one match is removed: "/video/KEY.mp4/"
		// loses just the slash.
		String uri = StringUtil.getRequestLine(request).replaceAll("(/$|\\.[^\\.//]*$)", "");
		if(uri.startsWith("/videothumb/")) {
			// only "/video" is cut off; the thumb handlers drop the first remaining segment
			uri = uri.substring("/video".length());
			entity = getThumbEntityFromUri(uri, response);
		} else if(uri.startsWith("/videomicrothumb/")) {
			uri = uri.substring("/video".length());
			entity = getThumbEntityFromUri(uri, response, true);
		} else if(uri.compareTo("/video") == 0 || uri.startsWith("/video/")) {
			uri = uri.substring("/video".length());
			entity = getEntityFromUri(uri, request, response);
		} 
		response.setEntity(entity);
	}

	/**
	 * uri is empty for a listing or "/<key>", where key is a Base64 or raw path. No query
	 * parameters are parsed, unlike the image handler.
	 */
	private HttpEntity getEntityFromUri(String uri, HttpRequest request, HttpResponse response) {
		HttpEntity entity = null;
		final String contentType = "text/html";
		ContentResolver cr = context.getContentResolver();
		String WHERE = null;
		String[] WHERE_PARAMS = null;
		final String resp;
		int queryType = uri.compareTo("") == 0 ? QUERY_ALL_FILES
				: QUERY_SINGLE_FILE;
		if (queryType == QUERY_SINGLE_FILE) {
			WHERE = MediaStore.Video.Media.DATA + " = ?";
			try {
				WHERE_PARAMS = new String[] { new String(Base64.decode(uri.substring(1), Base64.NO_WRAP)) };
			} catch (Exception e) {
				// maybe the url is not base64 encoded, try to use the original url
				WHERE_PARAMS = new String[] { uri.substring(1) };
			}
		}
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaProjection.VIDEO_PROJECTION, WHERE, WHERE_PARAMS, null);
		if (cursor == null) {
			entity = null;
		} else if (cursor.moveToFirst()) {
			if (queryType == QUERY_ALL_FILES) {
				// getListingHTML ignores the cursor, so any non-empty video table yields the same
				// fixed heading, and an empty table returns null.
				resp = getListingHTML(cursor);
				cursor.close();
				entity = new EntityTemplate(new ContentProducer() {
							public void writeTo(final OutputStream outstream)
									throws IOException {
								OutputStreamWriter writer = new OutputStreamWriter(
										outstream, "UTF-8");
								writer.write(resp);
								writer.flush();
							}
						});
				((EntityTemplate) entity).setContentType(contentType);
			} else if (queryType == QUERY_SINGLE_FILE) {
				String fileStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				String contextType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE));
				File f = new File(fileStr);
				Log.d(TAG, "video contentType: " + contextType);
				// The whole file backs the entity, typed with the row's MIME_TYPE.
				entity = new FileEntity(f, contextType);
				response.setHeader("Content-Type", contextType);

				//keep the Content-Range header from the request for streaming
				if(request.containsHeader("Content-Range")) {
					Header [] headers = request.getHeaders("Content-Range");
					response.setHeaders(headers);
				} else if(request.containsHeader("Range")) {
					Header [] headers = request.getHeaders("Range");
					response.setHeaders(headers);
				}
				
				cursor.close();
			} else {// unknown query type, return 404
				try {
					entity = new StringEntity("<H1>404 Not found</H1>");
					response.setHeader("Content-Type", "text/html");
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
					cursor.close();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			cursor.close();
		}
		return entity;
	}

	private String getListingHTML(Cursor videoCursor) {
		String title = "<H1>Forbiden!</H1>";
		return title;
	}

	private HttpEntity getThumbEntityFromUri(String uri, HttpResponse response) {
		return getThumbEntityFromUri(uri, response, false);
	}

	/**
	 * uri arrives as "thumb/<key>" or "microthumb/<key>", and the regex drops the marker segment.
	 * "thumb" alone splits into one part, so null is returned without a query.
	 */
	private HttpEntity getThumbEntityFromUri(String uri, HttpResponse response,
			boolean isMircoThumb) {
		HttpEntity entity = null;
		ContentResolver cr = context.getContentResolver();
		int queryType = -1;
		String[] strs = uri.split("/");
		Bitmap bitmap;
		byte[] imageByte = null;
		queryType = strs.length == 1 ? QUERY_ALL_FILES : QUERY_SINGLE_FILE;

		String WHERE = null;
		String[] WHERE_PARAMS = null;
		if (queryType == QUERY_SINGLE_FILE) {
			WHERE = MediaStore.Video.Media.DATA + "= ?";
			try {
				WHERE_PARAMS = new String[] { new String(Base64.decode(uri.replaceAll("^[^/]*/", ""), Base64.NO_WRAP)) };
			} catch (Exception e) {
				WHERE_PARAMS = new String[] { uri.replaceAll("^[^/]*/", "") };
			}
			Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID,
							MediaStore.Video.Media.DATA }, WHERE, WHERE_PARAMS,
					null);

			if (cursor == null) {
				entity = null;
				Log.e(TAG, "getThumbEntityFromUri cursor null");
			} else {
				if (cursor.moveToFirst()) {
					String imagePath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					int id = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Video.Media._ID));
					int kind = isMircoThumb ? MediaStore.Video.Thumbnails.MICRO_KIND
							: MediaStore.Video.Thumbnails.MINI_KIND;
					// kind picks the thumbnail size. A null result is logged and leaves entity
					// null while the JPEG header is still set.
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind,
							null);
					if (bitmap != null) {
						// The angle from Utility.getBitmapDigree on the video's path is applied by
						// a filtered createBitmap before encoding.
						int digree = Utility.getBitmapDigree(imagePath);
						if (digree != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(digree);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
									bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The thumbnail is re-encoded as quality-100 JPEG, matching the image/jpeg
						// header set below.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						imageByte = out.toByteArray();
						bitmap.recycle();
						entity = new ByteArrayEntity(imageByte);
					} else {
						Log.e(TAG, "getThumbEntityFromUri bitmap null");
					}
					String contentType = "image/jpeg";
					response.setHeader("Content-Type", contentType);
				}
				cursor.close();
			}
		}
		return entity;
	}
}
