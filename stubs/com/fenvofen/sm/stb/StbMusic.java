package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * The STB stand-in's own music (StbStandIn): its disks are the folders of <dataDir>/music, seen on
 * the box as /mnt/<folder>. BROWSE FILE IN PATH "audio <path>" answers the disks for an empty path
 * ({"parent":"","type":"hdd","fileList":[..]}), else the folders and songs in the path
 * ({"parent":path,"type":"audio","fileList":[{"displayName","isDir","path","size","isHide","data"}]}),
 * hidden ones (a name starting with '.') marked isHide. Each item's data is a URL under /file/
 * (Base64 of the box's path) on the command port, where the file is served.
 */
public class StbMusic {
    private static final String FILE = "/file/";
    private static final String MNT = "/mnt/";
    private static final String[] AUDIO = { ".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a", ".wma" };

    private final File root;
    private final String fileUrl;

    public StbMusic(File root, HttpServer httpServer) {
        this.root = root;
        fileUrl = "http://" + httpServer.getAddress().getAddress().getHostAddress() + ":"
                + httpServer.getAddress().getPort() + FILE;
        httpServer.createContext(FILE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** The file on this machine for a path on the box, null when it is none of the disks'. */
    private File local(String path) {
        if (!path.startsWith(MNT) || path.contains("/../")) {
            return null;
        }
        return new File(root, path.substring(MNT.length()));
    }

    /** param is "audio <path>". */
    public String browse(String param) {
        int sep = param.indexOf(' ');
        String path = sep < 0 ? "" : param.substring(sep + 1).trim();
        StringBuilder list = new StringBuilder();
        if (path.length() == 0) {
            char letter = 'C';
            for (File disk : sorted(root)) {
                if (disk.isDirectory()) {
                    item(list, letter++ + ":", MNT + disk.getName(), disk);
                }
            }
            return "200 {\"parent\":\"\",\"type\":\"hdd\",\"fileList\":[" + list + "]}";
        }
        File dir = local(path);
        if (dir != null && dir.isDirectory()) {
            for (File f : sorted(dir)) {
                if (f.isDirectory() || isAudio(f.getName())) {
                    item(list, f.getName(), path + "/" + f.getName(), f);
                }
            }
        }
        return "200 {\"parent\":\"" + StbStandIn.escape(path) + "\",\"type\":\"audio\",\"fileList\":[" + list + "]}";
    }

    private void item(StringBuilder list, String name, String path, File f) {
        if (list.length() > 0) {
            list.append(',');
        }
        list.append("{\"displayName\":\"").append(StbStandIn.escape(name))
                .append("\",\"isDir\":").append(f.isDirectory())
                .append(",\"path\":\"").append(StbStandIn.escape(path))
                .append("\",\"size\":").append(f.isDirectory() ? 0 : f.length())
                .append(",\"isHide\":").append(f.getName().startsWith("."))
                .append(",\"data\":\"").append(fileUrl)
                .append(Base64.getEncoder().encodeToString(path.getBytes()))
                .append("\"}");
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static boolean isAudio(String name) {
        for (String ext : AUDIO) {
            if (name.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private void serve(HttpExchange exchange) throws IOException {
        File f = null;
        try {
            String b64 = exchange.getRequestURI().getPath().substring(FILE.length());
            f = local(new String(Base64.getDecoder().decode(b64), "UTF-8"));
        } catch (IllegalArgumentException e) {
            // not Base64: no such file
        }
        if (f == null || !f.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        StbStandIn.reply(exchange, isAudio(f.getName()) ? "audio/mpeg" : "application/octet-stream", body);
    }
}
