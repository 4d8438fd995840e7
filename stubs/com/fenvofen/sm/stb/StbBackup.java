package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The backup store of the STB stand-in (StbStandIn), written from the app's backup screens,
 * util/BackupUtil and util/EditHelp: the /backup/ commands. BACKUP queues each listed item under
 * its task; a worker fetches the item's url (the phone's web server) into
 * <disk>/<type>/<album>/<name>. GET LIST PROGRESS and GET LIST report a task from its items; the
 * album list, album contents, count, DELETE, SET_PRIVATE/SET_PUBLIC, RMDIR and the unfinished-task
 * commands answer from what it holds. Stored files are served under FILES (an item's link/data)
 * and image thumbnails under THUMB. The disks are folders of a fresh temp folder, named in
 * <dataDir>/backup.properties, the first one open; while none is open (disk null) every command
 * but REGISTER answers 406 with the disks, and SET BACKUP DISK opens one.
 *
 * Tests seed and find what is stored through store(), items() and albums().
 */
public class StbBackup {
    private static final String FILES = "/stb-backup/";
    private static final String THUMB = "thumb/";
    private static final int THUMB_SIZE = 120;

    /** One backed-up file, or one still queued or failed. */
    public static class Item {
        public final int id;
        public final String type, album, name, taskId;
        /** where it is fetched from (the phone's url), "" when put by store() */
        public final String url;
        /** where it is (to be) kept on the disk */
        public final File file;
        /** 1 stored, 0 queued, -1 failed */
        public volatile int status;
        /** true public, false private */
        public volatile boolean privacy;

        Item(int id, String type, String album, String name, String taskId, String url, File file) {
            this.id = id;
            this.type = type;
            this.album = album;
            this.name = name;
            this.taskId = taskId;
            this.url = url;
            this.file = file;
        }
    }

    private final List<Item> items = new ArrayList<Item>();
    private final List<String> disks = new ArrayList<String>();
    /** start time of each task (ms) */
    private final Map<String, Long> tasks = new HashMap<String, Long>();
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    private final String base;
    private final File root;
    private int nextId = 1, nextTask = 1;

    /** path of the open backup disk, null when none is open (the STB's database is not open) */
    public volatile String disk;

    public StbBackup(File dataDir, HttpServer server) throws IOException {
        Properties data = StbStandIn.load(new File(dataDir, "backup.properties"));
        root = Files.createTempDirectory("stb-backup").toFile();
        for (String name : data.getProperty("disks", "").split(",")) {
            File dir = new File(root, name.trim());
            dir.mkdirs();
            disks.add(dir.getPath());
        }
        disk = disks.get(0);
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + FILES;
        server.createContext(FILES, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Ends the fetches and removes what was stored. */
    public void stop() {
        fetcher.shutdownNow();
        delete(root);
    }

    /** Puts a stored file into the album, as a finished backup would leave it. */
    public synchronized Item store(String type, String album, String name, byte[] content) throws IOException {
        Item item = add(type, album, name, "", "", false);
        Files.write(item.file.toPath(), content);
        item.status = 1;
        return item;
    }

    /** The items of the type on the open disk, in one album or in all (album null), in the order they came. */
    public synchronized List<Item> items(String type, String album) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : items) {
            if (item.type.equals(type) && (album == null || item.album.equals(album)) && onDisk(item)) {
                list.add(item);
            }
        }
        return list;
    }

    /** The albums of the type on the open disk, by name. */
    public synchronized List<String> albums(String type) {
        String[] names = new File(disk, type).list();
        List<String> list = new ArrayList<String>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    /** The url an item is served at: .../<type>/<Base64 of its path>.<ext> (the app decodes the path from it). */
    public String link(Item item) {
        int dot = item.name.lastIndexOf('.');
        return base + item.type + "/" + Base64.getEncoder().encodeToString(item.file.getPath().getBytes(StandardCharsets.UTF_8))
                + (dot < 0 ? ".dat" : item.name.substring(dot));
    }

    public String thumb(Item item) {
        return base + THUMB + item.id + ".jpg";
    }

    /** A /backup/ command (name trimmed, params decoded) from the logged-in phone; the reply. */
    synchronized String command(String name, Map<String, String> p) {
        if (disk == null) {
            StringBuilder list = new StringBuilder();
            for (String d : disks) {
                list.append(list.length() == 0 ? "" : ",").append("{\"path\":\"").append(StbStandIn.escape(d))
                        .append("\",\"capacity\":").append(new File(d).getTotalSpace() / (1024 * 1024)).append("}");
            }
            return "406 {\"fileList\":[" + list + "]}";
        }
        String type = p.containsKey("type") ? p.get("type").replace("#", "") : "";
        String folder = p.get("folder");
        switch (name) {
        case "GET MULTI MEDIA LIST":
            if (folder == null && p.get("type").equals("audio")) {
                // the music screen's backed-up songs (type audio without '#'): all of them, from every album
                return "200 " + itemList(type, null, Integer.MAX_VALUE, 0);
            }
            if (folder != null && folder.contains("/")) {
                // the video and photo screens name the album by the path its row gave
                folder = new File(folder).getName();
            }
            return "200 " + (folder == null ? albumList(type, p.get("type").endsWith("#") ? "" : "/")
                    : itemList(type, folder, Integer.parseInt(p.get("limit")), Integer.parseInt(p.get("offset"))));
        case "GET MULTI MEDIA LIST COUNT":
            return "200 " + count(type, folder, true);
        case "BACKUP":
            return backup(folder, p.get("list"), p.get("taskId"));
        case "GET LIST PROGRESS":
            return "200 " + progress(p.get("taskId"));
        case "GET LIST":
            return "200 " + records(type, p.get("taskId"));
        case "DELETE":
        case "SET_PRIVATE":
        case "SET_PUBLIC":
            return "200 " + edit(name, p.get("list"));
        case "RMDIR":
            return "200 " + rmdir(type, folder.split(","));
        case "POST DELETE UNFINISHED TASK":
            return "200 {\"type\":\"" + StbStandIn.escape(type) + "\",\"result\":" + dropUnfinished(type) + "}";
        case "START BACKUP":
            for (Item item : items) {
                if (item.status == -1) {
                    queue(item);
                }
            }
            return "200";
        default:
            return "404";
        }
    }

    /** SET BACKUP DISK <path>: opens one of the disks. */
    synchronized String setDisk(String path) {
        if (!disks.contains(path.trim())) {
            return "200 false";
        }
        disk = path.trim();
        return "200 true";
    }

    private Item add(String type, String album, String name, String taskId, String url, boolean privacy) {
        File dir = new File(new File(disk, type), album);
        dir.mkdirs();
        File file = new File(dir, name);
        for (int n = 1; file.exists() || taken(file); n++) {
            file = new File(dir, n + "_" + name);
        }
        Item item = new Item(nextId++, type, album, name, taskId, url, file);
        item.privacy = privacy;
        items.add(item);
        return item;
    }

    private boolean taken(File file) {
        for (Item item : items) {
            if (item.file.equals(file)) {
                return true;
            }
        }
        return false;
    }

    private boolean onDisk(Item item) {
        return disk != null && item.file.getPath().startsWith(disk + File.separator);
    }

    private boolean inAlbum(Item item, String type, String album) {
        return item.type.equals(type) && (album == null || item.album.equals(album)) && onDisk(item);
    }

    private int count(String type, String album, boolean storedOnly) {
        int n = 0;
        for (Item item : items) {
            if (inAlbum(item, type, album) && (!storedOnly || item.status == 1)) {
                n++;
            }
        }
        return n;
    }

    /** end: "/" ends each album's path as the phone's folder rows do (the media screens' type without '#'), or "". */
    private String albumList(String type, String end) {
        StringBuilder out = new StringBuilder("[");
        for (String album : albums(type)) {
            String thumb = "", data = "";
            for (Item item : items) {
                if (inAlbum(item, type, album) && item.status == 1 && thumb.equals("")) {
                    thumb = thumb(item);
                    data = StbStandIn.escape(link(item));
                }
            }
            // the photo screens read displayName, size and data (the first item) of an album too
            out.append(out.length() == 1 ? "" : ",").append("{\"__original_data__\":\"")
                    .append(StbStandIn.escape(new File(new File(disk, type), album).getPath() + end))
                    .append("\",\"title\":\"").append(StbStandIn.escape(album))
                    .append("\",\"displayName\":\"").append(StbStandIn.escape(album))
                    .append("\",\"size\":\"0\",\"data\":\"").append(data)
                    .append("\",\"__data_count__\":\"").append(count(type, album, true))
                    .append("\",\"__data_total_count__\":\"").append(count(type, album, false))
                    .append("\",\"thumb\":\"").append(thumb).append("\"}");
        }
        return out.append("]").toString();
    }

    private String itemList(String type, String album, int limit, int offset) {
        StringBuilder out = new StringBuilder("[");
        int index = 0;
        for (Item item : items) {
            if (inAlbum(item, type, album) && item.status == 1 && index++ >= offset && index <= offset + limit) {
                String link = StbStandIn.escape(link(item));
                String name = StbStandIn.escape(item.name);
                String mime = URLConnection.guessContentTypeFromName(item.name);
                out.append(out.length() == 1 ? "" : ",").append("{\"_id\":\"").append(item.id)
                        .append("\",\"title\":\"").append(name).append("\",\"displayName\":\"").append(name)
                        .append("\",\"privacy\":").append(item.privacy).append(",\"microthumb\":\"")
                        .append(thumb(item)).append("\",\"link\":\"").append(link).append("\",\"data\":\"")
                        .append(link).append("\",\"__original_data__\":\"")
                        .append(StbStandIn.escape(item.file.getPath())).append("\",\"size\":\"")
                        .append(item.file.length()).append("\",\"album\":\"").append(StbStandIn.escape(item.album))
                        .append("\",\"mimetype\":\"").append(mime == null ? "" : mime)
                        .append("\",\"dateModified\":").append(item.file.lastModified() / 1000)
                        // what the store does not know of a video
                        .append(",\"duration\":\"\",\"artist\":\"\",\"language\":\"\",\"resolution\":\"\"}");
            }
        }
        return out.append("]").toString();
    }

    /** list is a JSON array of {"type","name","url","privacy",...}; the reply carries the task id. */
    private String backup(String album, String list, String taskId) {
        if (taskId == null || !tasks.containsKey(taskId)) {
            taskId = String.valueOf(nextTask++);
            tasks.put(taskId, System.currentTimeMillis());
        }
        for (Map<String, String> obj : objects(list)) {
            queue(add(obj.get("type"), album, obj.get("name"), taskId, obj.get("url"), !"0".equals(obj.get("privacy"))));
        }
        return "200 " + taskId;
    }

    private void queue(final Item item) {
        item.status = 0;
        fetcher.execute(new Runnable() {
            @Override
            public void run() {
                item.status = fetch(item.url, item.file) ? 1 : -1;
            }
        });
    }

    private static boolean fetch(String url, File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                return false;
            }
            InputStream in = conn.getInputStream();
            try {
                Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    /** status 2 once every item of the task is stored, else 1 with the counts so far. */
    private String progress(String taskId) {
        int success = 0, fail = 0, queued = 0;
        long done = 0;
        for (Item item : items) {
            if (item.taskId.equals(taskId)) {
                if (item.status == 1) {
                    success++;
                    done += item.file.length();
                } else if (item.status == -1) {
                    fail++;
                } else {
                    queued++;
                }
            }
        }
        Long start = tasks.get(taskId);
        double seconds = start == null ? 1 : Math.max(1, (System.currentTimeMillis() - start) / 1000.0);
        double rate = done / seconds;
        int status = queued == 0 && fail == 0 ? 2 : 1;
        // the queued items take as long as the stored ones did, each
        long remain = success == 0 ? 0 : Math.round(queued * seconds / success);
        return "{\"status\":" + status + ",\"success\":" + success + ",\"fail\":" + fail + ",\"remainTime\":\""
                + remain + "s\",\"rate\":\"" + size((long) rate)
                + "/s\",\"size\":\"" + size(done) + "\"}";
    }

    private static String size(long bytes) {
        return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
    }

    private String records(String type, String taskId) {
        StringBuilder out = new StringBuilder("[");
        for (Item item : items) {
            if (taskId == null ? item.type.equals(type) : item.taskId.equals(taskId)) {
                out.append(out.length() == 1 ? "" : ",").append("{\"status\":").append(item.status)
                        .append(",\"type\":\"").append(item.type).append("\",\"taskId\":\"").append(item.taskId)
                        .append("\",\"originalUrl\":\"").append(StbStandIn.escape(item.url)).append("\"}");
            }
        }
        return out.append("]").toString();
    }

    /** list is "[id, id...]"; the reply is how many items it changed. */
    private int edit(String name, String list) {
        List<String> ids = Arrays.asList(list.replaceAll("[\\[\\]\\s]", "").split(","));
        int n = 0;
        for (Item item : new ArrayList<Item>(items)) {
            if (item.status == 1 && onDisk(item) && ids.contains(String.valueOf(item.id))) {
                n++;
                if (name.equals("DELETE")) {
                    item.file.delete();
                    items.remove(item);
                } else {
                    item.privacy = name.equals("SET_PUBLIC");
                }
            }
        }
        return n;
    }

    /** true once none of the albums is left. */
    private boolean rmdir(String type, String[] albums) {
        boolean gone = true;
        for (String album : albums) {
            for (Item item : new ArrayList<Item>(items)) {
                if (inAlbum(item, type, album)) {
                    items.remove(item);
                }
            }
            File dir = new File(new File(disk, type), album);
            delete(dir);
            gone &= !dir.exists();
        }
        return gone;
    }

    /** Drops the items of the type that are not stored; how many. */
    private int dropUnfinished(String type) {
        int n = 0;
        for (Item item : new ArrayList<Item>(items)) {
            if (item.type.equals(type) && item.status != 1 && onDisk(item)) {
                items.remove(item);
                n++;
            }
        }
        return n;
    }

    /** GET FILES<type>/<Base64 path>.<ext> (a stored file) or FILES thumb/<id>.jpg. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(FILES.length());
        byte[] body = null;
        synchronized (this) {
            for (Item item : items) {
                if (item.status == 1 && (path.equals(THUMB + item.id + ".jpg")
                        || link(item).equals(base + path))) {
                    body = path.startsWith(THUMB) ? thumbnail(item.file) : Files.readAllBytes(item.file.toPath());
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }

    /** A JPEG of the image at most THUMB_SIZE wide and high; null when the file is no image. */
    private static byte[] thumbnail(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        double scale = Math.min(1, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    /** The objects of a JSON array of flat objects. */
    private static List<Map<String, String>> objects(String array) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        boolean inString = false;
        int start = -1;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                start = i;
            } else if (c == '}') {
                list.add(StbStandIn.parseJson(array.substring(start, i + 1)));
            }
        }
        return list;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
