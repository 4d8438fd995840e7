package com.fenvofen.sm.httpserver;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.fenvofen.sm.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class FileCommandHandler implements HttpRequestHandler {

  private static final String TAG = "FileCommandHandler";
  private Context context = null;
  int serverPort = 0;

  public FileCommandHandler(Context c, int port) {
    context = c;
    this.serverPort = port;
  }

  @Override
  public void handle(HttpRequest request, HttpResponse response, HttpContext httpcontext)
          throws HttpException, IOException {
     String uri = StringUtil.getRequestLine(request).replaceAll("/$", "");

    HttpEntity entity = null;

    if (uri.compareTo("/file") == 0 || uri.startsWith("/file/")) {
      uri = uri.substring(5);
      entity = getFile(uri, response, request);
    }

    response.setEntity(entity);
  }

  private HttpEntity getFile(String uri, final HttpResponse response, HttpRequest request) {
    HttpEntity entity = null;
    String path;
    try {
      path = new String(Base64.decode(uri.substring(1), Base64.NO_WRAP)); // 是否需要decode
    } catch (Exception e) {
      path = new String(uri.substring(1));
    }
    Log.d(TAG, "File url: " + path);
    File file = new File(path);

    if (file.exists() && !file.isDirectory()) {
      String type = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
      if (type == null)
        type = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
      Log.d(TAG, "contentType: " + type);

      entity = new FileEntity(file, type);

      if (request.containsHeader("Content-Range")) {
        Header[] range_headers = request.getHeaders("Content-Range");
        response.setHeaders(range_headers);
      } else if (request.containsHeader("Range")) {
        Header[] range_headers = request.getHeaders("Range");
        response.setHeaders(range_headers);
      }

      response.setHeader("Content-Type", type);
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
}
