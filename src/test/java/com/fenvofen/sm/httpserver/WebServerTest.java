package com.fenvofen.sm.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MediaStoreRun;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.stb.StbStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's web server, asked over 127.0.0.1 as the STB asks it, and the phone's own media lists. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private StbStandIn stb;
    /** holds the stored server port, so the phone's server has to move up from it */
    private ServerSocket taken;
    private int port;

    @Before
    public void setUp() throws Exception {
        MediaStoreRun.register();
        stb = AppRun.startStb();
        taken = new ServerSocket(0);
        prefs().edit().putInt("prefHttpServerPort", taken.getLocalPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        stb.stop();
        taken.close();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens home, which starts the phone's web server, and waits until it answers on the port it stored. */
    private Activity startServer() throws Exception {
        Activity home = AppRun.home();
        AppRun.waitFor(() -> {
            port = prefs().getInt("prefHttpServerPort", 0);
            try (Socket s = new Socket(AppRun.LOOPBACK, port)) {
                return port != taken.getLocalPort();
            } catch (IOException e) {
                return false;
            }
        });
        return home;
    }

    private static String b64(File file) {
        return Base64.encodeToString(file.getAbsolutePath().getBytes(), Base64.NO_WRAP);
    }

    private HttpURLConnection get(String path, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("Connection", "close");
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        c.setReadTimeout(10000);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }

    private static BufferedImage jpeg(HttpURLConnection c) throws IOException {
        assertEquals("image/jpeg", c.getContentType().toLowerCase());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body(c)));
        assertNotNull(image);
        return image;
    }

    private static String size(BufferedImage image) {
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void photoAnswersItsBytesAScaledJpegAndThumbnails() throws Exception {
        File photo = MediaStoreRun.put("DCIM/Camera/a.jpg", "image/jpeg", MediaStoreRun.jpeg(640, 480), null);
        startServer();

        HttpURLConnection c = get("/image/" + b64(photo), null);
        assertEquals("image/jpeg", c.getContentType());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), body(c));
        assertEquals("320x240", size(jpeg(get("/image/" + b64(photo) + "?sample=0&width=320&height=240&rotate=0", null))));
        assertEquals("512x384", size(jpeg(get("/imagethumb/" + b64(photo), null))));
        assertEquals("96x72", size(jpeg(get("/imagemicrothumb/" + b64(photo), null))));
        assertEquals("<H1>Forbiden!</H1>", new String(body(get("/image", null))));
    }

    /** Bytes 0, 1, 2, ... so that any range of them tells where it was cut. */
    private static byte[] counting(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    @Test
    public void videoAndMusicAnswerTheFileARangeAndTheirPictures() throws Exception {
        byte[] bytes = counting(1000);
        File clip = MediaStoreRun.video("Movies/clip.mp4", bytes, 320, 240, 4000);
        File cover = new File(MediaStoreRun.storage(), "cover.jpg");
        Files.write(cover.toPath(), MediaStoreRun.jpeg(200, 200));
        ContentValues song = new ContentValues();
        song.put("album_id", MediaStoreRun.album("Album", cover));
        File mp3 = MediaStoreRun.put("Music/song.mp3", "audio/mpeg", bytes, song);
        startServer();

        HttpURLConnection c = get("/video/" + b64(clip) + ".mp4", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), body(c));
        c = get("/audio/" + b64(mp3), null);
        assertEquals("audio/mpeg", c.getContentType());
        assertArrayEquals(bytes, body(c));
        assertEquals("320x240", size(jpeg(get("/videothumb/" + b64(clip) + ".mp4", null))));
        assertEquals("200x200", size(jpeg(get("/audioAlbumArt/1," + song.getAsLong("album_id"), null))));
    }

    @Test
    public void aVideoAdvertisesRangesAndARangeToItsLengthEndsAtTheLastByte() throws Exception {
        byte[] bytes = counting(1000);
        File clip = MediaStoreRun.video("Movies/clip.mp4", bytes, 320, 240, 4000);
        startServer();

        HttpURLConnection c = get("/video/" + b64(clip) + ".mp4", null);
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertArrayEquals(bytes, body(c));
        c = get("/video/" + b64(clip) + ".mp4", "bytes=900-1000");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 900-999/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 900, 1000), body(c));
        assertEquals(416, get("/video/" + b64(clip) + ".mp4", "bytes=1000-").getResponseCode());
    }

    @Test
    public void anyFileTheHomePageAndAMissingFile() throws Exception {
        File notes = new File(MediaStoreRun.storage(), "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes());
        startServer();

        HttpURLConnection c = get("/file/" + b64(notes), null);
        assertEquals("text/plain", c.getContentType());
        assertEquals("hello", new String(body(c)));
        assertTrue(new String(body(get("/", null))).contains("Hello,Spark Mobile."));
        assertEquals(404, get("/file/" + b64(new File(MediaStoreRun.storage(), "gone.txt")), null).getResponseCode());
    }

    @Test
    public void backupDownloadsTheFileAScaledPhotoAndThumbnails() throws Exception {
        File photo = MediaStoreRun.put("DCIM/a.jpg", "image/jpeg", MediaStoreRun.jpeg(640, 480), null);
        File clip = MediaStoreRun.video("Movies/clip.mp4", new byte[100], 320, 240, 4000);
        startServer();

        HttpURLConnection c = get("/backup/download/" + b64(photo) + ".jpg", null);
        assertEquals("image/jpeg", c.getContentType());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), body(c));
        assertEquals("320x240", size(ImageIO.read(get("/backup/download/" + b64(photo)
                + ".jpg?sample=0&width=320&height=240&rotate=0", null).getInputStream())));
        jpeg(get("/backup/imagethumb/" + b64(photo) + ".jpg", null));
        assertEquals("320x240", size(jpeg(get("/backup/videothumb/" + b64(clip) + ".mp4", null))));
    }

    private static JSONObject folder(JSONArray list, File dir) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("__original_data__").equals(dir.getAbsolutePath() + "/")) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(dir + " not in " + list);
    }

    @Test
    public void phoneListsFoldersWithCountsAndPagesOfAFolderWithThisServersThumbnails() throws Exception {
        File a = MediaStoreRun.put("DCIM/Camera/a.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        File b = MediaStoreRun.put("DCIM/Camera/b.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        MediaStoreRun.put("DCIM/Camera/c.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        File d = MediaStoreRun.put("Pictures/d.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        File clip = MediaStoreRun.video("Movies/clip.mp4", new byte[100], 64, 48, 4000);
        File mp3 = MediaStoreRun.put("Music/song.mp3", "audio/mpeg", new byte[100], null);
        SparkController sc = SparkRemoteControlService.getController(startServer());

        JSONArray photos = sc.getLocalImageListForLocal();
        assertEquals(2, photos.length());
        assertEquals(1, folder(photos, d.getParentFile()).getInt("__data_count__"));
        JSONObject camera = folder(photos, a.getParentFile());
        assertEquals(3, camera.getInt("__data_count__"));
        String thumb = camera.getString("thumb");
        assertTrue(thumb, thumb.startsWith("http://127.0.0.1:" + port + "/imagethumb/"));
        jpeg((HttpURLConnection) new URL(thumb).openConnection());

        JSONArray page = sc.getLocalImageListForLocal(a.getParent() + "/", 2, 1);
        assertEquals(2, page.length());
        assertEquals(b.getAbsolutePath(), page.getJSONObject(0).getString("data"));
        assertEquals(a.getAbsolutePath(), page.getJSONObject(1).getString("data"));
        assertEquals(1, folder(sc.getLocalVideoListForLocal(), clip.getParentFile()).getInt("__data_count__"));
        assertEquals(1, folder(sc.getLocalAudioListForLocal(), mp3.getParentFile()).getInt("__data_count__"));
    }
}
