package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the app's update server, served by the STB stand-in's HTTP server: GET
 * /mobile/update/update.json answers {"mobile":{"version","packageName","name","url"}} as
 * util/CheckUpdateUtil reads it, from <dataDir>/update.properties. The app finds it through the
 * setting prefUpdateUrl.
 */
public class StbUpdate implements HttpHandler {
    public static final String PATH = "/mobile/update/";

    /** the newest version code of the phone app on offer */
    public volatile int version;
    private String packageName;
    private String name;
    private String apk;

    public StbUpdate(HttpServer server, File dataDir) throws IOException {
        Properties data = StbStandIn.load(new File(dataDir, "update.properties"));
        version = Integer.parseInt(data.getProperty("version", "0").trim());
        packageName = data.getProperty("packageName", "");
        name = data.getProperty("name", "");
        apk = data.getProperty("apk", "");
        server.createContext(PATH, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("UPDATE <- " + path);
        if (!path.equals(PATH + "update.json")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + apk;
        String json = "{\"mobile\":{\"version\":" + version + ",\"packageName\":\"" + packageName
                + "\",\"name\":\"" + name + "\",\"url\":\"" + url + "\"}}";
        byte[] body = json.getBytes("UTF-8");
        StbStandIn.reply(exchange, "application/json; charset=utf-8", body);
    }
}
