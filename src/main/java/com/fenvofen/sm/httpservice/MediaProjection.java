/*
 * Column-name arrays for image, video and audio MediaStore queries. The fields are public, static
 * and not final, so any code can reassign them or change their entries.
 */
package com.fenvofen.sm.httpservice;

import android.provider.MediaStore;

public class MediaProjection {
	/**
	 * Seven image columns: title, display name, size, file path, MIME type, and the modified and
	 * added dates.
	 */
	public static String[] IMAGE_PROJECTION = new String[] {
			MediaStore.Images.Media.TITLE,
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.SIZE,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.DATE_MODIFIED,
			MediaStore.Images.ImageColumns.DATE_ADDED };

	/**
	 * Twelve video columns: the seven image columns plus album, artist, duration, language and
	 * resolution.
	 */
	public static String[] VIDEO_PROJECTION = new String[] {
			MediaStore.Video.VideoColumns.TITLE,
			MediaStore.Video.VideoColumns.DISPLAY_NAME,
			MediaStore.Video.VideoColumns.SIZE,
			MediaStore.Video.VideoColumns.DATA,
			MediaStore.Video.VideoColumns.ALBUM,
			MediaStore.Video.VideoColumns.ARTIST,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.LANGUAGE,
			MediaStore.Video.VideoColumns.RESOLUTION,
			MediaStore.Video.VideoColumns.MIME_TYPE,
			MediaStore.Video.VideoColumns.DATE_MODIFIED,
			MediaStore.Video.VideoColumns.DATE_ADDED };

	/**
	 * Twelve audio columns: the seven image columns plus album, artist, duration, the row _ID and
	 * ALBUM_ID.
	 */
	public static String[] AUDIO_PROJECTION = new String[] {
			MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.DISPLAY_NAME,
			MediaStore.Audio.AudioColumns.SIZE,
			MediaStore.Audio.AudioColumns.DATA,

			MediaStore.Audio.AudioColumns.ALBUM,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.DURATION,
			MediaStore.Audio.AudioColumns._ID,
			MediaStore.Audio.AudioColumns.ALBUM_ID,

			MediaStore.Audio.AudioColumns.MIME_TYPE,
			MediaStore.Audio.AudioColumns.DATE_MODIFIED,
			MediaStore.Audio.AudioColumns.DATE_ADDED };
}
