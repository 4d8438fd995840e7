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
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The STB stand-in's own photos (StbStandIn), written from the app's photo screens: GET IMAGE
 * LIST without parameters lists the folders with their counts, with "<folder> <limit> <offset>" a
 * page of that folder's photos. Folders come from <dataDir>/images.txt; each photo is a JPEG drawn
 * on request, served under /stbimage/ (fitted into ?width=&height= when asked) and its thumbnail
 * under /stbimage/thumb/.
 */
public class StbImages {
    private static final String PATH = "/stbimage";
    private static final String THUMB = PATH + "/thumb";

    /** folder as the box shows it ("/mnt/usb/Photos/Holiday/") -> count, width, height */
    private final Map<String, int[]> folders = new TreeMap<String, int[]>();
    private final String url;

    public StbImages(File file, HttpServer httpServer) throws IOException {
        Properties data = StbStandIn.load(file);
        for (String folder : data.stringPropertyNames()) {
            String[] f = data.getProperty(folder).trim().split("[ x]");
            folders.put(folder, new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
        }
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + httpServer.getAddress().getPort();
        httpServer.createContext(PATH + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    private static String name(int i) {
        return String.format("IMG_%04d.jpg", i + 1);
    }

    /** GET IMAGE LIST's parameters: "" or "<folder> <limit> <offset>". */
    public String command(String param) {
        param = param.trim();
        StringBuilder rows = new StringBuilder();
        if (param.length() == 0) {
            for (Map.Entry<String, int[]> e : folders.entrySet()) {
                String folder = e.getKey(), first = folder + name(0);
                rows.append(rows.length() > 0 ? "," : "").append("{\"__original_data__\":\"").append(StbStandIn.escape(folder))
                        .append("\",\"__data_count__\":").append(e.getValue()[0])
                        .append(",\"title\":\"").append(StbStandIn.escape(folder)).append("\",\"displayName\":\"")
                        .append(StbStandIn.escape(folder)).append("\",\"size\":0,\"thumb\":\"").append(url + THUMB + first)
                        .append("\",\"data\":\"").append(url + PATH + first).append("\"}");
            }
            return "200 [" + rows + "]";
        }
        int sep = param.lastIndexOf(' ', param.lastIndexOf(' ') - 1);
        String folder = param.substring(0, sep);
        String[] words = param.substring(sep + 1).split(" ");
        int limit = Integer.parseInt(words[0]), offset = Integer.parseInt(words[1]);
        int[] f = folders.get(folder);
        for (int i = offset; f != null && i < f[0] && i < offset + limit; i++) {
            String path = folder + name(i);
            rows.append(rows.length() > 0 ? "," : "").append("{\"title\":\"").append(name(i).replace(".jpg", ""))
                    .append("\",\"displayName\":\"").append(name(i)).append("\",\"size\":").append(f[1] * f[2] / 10)
                    .append(",\"mimetype\":\"image/jpeg\",\"data\":\"").append(StbStandIn.escape(url + PATH + path))
                    .append("\",\"thumb\":\"").append(StbStandIn.escape(url + THUMB + path))
                    .append("\",\"__original_data__\":\"").append(StbStandIn.escape(path)).append("\"}");
        }
        return "200 [" + rows + "]";
    }

    /** A photo as a JPEG, fitted into the asked width and height; its thumbnail; 404 for one not listed. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean thumb = path.startsWith(THUMB + "/");
        path = path.substring(thumb ? THUMB.length() : PATH.length());
        int slash = path.lastIndexOf('/') + 1;
        int[] f = folders.get(path.substring(0, slash));
        int index = -1;
        for (int i = 0; f != null && i < f[0]; i++) {
            index = path.substring(slash).equals(name(i)) ? i : index;
        }
        byte[] body = new byte[0];
        if (index >= 0) {
            int width = thumb ? 160 : asked(exchange, "width", f[1]), height = thumb ? 120 : asked(exchange, "height", f[2]);
            double scale = Math.min(1, Math.min((double) width / f[1], (double) height / f[2]));
            body = draw((int) Math.round(f[1] * scale), (int) Math.round(f[2] * scale), index);
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(index < 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static int asked(HttpExchange exchange, String name, int otherwise) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=") && Integer.parseInt(pair.substring(name.length() + 1)) > 0) {
                return Integer.parseInt(pair.substring(name.length() + 1));
            }
        }
        return otherwise;
    }

    private static byte[] draw(int width, int height, int index) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(index * 0.13f % 1, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
