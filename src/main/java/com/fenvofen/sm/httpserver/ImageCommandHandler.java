/*
 * Serves images from the device's MediaStore over HTTP. handle picks a helper by path prefix:
 * /imagethumb/, /imagemicrothumb/, /image/channelLogo/ or /image. Each helper returns an
 * HttpEntity that handle sets on the response. Image and thumbnail paths carry a file path,
 * Base64-encoded or raw, that is matched against the DATA column of the external images table. The
 * first matching row supplies the file, its MIME type or the _ID of its thumbnail. Full images are
 * streamed from disk as stored or, with a sample parameter, decoded, downsampled, cropped or
 * rotated and re-encoded as JPEG.
 */
package com.fenvofen.sm.httpserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ImageCommandHandler implements HttpRequestHandler {
	
	private static final String TAG = "ImageCommandHandler";
	
	/**
	 * Query modes: an empty path selects every image, anything else looks up one file by its DATA
	 * path.
	 */
	private static final int QUERY_ALL_FILES = 1;
	private static final int QUERY_SINGLE_FILE = 2;
	
	private Context context = null;
	
	int serverPort = 0;
	
	public ImageCommandHandler(Context c, int port) {
		context = c;
		serverPort = port;
	}

	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		HttpEntity entity = null;
		// The trailing slash is stripped first, so a bare "/imagethumb/" becomes "/imagethumb",
		// matches no branch and leaves a null entity.
		String uri = StringUtil.getRequestLine(request).replaceAll("/$", "");
		if(uri.startsWith("/imagethumb/")) {
			// only "/image" is cut off; the thumb handlers drop the first remaining segment
			uri = uri.substring("/image".length());
			entity = getThumbEntityFromUri(uri, response);
		} else if(uri.startsWith("/imagemicrothumb/")) {
			uri = uri.substring("/image".length());
			entity = getThumbEntityFromUri(uri, response, true);
		} else if(uri.startsWith("/image/channelLogo/")) {
			uri = uri.substring("/image/channelLogo".length());
			entity = getChannelLogo(uri, response);
		} else if(uri.compareTo("/image") == 0 || uri.startsWith("/image/")){
			uri = uri.substring("/image".length());
			entity = getEntityFromUri(uri, response);
		}
		response.setEntity(entity);
	}
	
	/**
	 * The uri here is what follows "/image": empty for a listing, otherwise "/<key>?<params>",
	 * where key is a Base64 or raw file path. Returns null when the query fails or finds no row.
	 */
	private HttpEntity getEntityFromUri(String uri, HttpResponse response) {
		HttpEntity entity = null;
		final String contentType = "text/html";
		ContentResolver cr = context.getContentResolver();
		String WHERE = null;
		String[] WHERE_PARAMS = null;
		//<path>?sample=0&width=1000&height=1000&rotate=90
		//<path>?sample=2&orientation=90&left=0&top=0&right=512&bottom=512
		final Map<String, String> paramMap = new HashMap<String, String>();
		final String resp;
		// Example: "/KEY?sample=2&orientation=90" gives keyStr "KEY" and paramMap {sample=2,
		// orientation=90}.
		int queryType = uri.compareTo("") == 0 ? QUERY_ALL_FILES : QUERY_SINGLE_FILE;
		if(queryType == QUERY_SINGLE_FILE) {
			WHERE = MediaStore.Images.Media.DATA + " = ?";
			String inStr = uri.substring(1);
			int firstIndex = inStr.indexOf("?");
			if(firstIndex != -1) {
				String keyStr = inStr.substring(0, firstIndex);
				inStr = inStr.substring(firstIndex + 1);
				String[] param = inStr.split("&");
				for(int i = 0; i < param.length; ++i) {
					// A parameter with no '=' maps to an empty string, and a repeated key keeps
					// its last value. For "a=b=c" only "b" is stored.
					String[] keyVal = param[i].split("=");
					paramMap.put(keyVal[0], keyVal.length > 1 ? keyVal[1] : "");
				}
				inStr = keyStr;
			}
			try {
				// Base64.decode throws IllegalArgumentException on malformed input, which sends
				// control to the catch below.
				WHERE_PARAMS = new String[] { new String(Base64.decode(inStr, Base64.NO_WRAP)) };
			} catch (Exception e) {
				// maybe the url is not base64 encoded, try to use the original url
				WHERE_PARAMS = new String[] { inStr };
			}
		}
		// Listing mode passes a null selection, so the cursor holds every external image. Single
		// mode matches DATA exactly and uses only the first row.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				MediaProjection.IMAGE_PROJECTION, 
                WHERE, WHERE_PARAMS, null);
		if (cursor == null) {
			entity = null;
		} else if (cursor.moveToFirst()) {
			if(queryType == QUERY_ALL_FILES) {
				// getListingHTML ignores the cursor, so any non-empty image table yields the same
				// fixed heading. The cursor can be closed first because the producer needs only
				// the string.
				resp = getListingHTML(cursor);
				cursor.close();
				entity = new EntityTemplate(new ContentProducer() {
				        public void writeTo(final OutputStream outstream) throws IOException {
				            OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				            writer.write(resp);
				            writer.flush();
				        }
				    });
				((EntityTemplate)entity).setContentType(contentType);
			} else if(queryType == QUERY_SINGLE_FILE) {
				String fileStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				String sampleStr = paramMap.get("sample");
				Log.d(TAG, "sample: " + sampleStr);
				entity = null;
				String contextType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
				// With a sample parameter the image is decoded and re-encoded. Without one the
				// file is sent as stored.
				if(sampleStr != null) {
					Bitmap bm = null;
					int sampleInt = -1;
					try {
					// sample=0 sizes the image to a screen. width, height and rotate are all
					// required; a missing one makes Integer.parseInt(null) throw
					// NumberFormatException.
					if(sampleStr.equals("0")) {
						int sWidth = Integer.parseInt(paramMap.get("width"));
						int sHeight = Integer.parseInt(paramMap.get("height"));
						int sRotate = Integer.parseInt(paramMap.get("rotate"));
						bm = getScreenSampleBitmap(fileStr, sWidth, sHeight, sRotate);
					} else {
						// Any other sample value is used directly as inSampleSize, and orientation
						// is required. The crop rectangle is built only when left is present, and
						// then top, right and bottom are required as well.
						sampleInt = Integer.parseInt(sampleStr);
						int orientation = Integer.parseInt(paramMap.get("orientation"));
						Rect cropRect = null;
						if(paramMap.get("left") != null) {
							cropRect = new Rect(Integer.parseInt(paramMap.get("left")), 
									Integer.parseInt(paramMap.get("top")), 
									Integer.parseInt(paramMap.get("right")), 
									Integer.parseInt(paramMap.get("bottom")));
						}
						bm = getSampleBitmap(fileStr, sampleInt, cropRect, orientation);
					}
					} catch (NumberFormatException e) {
						// The cursor is closed before rethrowing, and the exception then
						// propagates out of handle.
						cursor.close();
						throw e;
					}
					// When decoding yields null, entity stays null but the Content-Type header
					// below is still set.
					if(bm != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
						byte[] byteArray = out.toByteArray();
						Log.d(TAG, "byteArray:" + byteArray.length + 
								"bm.getWidth:" + bm.getWidth() + 
								"bm.getHeight: " + bm.getHeight());
						bm.recycle();
						entity = new ByteArrayEntity(byteArray);
					} 
				} else {
					// Streams the file as stored. The Content-Type header set below comes from the
					// row's MIME_TYPE column.
					File f = new File(fileStr);
					entity = new FileEntity(f, contentType);
				}
				response.setHeader("Content-Type", contextType);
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
	
	/**
	 * Serves a PNG by file path without a MediaStore lookup. The segment after /image/channelLogo
	 * is Base64-decoded when possible, else used raw. The file is sent only if it exists and
	 * Utility.isInStorage accepts the path; otherwise a 404 HTML body is returned.
	 */
	private HttpEntity getChannelLogo(String uri, HttpResponse response) {
		HttpEntity entity = null;
		final String contentType = "image/png";
		String fileStr = null;
		try {
			fileStr = new String(Base64.decode(uri.substring(1), Base64.NO_WRAP));
		} catch (Exception e) {
			fileStr = new String(uri.substring(1));
		}
		Log.d(TAG, "File url: " + fileStr);
		File f = new File(fileStr);
		if(f.exists() && Utility.isInStorage(fileStr)) {
			entity = new FileEntity(f, contentType);
			response.setHeader("Content-Type", contentType);
		} else {
			try {
				entity = new StringEntity("<H1>404 Not found</H1>");
				response.setHeader("Content-Type", "text/html");
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}
	
	/**
	 * Ignores the cursor and returns a fixed heading, so no file names are listed.
	 */
	private String getListingHTML(Cursor imageCursor) {
        String title = "<H1>Forbiden!</H1>";
        return title;
    }

	private HttpEntity getThumbEntityFromUri(String uri, HttpResponse response) {
		return getThumbEntityFromUri(uri,response, false);
	}
	
	/**
	 * uri arrives as "thumb/<key>" or "microthumb/<key>", and its first segment is only a marker
	 * that the regex drops. "thumb/KEY" splits into two parts, so KEY is looked up. "thumb" alone
	 * splits into one part and returns null without a query. A raw "thumb/sdcard/a.jpg" keeps
	 * "sdcard/a.jpg".
	 */
	private HttpEntity getThumbEntityFromUri(String uri, HttpResponse response, boolean isMircoThumb) {
		HttpEntity entity = null;
		ContentResolver cr = context.getContentResolver();
		int queryType = -1;
		String [] strs = uri.split("/");
    	Bitmap bitmap;
    	byte [] imageByte = null;
        queryType = strs.length == 1 ? QUERY_ALL_FILES : QUERY_SINGLE_FILE;
    	
        String WHERE = null;
		String[] WHERE_PARAMS = null;
        if(queryType == QUERY_SINGLE_FILE) {
        	WHERE = MediaStore.Images.Media.DATA + "= ?";
        	try {
        		WHERE_PARAMS = new String[] { new String(Base64.decode(uri.replaceAll("^[^/]*/", ""), Base64.NO_WRAP)) };
			} catch (Exception e) {
				WHERE_PARAMS = new String[] { uri.replaceAll("^[^/]*/", "") };
			}
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, 
	                WHERE, WHERE_PARAMS, null);
			
			if (cursor == null) {
				entity = null;
			} else {
				if (cursor.moveToFirst()) {
					String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					// The row's _ID selects the stored thumbnail: MICRO_KIND when isMircoThumb is
					// set, MINI_KIND otherwise. A null result leaves entity null while the JPEG
					// header is still set.
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, isMircoThumb ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND , null);   
					if(bitmap != null) {
						int digree = Utility.getBitmapDigree(imagePath);
						if(digree != 0) {
							Matrix matrix = new Matrix(); 
			                matrix.postRotate(digree);
			                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						imageByte = out.toByteArray();
						bitmap.recycle();
						entity = new ByteArrayEntity(imageByte);
					} 
					String contentType = "image/jpeg";
					response.setHeader("Content-Type", contentType);
				}
				cursor.close();
			}
        }
		
		return entity;
	}
	
	
	/**
	 * Decodes a file downsampled to fit screen_width by screen_height, rotated by its EXIF
	 * orientation plus rotate degrees. Returns null when decoding or rotating throws.
	 */
	public static Bitmap getScreenSampleBitmap(String filename, int screen_width, int screen_height, int rotate)
    {
    	int orientationAngle = 0;
		try {
			ExifInterface exif = new ExifInterface(filename);
			// Orientations other than the three rotations, including a missing tag (-1), count as
			// 0 degrees. An unreadable EXIF block only logs and keeps 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
				orientationAngle = 90;
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
				orientationAngle = 180;
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
				orientationAngle = 270;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Example: EXIF 90 plus rotate 270 gives 0. A rotate of -90 with no EXIF rotation stays
		// -90, which takes the unrotated sizing branch below yet is still applied.
		orientationAngle = (orientationAngle + rotate) % 360;
		if(screen_width <= 0)
			screen_width = 1280;
        if(screen_height <= 0)
			screen_height = 720;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight. inJustDecodeBounds is reset so the
        // second decode returns pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, opts);
        opts.inJustDecodeBounds = false;
    	// A quarter turn swaps the axes, so the image width is compared with screen_height. A
    	// 4000x3000 image at 1280x720 and 90 degrees gives ceil(5.56)=6 and ceil(2.34)=3, so
    	// inSampleSize is 6. At 0 degrees ceil(3.13)=4 and ceil(4.17)=5 give 5.
    	if(orientationAngle == 90 || orientationAngle == 270) {
    		double weightRatioW = (double) opts.outWidth / (double) screen_height;
            double heightRatioH = (double) opts.outHeight / (double) screen_width;
            opts.inSampleSize = Math.max((int)Math.ceil(weightRatioW), (int)Math.ceil(heightRatioH));
            if (opts.outWidth < screen_height && opts.outHeight < screen_width) {
                opts.inSampleSize = 1;
            }
    	} else {
	        double weightRatioW = (double) opts.outWidth / (double) screen_width;
	        double heightRatioH = (double) opts.outHeight / (double) screen_height;
	        opts.inSampleSize = Math.max((int)Math.ceil(weightRatioW), (int)Math.ceil(heightRatioH));
	        if (opts.outWidth < screen_width && opts.outHeight < screen_height) {
	            opts.inSampleSize = 1;
	        }
    	}
        Log.d(TAG, "options.inSampleSize: " + opts.inSampleSize + " " + opts.outWidth + " " + opts.outHeight + " " + screen_width + " " + screen_height);
    	Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filename, opts);
			// If decodeFile returned null, a nonzero angle throws on getWidth and the catch
			// returns null.
			if (orientationAngle != 0) {
	            Matrix matrix = new Matrix();
	            matrix.setRotate(orientationAngle);
	            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	            bitmap.recycle();
	            bitmap = rotateBitmap;
	        }
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
        return bitmap;
    }
	
	/**
	 * Unlike getScreenSampleBitmap, scale is used as inSampleSize as given and the angle comes
	 * only from the caller, not EXIF. With cropRect, only that region, in full-image coordinates,
	 * is decoded. Any exception, including a null decode reaching getWidth, yields null.
	 */
	public static Bitmap getSampleBitmap(String filename, int scale, Rect cropRect, int orientationAngle)
    {
		try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = scale;
            Bitmap bitmap = null;
            if(cropRect != null) {
            	BitmapRegionDecoder mDecoder = BitmapRegionDecoder.newInstance(filename, true);
            	try {
            		bitmap = mDecoder.decodeRegion(cropRect, opt);
            	} finally {
            		// The region decoder is recycled in finally even when decodeRegion throws.
            		mDecoder.recycle();
            	}
            } else {
            	bitmap = BitmapFactory.decodeFile(filename, opt);
            }
            if (orientationAngle != 0) {
	            Matrix matrix = new Matrix();
	            matrix.setRotate(orientationAngle);
	            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	            bitmap.recycle();
	            bitmap = rotateBitmap;
	        }
            Log.d("BMP", "getWidth: " + bitmap.getWidth() + " getHeight: " + bitmap.getHeight());
            return bitmap;
		} catch(Exception err) {
			err.printStackTrace();	
		}
		return null;
    }
}
