package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The STB stand-in's own videos (StbStandIn), written from the app's video screens: GET VIDEO
 * LIST without parameters lists the folders with their counts, with "<folder> <limit> <offset>"
 * a page of that folder's videos, newest first. The videos are the files under <dataDir>/video,
 * which the box shows under ROOT; their details come from <dataDir>/video.txt. Each file and a
 * thumbnail drawn for it are served under /stbvideo/ and /stbvideo/thumb/.
 */
public class StbVideo {
    /** where the box shows the tree (its USB disk) */
    static final String ROOT = "/mnt/usb/";
    private static final String PATH = "/stbvideo/";
    private static final String THUMB = PATH + "thumb/";

    private static class Video {
        String path, duration, resolution, language, artist, album;
        long date;
        File file;
    }

    /** folder as the box shows it ("/mnt/usb/Movies/") -> its videos, newest first */
    private final Map<String, List<Video>> folders = new TreeMap<String, List<Video>>();
    private final String url;

    public StbVideo(File dataDir, HttpServer httpServer) throws IOException {
        Properties data = StbStandIn.load(new File(dataDir, "video.txt"));
        for (String key : data.stringPropertyNames()) {
            String[] f = data.getProperty(key).split("\\|", -1);
            Video v = new Video();
            v.path = key;
            v.file = new File(new File(dataDir, "video"), key);
            v.duration = f[0];
            v.resolution = f[1];
            v.language = f[2];
            v.artist = f[3];
            v.album = f[4];
            v.date = Long.parseLong(f[5]);
            String folder = ROOT + key.substring(0, key.lastIndexOf('/') + 1);
            List<Video> list = folders.get(folder);
            if (list == null) {
                list = new ArrayList<Video>();
                folders.put(folder, list);
            }
            int i = 0;
            while (i < list.size() && list.get(i).date >= v.date) {
                i++;
            }
            list.add(i, v);
        }
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + httpServer.getAddress().getPort();
        httpServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** GET VIDEO LIST's parameters: "" or "<folder> <limit> <offset>" (the folder may hold spaces). */
    public String command(String param) {
        param = param.trim();
        StringBuilder rows = new StringBuilder();
        if (param.length() == 0) {
            for (Map.Entry<String, List<Video>> e : folders.entrySet()) {
                Video first = e.getValue().get(0);
                rows.append(rows.length() > 0 ? "," : "").append("{\"__original_data__\":\"")
                        .append(StbStandIn.escape(e.getKey())).append("\",\"__data_count__\":\"")
                        .append(e.getValue().size()).append("\",\"title\":\"").append(StbStandIn.escape(title(first)))
                        .append("\",\"thumb\":\"").append(StbStandIn.escape(url + THUMB + encode(first.path)))
                        .append("\"}");
            }
            return "200 [" + rows + "]";
        }
        String[] words = param.split(" ");
        int limit = Integer.parseInt(words[words.length - 2]);
        int offset = Integer.parseInt(words[words.length - 1]);
        String folder = param.substring(0, param.length() - words[words.length - 2].length()
                - words[words.length - 1].length() - 2);
        List<Video> list = folders.get(folder);
        for (int i = offset; list != null && i < list.size() && i < offset + limit; i++) {
            Video v = list.get(i);
            String name = v.file.getName();
            rows.append(rows.length() > 0 ? "," : "").append("{\"title\":\"").append(StbStandIn.escape(title(v)))
                    .append("\",\"displayName\":\"").append(StbStandIn.escape(name))
                    .append("\",\"size\":").append(v.file.length())
                    .append(",\"album\":\"").append(StbStandIn.escape(v.album))
                    .append("\",\"artist\":\"").append(StbStandIn.escape(v.artist))
                    .append("\",\"duration\":\"").append(v.duration)
                    .append("\",\"language\":\"").append(StbStandIn.escape(v.language))
                    .append("\",\"resolution\":\"").append(StbStandIn.escape(v.resolution))
                    .append("\",\"data\":\"").append(StbStandIn.escape(url + PATH + encode(v.path)))
                    .append("\",\"thumb\":\"").append(StbStandIn.escape(url + THUMB + encode(v.path)))
                    .append("\",\"mimetype\":\"").append(mimeType(name))
                    .append("\",\"dateModified\":").append(v.date)
                    .append(",\"__original_data__\":\"").append(StbStandIn.escape(ROOT + v.path)).append("\"}");
        }
        return "200 [" + rows + "]";
    }

    private static String title(Video v) {
        return v.file.getName().replaceAll("\\.[^.]*$", "");
    }

    private static String mimeType(String name) {
        return name.endsWith(".mkv") ? "video/x-matroska" : name.endsWith(".avi") ? "video/x-msvideo" : "video/mp4";
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A video's bytes, or its thumbnail as a JPEG; 404 for a path not listed. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean thumb = path.startsWith(THUMB);
        String key = path.substring(thumb ? THUMB.length() : PATH.length());
        Video found = null;
        for (List<Video> list : folders.values()) {
            for (Video v : list) {
                if (v.path.equals(key)) {
                    found = v;
                }
            }
        }
        byte[] body = found == null ? new byte[0] : thumb ? thumbnail(found) : Files.readAllBytes(found.file.toPath());
        exchange.getResponseHeaders().set("Content-Type", thumb ? "image/jpeg" : mimeType(key));
        exchange.sendResponseHeaders(found == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** 160x90 in a colour of its own with a white band. */
    private static byte[] thumbnail(Video v) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((v.path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect(0, 70, 160, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
