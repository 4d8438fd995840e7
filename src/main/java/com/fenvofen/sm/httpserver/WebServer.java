/*
 * Embedded HTTP server thread. The constructor picks a free port and builds an HttpCore
 * HttpService from a chain of response interceptors and a path-pattern handler registry. run
 * accepts sockets and queues each one through WebServerHandler.processRequest. The pooled threads
 * started by setUpHandlers take sockets from that queue and call back into handleServerRequest,
 * which serves one request per connection. Both setUpHandlers and startThread must run before
 * requests are answered. A response that carries a Range or Content-Range header is rewritten into
 * a 206 reply over the byte slice it names.
 */
package com.fenvofen.sm.httpserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.httpservice.Constants;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer extends Thread {
	/**
	 * HTTPController.getTestUrl spells out this same path as a literal, so the two must change
	 * together.
	 */
	public static final String TEST_PATTERN = "/test/DoNotOpenA4MFileInBrowser";

	private static final String IMAGE_PATTERN = "/image*";
	private static final String VIDEO_PATTERN = "/video*";
	private static final String AUDIO_PATTERN = "/audio*";
	private static final String BACKUP_PATTERN = "/backup*";
	private static final String FILE_PATTERN = "/file*";
	/**
	 * The registry takes an exact path first and otherwise the longest matching pattern, so "*"
	 * only catches paths that no other pattern matches.
	 */
	private static final String ALL_PATTERN = "*";

	private static final String SERVER_NAME = "SparkHTTPServer";

	/**
	 * Set in startThread before the thread starts, so the accept loop does not exit on its first
	 * check.
	 */
	private boolean isRunning = false;

	/* each individual handler is a separate thread */
	private final int maxConnections = 16;

	private Context context = null;

	private int serverPort = 0;

	private BasicHttpProcessor httpproc = null;

	private HttpService httpService = null;

	private HttpRequestHandlerRegistry registry = null;

	private final static String TAG = "WebServer";

	public WebServer(Context context) {
		super(SERVER_NAME);
		this.setContext(context);
		Utility.initIpAddress();

		// Set up the default HTTP port for the web server to run on
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The key equals Constants.PREF_HTTP_SERVER_PORT, and the default equals
		// Constants.DEFAULT_SERVER_PORT.
		serverPort = sp.getInt("prefHttpServerPort", 8080);
		boolean port_save = false;

		// Probes upward from the stored port and wraps to 1024 at 65535. For example, if 8080 is
		// busy and 8081 is free, the loop ends at 8081 and port_save is true.
		while (!Utility.portAvailable(serverPort)) {
			serverPort++;
			if (serverPort >= 65535)
				serverPort = 1024;
			port_save = true;
		}

		// The port is written back only when probing moved it, so HTTPController, which reads the
		// same key, builds links to the port actually in use.
		if (port_save) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(Constants.PREF_HTTP_SERVER_PORT, serverPort);
			editor.commit();
		}

		httpproc = new BasicHttpProcessor();

		httpproc.addInterceptor(new ResponseDate());
		httpproc.addInterceptor(new ResponseServer());
		httpproc.addInterceptor(new ResponseContent());
		httpproc.addInterceptor(new ResponseConnControl());

		// Interceptors run in the order they were added, so this runs after ResponseContent and
		// reads the Content-Length header that ResponseContent has already set for the full
		// entity.
		httpproc.addResponseInterceptor(mContentRangeResponseInterceptor);

		// Every command handler receives serverPort, so the port is final once the constructor
		// returns.
		httpService = new HttpService(httpproc,
				new MyConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		registry = new HttpRequestHandlerRegistry();
		registry.register(ALL_PATTERN, new HomePageHandler(context));
		registry.register(IMAGE_PATTERN, new ImageCommandHandler(context,
				serverPort));
		registry.register(VIDEO_PATTERN, new VideoCommandHandler(context,
				serverPort));
		registry.register(AUDIO_PATTERN, new AudioCommandHandler(context,
				serverPort));

		registry.register(BACKUP_PATTERN, new BackupCommandHandler(context,
				serverPort));

		registry.register(FILE_PATTERN, new FileCommandHandler(context,
				serverPort));

		registry.register(TEST_PATTERN, new TestCommandHandler(context,
				serverPort));

		httpService.setHandlerResolver(registry);
	}

	class MyConnectionReuseStrategy implements ConnectionReuseStrategy {

		/**
		 * Never asks HttpService to close the connection, but handleServerRequest still shuts it
		 * down after its single request.
		 */
		public boolean keepAlive(HttpResponse response, HttpContext context) {
			return true;
		}

	}

	/**
	 * Listens for incoming connections, blocking on ServerSocket.accept
	 */
	public void run() {
		super.run();
		// make a ServerSocket
		try {
			// If binding fails, the outer catch prints the error and run returns, so no connection
			// is ever accepted.
			ServerSocket ss = new ServerSocket(serverPort);
			ss.setReuseAddress(true);
			// isRunning is only checked after accept returns, so stopThread takes effect once the
			// next connection arrives.
			while (isRunning) {
				// get the connection
				try {
					Socket s = ss.accept();
					s.setKeepAlive(true);
					// The socket is only queued here; one of the pooled WebServerHandler threads
					// serves it, so without setUpHandlers the sockets pile up unanswered.
					WebServerHandler.processRequest(s);
				} catch (IOException io) {
				}
			}
			ss.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set up the pooled request handler threads
	 */
	public void setUpHandlers() {
		// Starts 16 threads that all wait on the one static socket queue in WebServerHandler.
		for (int i = 0; i < maxConnections; i++) {
			Thread connectionHandler = new Thread(new WebServerHandler(this),
					"PooledHTTPServer Handler " + i);
			connectionHandler.start();
		}
	}

	public void handleServerRequest(Socket s) {
		DefaultHttpServerConnection serverConnection = null;
		try {
			serverConnection = new DefaultHttpServerConnection();
			serverConnection.bind(s, new BasicHttpParams());
			// Sets a 45-second read timeout, so an idle client frees its pooled thread after that
			// time through the swallowed IOException.
			serverConnection.setSocketTimeout(45000);
			// Reads one request, runs the handler that the registry picks and passes the response
			// through the interceptors. Protocol and I/O errors end the exchange silently.
			httpService.handleRequest(serverConnection, new BasicHttpContext());
		} catch (IOException e) {
		} catch (HttpException e) {
		} finally {
			// Runs on every path so that each socket taken from the queue is closed exactly once.
			try {
				if (serverConnection != null)
					serverConnection.shutdown();
			} catch (IOException ee) {
			}
		}
	}

	public synchronized void startThread() {
		isRunning = true;
		// Thread.start may only be called once, so a second startThread throws
		// IllegalThreadStateException.
		super.start();
	}

	public synchronized void stopThread() {
		isRunning = false;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	// 416 Requested Range Not Satisfiable
	public final static int INVALID_RANGE = 416;

	// 500 Internal Server Error
	public final static int INTERNAL_SERVER_ERROR = 500;

	// 412 Precondition Failed
	public final static int PRECONDITION_FAILED = 412;

	public final static String ACCEPT_RANGE = "Accept-Ranges";
	public final static String CONTENT_RANGE_BYTES = "bytes";

	public final static int CONTINUE = HttpStatus.SC_CONTINUE;

	/*
	 * <Sucessful 2xx>
	 */
	public final static int OK = HttpStatus.SC_OK;

	public final static int PARTIAL_CONTENT = HttpStatus.SC_PARTIAL_CONTENT;

	/**
	 * <Client Error 4xx>
	 */
	public final static int BAD_REQUEST = HttpStatus.SC_BAD_REQUEST;
	public final static int NOT_FOUND = HttpStatus.SC_NOT_FOUND;

	public final static String CONTENT_TYPE = "Content-Type";
	public final static String CONTENT_LENGTH = "Content-Length";

	public final static String RANGE = "Range";
	public final static String CONTENT_RANGE = "Content-Range";

	/**
	 * Only the response's headers are checked, so a Range value affects the interceptor only if a
	 * handler has placed it on the response.
	 */
	public boolean hasContentRange(HttpResponse res) {
		return res.containsHeader(CONTENT_RANGE) || res.containsHeader(RANGE);
	}

	public void setContentRange(HttpResponse res, long firstPos, long lastPos,
			long instanceLength) {
		String value = "";
		value += CONTENT_RANGE_BYTES + " ";
		value += Long.toString(firstPos) + "-";
		value += Long.toString(lastPos) + "/";
		value += (0 < instanceLength) ? Long.toString(instanceLength) : "*";
		res.setHeader(CONTENT_RANGE, value);
	}

	/**
	 * Returns {first, last, instanceLength}, with 0 for any part that is absent. A Content-Range
	 * header wins over a Range header.
	 */
	public long[] getContentRange(HttpResponse res) {
		long[] values = { 0, 0, 0 };
		if (hasContentRange(res)) {
			Header[] headers = res.getHeaders(CONTENT_RANGE);
			Header[] headersR = res.getHeaders(RANGE);
			String line = "";
			if (headers != null && headers.length > 0) {
				line = headers[0].getValue();
			} else if (headersR != null && headersR.length > 0) {
				line = headersR[0].getValue();
			} else {
				return values;
			}

			Log.d(TAG, "rangeLine: " + line);
			if (line.length() > 0) {
				// For example, "bytes=100-200" splits to ["bytes","100","200"] and gives
				// {100,200,0}, while "bytes=500-" drops the trailing empty part and gives
				// {500,0,0}. A non-numeric part throws NumberFormatException.
				String[] value = line.split("=|-|/");
				if (value.length >= 2)
					values[0] = Long.parseLong(value[1]);
				if (value.length >= 3) {
					values[1] = Long.parseLong(value[2]);
				}
				if (value.length >= 4) {
					values[2] = Long.parseLong(value[3]);
				}
			}
		}
		return values;
	}

	public long getContentRangeFirstPosition(HttpResponse res) {
		return this.getContentRange(res)[0];
	}

	public long getContentRangeLastPosition(HttpResponse res) {
		return this.getContentRange(res)[1];
	}

	public long getContentRangeInstanceLength(HttpResponse res) {
		return this.getContentRange(res)[2];
	}

	/**
	 * Returns 0 when the header is absent, which makes the interceptor fall back to the entity's
	 * own length.
	 */
	public long getContentLength(HttpResponse res) {
		Header[] headers = res.getHeaders(CONTENT_LENGTH);
		long value = 0;
		if (headers.length > 0) {
			value = Long.parseLong(headers[0].getValue());
		}
		return value;
	}

	/**
	 * Turns a response carrying a range header into a 206 partial response.
	 */
	private HttpResponseInterceptor mContentRangeResponseInterceptor = new HttpResponseInterceptor() {

		// Trace for "bytes=500-" on a 1000-byte entity: firstPos is 500, lastPos 0 becomes 999,
		// and the slice is 500 bytes. The reply becomes "bytes 500-999/1000" with status 206.
		public void process(final HttpResponse res, final HttpContext context)
				throws HttpException, IOException {
			try {
				if (hasContentRange(res)) {
					HttpEntity entity = res.getEntity();
					long firstPos = getContentRangeFirstPosition(res);
					long lastPos = getContentRangeLastPosition(res);
					long length = getContentLength(res);
					// The length might be unknown yet.
					if (length <= 0) {
						length = entity.getContentLength();
					}

					// For example, firstPos 1000 on a 1000-byte entity gets 416, and the entity is
					// left unchanged.
					if (firstPos >= length || lastPos > length) {
						res.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
						return;
					}
					// A last position of 0 or less is treated as open-ended: the range runs to the
					// end. So is one at the length itself, one past the last byte.
					if (lastPos <= 0 || lastPos == length) {
						lastPos = length - 1;
					}
					long contentLength = lastPos - firstPos + 1;
					Log.d(TAG, " firstPos: " + firstPos + " : " + lastPos
							+ " length: " + length);
					Header[] headers = res.getHeaders(CONTENT_TYPE);
					// When the response has no Content-Type header, the slice is typed as MP4
					// video.
					String id = "video/mp4";
					if (headers != null && headers.length > 0) {
						id = headers[0].getValue();
					}
					HttpEntity entity2 = new ContentRangeEntity(entity,
							firstPos, contentLength, id);
					res.setEntity(entity2);
					setContentRange(res, firstPos, lastPos, length);
					res.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
					// Replaces the full-length Content-Length set by ResponseContent with the
					// slice length.
					res.setHeader("Content-Length", "" + contentLength);

				}

				// Every response passing through, ranged or not, advertises byte ranges.
				if (!res.containsHeader(ACCEPT_RANGE)) {
					res.addHeader(ACCEPT_RANGE, CONTENT_RANGE_BYTES);
				}
			} catch (Exception e) {
				// Any failure, including a parse error, leaves the response as far as it had been
				// changed and sends it anyway.
				e.printStackTrace();
			}
		}

	};

}
