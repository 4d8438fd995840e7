/*
 * Serves device audio over HTTP: handle routes "/audioAlbumArt/..." requests to album art and
 * "/audio" or "/audio/..." requests to the MediaStore audio table, then sets whatever entity it
 * built, possibly null, on the response. getEntityFromUri queries MediaStore.Audio with
 * MediaProjection.AUDIO_PROJECTION. It returns a fixed HTML page when no file is named, or a
 * FileEntity for the file whose DATA path matches the decoded name. getThumbEntityFromUri parses
 * song and album ids, fetches the artwork through MusicUtils and re-encodes it as JPEG.
 */
package com.fenvofen.sm.httpserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.music.MusicUtils;
import com.fenvofen.sm.httpservice.MediaProjection;
import com.fenvofen.sm.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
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

public class AudioCommandHandler implements HttpRequestHandler{
	private static final String TAG = "AudioCommandHandler";
	/**
	 * Chosen by getEntityFromUri from whether anything follows "/audio".
	 */
	private static final int QUERY_ALL_FILES = 1;
	private static final int QUERY_SINGLE_FILE  = 2;
	
	private Context context = null;
	int serverPort = 0;
	public AudioCommandHandler(Context context , int serverPort) {
		super();
		this.context = context;
		this.serverPort = serverPort;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		String uri = StringUtil.getRequestLine(request);		
		// Strips one trailing slash so "/audio/" is treated the same as "/audio".
		uri = uri.replaceAll("/$", "");
		HttpEntity rsp = null;

		if( uri.startsWith("/audioAlbumArt/") ) {
			// Drops the first six characters; for "/audioAlbumArt/12,34" this leaves
			// "AlbumArt/12,34", which getThumbEntityFromUri splits into two parts.
			uri = uri.substring(6);
			rsp = getThumbEntityFromUri(uri, response);
		} else if( uri.compareTo("/audio") == 0 || uri.startsWith("/audio/") ) {
			// "/audio" becomes "" (all files) and "/audio/<name>" becomes "/<name>", whose leading
			// slash is removed before decoding.
			uri = uri.substring(6);
			rsp = getEntityFromUri(uri, response , request);
		}	
		response.setEntity(rsp);
		
	}

	
	private HttpEntity getEntityFromUri(String uri, HttpResponse response , HttpRequest request ) {
		final String contentType = "text/html";
		ContentResolver cr = context.getContentResolver();
		Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String WHERE = null;
		String[] args = null;
		int queryType = QUERY_ALL_FILES;
		if( uri.compareTo("") == 0 ) {
			queryType = QUERY_ALL_FILES;
		} else {
			queryType = QUERY_SINGLE_FILE;
		}
		
		if( queryType == QUERY_SINGLE_FILE ) {
			WHERE = MediaStore.Audio.Media.DATA + " = ?";
			try {
				// The name is expected as Base64 of the file path; if decoding throws, the raw
				// text after the slash is matched against DATA instead.
				String uriFile = new String(Base64.decode(uri.substring(1) , Base64.NO_WRAP));
				args = new String[] { uriFile };
			} catch (Exception e) {
				args = new String[] { uri.substring(1) };
			}
			
		}
		// A null cursor or one with no rows yields a null entity, so no body is set.
		Cursor c = cr.query(baseUri, MediaProjection.AUDIO_PROJECTION, WHERE, args, null);
		
		if( c == null ) {			
			return null;			
		}
		if (c.moveToFirst()) {
			if ( queryType == QUERY_ALL_FILES ) {
				final String resp = getListingHTML(c);
				c.close();
				
				// The HTML is built before the cursor closes and written out as UTF-8 only when
				// the entity is sent.
				EntityTemplate et =  new EntityTemplate(new ContentProducer() {					
					@Override
					public void writeTo(OutputStream outstream) throws IOException {
						
						OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						writer.write(resp);
						writer.flush();
					}
				});
				
				et.setContentType(contentType);
				return et;
			} else if( queryType == QUERY_SINGLE_FILE ){	
				String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String mime_type = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));	
				File file = new File(path);
				FileEntity fe = new FileEntity(file, mime_type);
				
				// The response's Content-Type comes from the MediaStore MIME type of the matched
				// row, the first one if several share the path.
				response.setHeader("Content-Type", mime_type);
				
				// Copies the request's Content-Range headers, or failing those its Range headers,
				// onto the response; the body is still the whole file.
				if( request.containsHeader("Content-Range") ) {
					Header[] cr1 =  request.getHeaders("Content-Range");
					response.setHeaders(cr1); 
				} else if( request.containsHeader("Range") ) {
					Header[] cr1 =  request.getHeaders("Range");
					response.setHeaders(cr1); 
				}
				
				c.close();
				return fe;
			} else {	
				try 
				{
					StringEntity se = new StringEntity("<H1>404 Not found</H1>");
					response.setHeader("Content-Type", "text/html");
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
					c.close();
					return se;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}	
			}		
		} else {
			c.close();
		}
		
		
		return null;
	}
	
	private String getListingHTML(Cursor c) {
		
		// Ignores the cursor and returns the same fixed page for every listing request.
		StringBuilder sb = new StringBuilder("<H1>Forbiden!</H1>");
	
		return sb.toString();
	}
	
	private HttpEntity getThumbEntityFromUri(String uri, HttpResponse response) {
		
		String[] sUri = uri.split("/");
		
		// Expects exactly one slash-separated part after the prefix, e.g. "AlbumArt/12,34"; any
		// other shape returns null.
		if( sUri.length != 2 ) {		
			return null;
		}
		try
		{
			String[] ids = sUri[1].split(",");
			// The part must be "songId,albumId"; non-numeric ids throw in parseInt and end in the
			// catch with a null result.
			if( ids.length != 2 ) {
				return null;
			}
			
			int songId = Integer.parseInt(ids[0]);
			int albumId = Integer.parseInt(ids[1]);
			
			Bitmap bm = MusicUtils.getArtwork(context, songId, albumId);
			if( bm == null ) {			
				return null;		
			}
			
			byte[] bitmapBytes = null;
			if(bm != null) {
				ByteArrayOutputStream os = new  ByteArrayOutputStream();
				// Artwork is re-encoded at JPEG quality 100 and recycled once its bytes are
				// copied, so bm is unusable afterwards.
				bm.compress(Bitmap.CompressFormat.JPEG, 100,os);
				bitmapBytes = os.toByteArray();	
				bm.recycle();
				
				ByteArrayEntity bae = new ByteArrayEntity(bitmapBytes);
				String contentType = "image/jpeg";
				response.setHeader("Content-Type", contentType);			
				return bae;
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null ;
	}
}
