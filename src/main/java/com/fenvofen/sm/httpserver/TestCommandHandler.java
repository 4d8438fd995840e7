/*
 * Serves a large generated text body for throughput testing. A path starting with
 * /test/DoNotOpenA4MFileInBrowser gets an HTML response streamed from a repeated hex pattern; any
 * other path gets a null entity.
 */
package com.fenvofen.sm.httpserver;

import android.content.Context;

import com.fenvofen.sm.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class TestCommandHandler implements HttpRequestHandler {
	
	private static final String TAG = "TestCommandHandler";
	private static final String CHARSET = "utf-8";
	
	/**
	 * Shared by every instance. Each constructor call appends 16 copies of a 256-character line,
	 * 4096 characters, so the builder grows with every construction.
	 */
	private static final StringBuilder BasicMessage = new StringBuilder(4096);

	private Context context = null;
	private int serverPort = 0;
	
	public TestCommandHandler(Context c, int port) {
		context = c;
		serverPort = port;
		for(int i = 0; i < 16; ++i) {
			BasicMessage.append("0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF"
					+ "0123456789ABCDEF");
		}
	}
	
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		HttpEntity entity = null;
		String uri = StringUtil.getRequestLine(request).replaceAll("/$", "");
		// startsWith already covers the exact match, and longer paths with this prefix match too.
		if(uri.compareTo("/test/DoNotOpenA4MFileInBrowser") == 0 || uri.startsWith("/test/DoNotOpenA4MFileInBrowser")) {
			entity = getFile(uri, response, request);
		} 
		response.setEntity(entity);
	}
	
	private HttpEntity getFile(String uri, HttpResponse response, HttpRequest request) {
		response.setHeader("Content-Type", "text/html");
		response.setStatusCode(HttpStatus.SC_OK);
		HttpEntity entity = new EntityTemplate(new ContentProducer() {
	        public void writeTo(final OutputStream outstream) throws IOException {
	            OutputStreamWriter writer = new OutputStreamWriter(outstream, CHARSET);
	            // After one construction, each pass writes 2 x 4096 characters, so 1024 passes
	            // send 8,388,608 bytes of ASCII. The writer is flushed every pass so each chunk
	            // reaches the stream as it is produced.
	            int count = 1024;
	            for(int i = 0;i < count; ++i) {
	            	writer.write(BasicMessage.toString());
	            	writer.write(BasicMessage.toString());
	            	writer.flush();
	            }
	        }
	    });
		return entity;
	}
	
}
