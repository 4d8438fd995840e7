package com.fenvofen.sm.httpserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.fenvofen.sm.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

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

/*
 * 备份文件下载，H5前台使用
 */
public class BackupCommandHandler implements HttpRequestHandler {
  private static final String CHARSET = "utf-8";
  private static final String PRE_IMAGETHUMB_URL = "/backup/imagethumb/";
  private static final String PRE_VIDEOTHUMB_URL = "/backup/videothumb/";
  private static final String PRE_IMAGE_MICRO_THUMB_URL = "/backup/imagemicrothumb/";
  private static final String PRE_VIDEO_MICRO_THUMB_URL = "/backup/videomicrothumb/";
  private static final String PRE_URL_FILE = "/backup/download/";
  private static final String PRE_URL_BACKUP = "/backup";

  private static String welcomeMsg = "Welcome to backup page!";// 欢迎词
  private static int serverPort = 0;

  private Context mContext = null;

  public BackupCommandHandler(Context c, int s) {
    mContext = c;
    serverPort = s;
  }

  @Override
  public void handle(HttpRequest request, HttpResponse response, HttpContext context)
      throws HttpException, IOException {
    String uri = StringUtil.getRequestLine(request);
    uri = Uri.decode(uri);

    HttpEntity entity = null;
    if (uri.equals(PRE_URL_BACKUP)) {
      String type = "text/html";
      entity = generalBackupHtmlEntity();
      ((EntityTemplate) entity).setContentType(type);
    } else if (uri.startsWith(PRE_URL_FILE)) {
      String encodePath = uri.substring(PRE_URL_FILE.length());
      // 将返回的原始缩略图进行新的缩放
      if (encodePath.contains("?")) {
        Map<String, String> paraMap = new HashMap<String, String>();
        String url = "/" + encodePath;
        String path = encodePath;
        try {
          path = path.replaceAll("\\.[^\\.]*?", "?");
          path = path.replaceAll("\\?.*$", "");
          path = new String(Base64.decode(path, Base64.NO_WRAP), CHARSET);
        } catch (Exception e) {
          // keep the undecoded path
        }
        int index = url.indexOf("?");
        if (index != -1) {
          String query = url.substring(index + 1);
          String[] param = query.split("&");
          for (int i = 0; i < param.length; i++) {
            String[] keyValue = param[i].split("=", 2);
            if (keyValue.length == 2) {
              paraMap.put(keyValue[0], keyValue[1]);
            }
          }
        }
        Bitmap bmp = null;
        String sample = paraMap.get("sample");
        try {
        if (sample != null && Utility.isInStorage(path)) {
          if (sample.equals("0")) {
            // 获取截屏的bmp
            int width = Integer.parseInt(paraMap.get("width"));
            int hegith = Integer.parseInt(paraMap.get("height"));
            int rotation = Integer.parseInt(paraMap.get("rotate"));
            bmp = ImageCommandHandler.getScreenSampleBitmap(path, width, hegith, rotation);
          } else {
            int rotate = Integer.parseInt(paraMap.get("orientation"));
            Rect rect = null;
            if (paraMap.get("left") != null) {
              rect =
                  new Rect(Integer.parseInt(paraMap.get("left")), Integer.parseInt(paraMap
                      .get("top")), Integer.parseInt(paraMap.get("right")),
                      Integer.parseInt(paraMap.get("bottom")));
            }
            // 获取图片的bmp
            bmp = ImageCommandHandler.getSampleBitmap(path, Integer.parseInt(sample), rect, rotate);
          }
        }
        } catch (NumberFormatException e) {
          response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
        if (bmp != null) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
          byte[] retData = baos.toByteArray();
          bmp.recycle();
          entity = new ByteArrayEntity(retData);
        }
      } else {
        try {
          encodePath = encodePath.replaceAll("\\.[^\\.]*$", ""); // 将后缀去掉
          encodePath = new String(Base64.decode(encodePath, Base64.NO_WRAP),
              CHARSET);
        } catch (Exception e) {
        }
        Log.e("==>", "filePath = " + encodePath);
        File file = new File(encodePath);
        if (!Utility.isInStorage(encodePath)) {
          response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } else {
          String type = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
          response.setHeader("Content-Type", type);
          entity = new FileEntity(file, type);
          if (request.containsHeader("Content-Range")) {
            Header[] range_headers = request.getHeaders("Content-Range");
            response.setHeaders(range_headers);
          } else if (request.containsHeader("Range")) {
            Header[] range_headers = request.getHeaders("Range");
            response.setHeaders(range_headers);
          }
        }
      }

    } else if (uri.startsWith(PRE_VIDEOTHUMB_URL)) {
      String encodePath = uri.substring(PRE_VIDEOTHUMB_URL.length());
      try {
        encodePath = encodePath.replaceAll("\\.[^\\.]*$", ""); // 将后缀去掉
        encodePath = new String(Base64.decode(encodePath, Base64.NO_WRAP),
            CHARSET);
      } catch (Exception e) {
      }
      Bitmap bmp = !Utility.isInStorage(encodePath) ? null
          : ThumbnailUtils.createVideoThumbnail(encodePath, MediaStore.Video.Thumbnails.MINI_KIND);
      if (bmp != null) {
        // 添加旋转
        int digree = Utility.getBitmapDigree(encodePath);
        if (digree != 0) {
          Matrix m = new Matrix();
          m.postRotate(digree);
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] retData = baos.toByteArray();
        bmp.recycle();
        entity = new ByteArrayEntity(retData);
        response.setHeader("Content-Type", "image/JPEG");
      }
    } else if (uri.startsWith(PRE_IMAGETHUMB_URL)) {
      String encodePath = uri.substring(PRE_IMAGETHUMB_URL.length());
      try {
        encodePath = encodePath.replaceAll("\\.[^\\.]*$", ""); // 将后缀去掉
        encodePath = new String(Base64.decode(encodePath, Base64.NO_WRAP),
            CHARSET);
      } catch (Exception e) {
      }
      Bitmap bmp = !Utility.isInStorage(encodePath) ? null
          : ThumbnailUtils.createImageThumbnail(encodePath, MediaStore.Images.Thumbnails.MINI_KIND);
      if (bmp != null) {
        // 添加旋转
        int digree = Utility.getBitmapDigree(encodePath);
        if (digree != 0) {
          Matrix m = new Matrix();
          m.postRotate(digree);
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] retData = baos.toByteArray();
        bmp.recycle();
        entity = new ByteArrayEntity(retData);
        response.setHeader("Content-Type", "image/JPEG");
      }

    } else if (uri.startsWith(PRE_VIDEO_MICRO_THUMB_URL)) {
      String encodePath = uri.substring(PRE_VIDEO_MICRO_THUMB_URL.length());
      try {
        encodePath = encodePath.replaceAll("\\.[^\\.]*$", ""); // 将后缀去掉
        encodePath = new String(Base64.decode(encodePath, Base64.NO_WRAP),
            CHARSET);
      } catch (Exception e) {
      }
      Bitmap bmp = !Utility.isInStorage(encodePath) ? null
          : ThumbnailUtils.createVideoThumbnail(encodePath, MediaStore.Video.Thumbnails.MICRO_KIND);
      if (bmp != null) {

        // 添加旋转
        int digree = Utility.getBitmapDigree(encodePath);
        if (digree != 0) {
          Matrix m = new Matrix();
          m.postRotate(digree);
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] retData = baos.toByteArray();
        bmp.recycle();
        entity = new ByteArrayEntity(retData);
        response.setHeader("Content-Type", "image/JPEG");
      }
    } else if (uri.startsWith(PRE_IMAGE_MICRO_THUMB_URL)) {
      String encodePath = uri.substring(PRE_IMAGE_MICRO_THUMB_URL.length());
      try {
        encodePath = encodePath.replaceAll("\\.[^\\.]*$", ""); // 将后缀去掉
        encodePath = new String(Base64.decode(encodePath, Base64.NO_WRAP),
            CHARSET);
      } catch (Exception e) {
      }
      Bitmap bmp = !Utility.isInStorage(encodePath) ? null
          : ThumbnailUtils.createImageThumbnail(encodePath, MediaStore.Images.Thumbnails.MICRO_KIND);
      if (bmp != null) {
        // 添加旋转
        int digree = Utility.getBitmapDigree(encodePath);
        if (digree != 0) {
          Matrix m = new Matrix();
          m.postRotate(digree);
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] retData = baos.toByteArray();
        bmp.recycle();
        entity = new ByteArrayEntity(retData);
        response.setHeader("Content-Type", "image/JPEG");
      }

    } else {
      try {
        entity = new StringEntity("<H1>404 Not found</H1>");
        response.setHeader("Content-Type", "text/html");
        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    response.setEntity(entity);
  }

  private HttpEntity generalBackupHtmlEntity() {
    return new EntityTemplate(new ContentProducer() {
      public void writeTo(final OutputStream outstream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outstream, CHARSET);
        String responseString = "<!DOCTYPE html><html>";
        responseString +=
            "<head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"></head>";
        responseString += "<body>";
        responseString += "<H3>" + welcomeMsg + "</H3>";

        // fill content
        responseString += "<table>";

        // 列表结束
        responseString += "</table></body>";
        responseString += "</html>";
        writer.write(responseString);
        writer.flush();
      }
    });
  }

  public static String GetFileUrl(String path) {
    if (path == null || path.compareTo("") == 0)
      return "";
    String ver = path.contains(".") ? path.replaceAll("^.*\\.", ".") : "";
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort + PRE_URL_FILE
        + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP) + ver;
  }

