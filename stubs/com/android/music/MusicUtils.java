/*
 * Replacement for getArtwork of the AOSP Music app's MusicUtils, which is not served here: it
 * reads the album art that MediaStore knows for the album.
 */
package com.android.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

public class MusicUtils {

	/**
	 * The album art of a song as a Bitmap, or null when MediaStore has none.
	 * 
	 * @param song_id
	 *            the song's MediaStore.Audio.Media _ID (unused: the art belongs to the album).
	 * @param album_id
	 *            the song's album id, MediaStore.Audio.Albums _ID.
	 */
	public static Bitmap getArtwork(Context context, int song_id, int album_id) {
		ContentResolver res = context.getContentResolver();
		Cursor cursor = res.query(ContentUris.withAppendedId(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album_id),
				new String[] { MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		try {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		if (path == null) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
