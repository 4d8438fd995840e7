package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The extra commands of the STB stand-in (StbStandIn), written from the app's extra screens:
 * box information, app search and launch, the signal meter and its signal screen, messages, URLs
 * and the screenshot (a plain GET of /GET%20SCREEN%20SHOT%20 answered with a JPEG it draws).
 * Data from <dataDir>/extra.txt.
 */
public class StbExtra {
    private static final String SCREEN_SHOT = "GET SCREEN SHOT ";
    /** the box's signal screen, which SignalMeterActivity looks for in front */
    private static final String SIGNAL_ACTIVITY = "com.fenvofen.spark2.advanceins";

    private final Map<String, String> info = new LinkedHashMap<String, String>();
    /** name to package */
    private final Map<String, String> apps = new LinkedHashMap<String, String>();
    private final Map<String, String> signal = new LinkedHashMap<String, String>();
    /** package of the app in front */
    private String foreground;
    /** last POST MESSAGE parameter and POST URL */
    private String message;
    private String url;

    public StbExtra(File dataDir, HttpServer httpServer, final List<String> received) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(dataDir, "extra.txt")), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq), value = line.substring(eq + 1);
                if (key.startsWith("info.")) {
                    info.put(key.substring(5), value);
                } else if (key.startsWith("app.")) {
                    apps.put(key.substring(4), value);
                } else if (key.startsWith("signal.")) {
                    signal.put(key.substring(7), value);
                } else if (key.equals("foreground")) {
                    foreground = value;
                }
            }
        } finally {
            in.close();
        }

        // the server matches contexts against the decoded path
        httpServer.createContext("/" + SCREEN_SHOT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("STB <- " + SCREEN_SHOT);
                received.add(SCREEN_SHOT);
                byte[] body = screenShot();
                StbStandIn.reply(exchange, "image/jpeg", body);
            }
        });
    }

    /** Answers the extra commands; the line's name and its parameters. */
    public synchronized String command(String name, String param) {
        switch (name) {
        case "GET STB INFO":
            return "200 " + object(info);
        case "SEARCH RECORD": {
            StringBuilder list = new StringBuilder("[");
            for (Map.Entry<String, String> app : apps.entrySet()) {
                if (app.getKey().toLowerCase().contains(param.trim().toLowerCase())) {
                    Map<String, String> row = new LinkedHashMap<String, String>();
                    row.put("name", app.getKey());
                    row.put("packageName", app.getValue());
                    list.append(list.length() > 1 ? "," : "").append(object(row));
                }
            }
            return "200 " + list + "]";
        }
        case "LUNCH PROGRAM":
            if (!apps.containsValue(param.trim())) {
                return "404";
            }
            foreground = param.trim();
            return "200";
        case "GET SINGAL ACTIVITY STATUE":
            return "200 " + foreground;
        case "OPEN SINGAL ACTIVITY":
            foreground = SIGNAL_ACTIVITY;
            return "200";
        case "POST MESSAGE":
            message = param;
            return "200";
        case "POST URL":
            url = param;
            return "200";
        case "GET MEDIA STATUS":
            // only tvSignalDetail, asked by type
            Map<String, String> status = new LinkedHashMap<String, String>();
            status.put("type", "tvSignalDetail");
            status.putAll(signal);
            return "200 " + object(status);
        default:
            return "400";
        }
    }

    /** Colour bars over the width, the lower quarter a band in the colour of the app in front. */
    private synchronized byte[] screenShot() throws IOException {
        Color[] bars = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE };
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * 320 / bars.length, 0, 320 / bars.length + 1, 135);
        }
        g.setColor(new Color(foreground.hashCode() & 0xffffff));
        g.fillRect(0, 135, 320, 45);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String object(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(StbStandIn.escape(e.getKey()))
                    .append("\":\"").append(StbStandIn.escape(e.getValue())).append('"');
        }
        return sb.append('}').toString();
    }
}