  public static String GetVideoThumbUrl(String path) {
    if (path == null || path.compareTo("") == 0)
      return "";
    String ver = path.replaceAll("^.*\\.", ".");
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort + PRE_VIDEOTHUMB_URL
        + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP) + ver;
  }

  public static String GetImageThumbUrl(String path) {
    if (path == null || path.compareTo("") == 0)
      return "";
    String ver = path.replaceAll("^.*\\.", ".");
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort + PRE_IMAGETHUMB_URL
        + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP) + ver;
  }

  public static String GetVideoMicroThumbUrl(String path) {
    if (path == null || path.compareTo("") == 0)
      return "";
    String ver = path.replaceAll("^.*\\.", ".");
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort + PRE_VIDEO_MICRO_THUMB_URL
        + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP) + ver;
  }

  public static String GetImageMicroThumbUrl(String path) {
    if (path == null || path.compareTo("") == 0)
      return "";
    String ver = path.replaceAll("^.*\\.", ".");
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort + PRE_IMAGE_MICRO_THUMB_URL
        + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP) + ver;
  }

  public static String GetFileUrlPreString() {
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort + PRE_URL_FILE;
  }

  public static String GetLocalUrlPreString() {
    return "http://" + Utility.getLocalIpAddress() + ":" + serverPort;
  }
}
