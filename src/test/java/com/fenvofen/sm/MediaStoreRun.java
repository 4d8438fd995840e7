package com.fenvofen.sm;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.fenvofen.sm.host.MediaProviderStandIn;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host's media side of a run: the media provider stand-in registered for "media", and files put
 * on the phone's storage with their MediaStore rows, as the media scanner would add them.
 */
public class MediaStoreRun {

    /** date_modified (s) of the next file; each put is one second newer than the one before */
    private static long nextDate = 1400000000L;

    /** Registers the media provider stand-in for "media", as the host has it. */
    public static MediaProviderStandIn register() {
        return Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaProviderStandIn.AUTHORITY);
    }

    /** The phone's storage root (external storage). */
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Puts a file at path (under the storage root, e.g. "DCIM/Camera/a.jpg") with its row in the
     * images, video or audio table as the MIME type says; extra adds columns (album, artist,
     * duration, album_id...). Returns the file.
     */
    public static File put(String path, String mimeType, byte[] content, ContentValues extra) throws IOException {
        File file = new File(storage(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        long date = nextDate++;
        file.setLastModified(date * 1000);
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("title", file.getName().replaceAll("\\.[^.]*$", ""));
        row.put("_size", content.length);
        row.put("mime_type", mimeType);
        row.put("date_added", date);
        row.put("date_modified", date);
        if (extra != null) {
            row.putAll(extra);
        }
        Uri table = mimeType.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
        return file;
    }

    /**
     * Puts a video with its row; the host's media decoder learns its size, length and middle frame
     * (the one thumbnails are made from).
     */
    public static File video(String path, byte[] content, int width, int height, long durationMs) throws IOException {
        ContentValues extra = new ContentValues();
        extra.put("duration", durationMs);
        extra.put("resolution", width + "x" + height);
        File file = put(path, "video/mp4", content, extra);
        String data = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(android.graphics.Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(data, durationMs * 1000 / 2, frame);
        return file;
    }

    /** Adds an album with its cover image file; returns its album_id. */
    public static long album(String name, File art) {
        ContentValues row = new ContentValues();
        row.put("album", name);
        row.put("album_art", art.getAbsolutePath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, row);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** A real JPEG of the given size, in one colour. */
    public static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
