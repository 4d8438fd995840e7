package com.fenvofen.sm.httpserver;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HomePageHandler implements HttpRequestHandler {
	private static final String ANCHOR_HTML = "<!DOCTYPE html>" + "<html>"
			+ "<head>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">"
			+ "<div><b>Hello,Spark Mobile.</b></div>" + "<br>"
			+ "<div><b>Show Images : </b><a href='/image'>Image</a></div>"
			+ "<div><b>Show Videos : </b><a href='/video'>Video</a></div>"
			+ "<div><b>Show Audios : </b><a href='/audio'>Audio</a></div>"
			+ "<div><b>Show Backup : </b><a href='/backup'>Backup</a></div>"
			+ "</head>" + "</html>";

	private Context context = null;

	public HomePageHandler(Context c) {
		this.context = c;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext httpContext) throws HttpException, IOException {
		String type = "text/html";

		StringEntity entity = new StringEntity(ANCHOR_HTML);
		entity.setContentType(type);
		response.setEntity(entity);
	}

}
