/*
 * Stand-in for Android's media provider (authority "media"), which belongs to the host, not to the
 * app. It keeps the MediaStore tables of the phone's photos, videos, music and albums in SQLite
 * and answers queries through SQLiteQueryBuilder as the platform provider does, so the app's own
 * selections, projections and sort orders run as written. Thumbnails are made from the photo
 * file or from a video's frame (ThumbnailUtils), scaled to fit the asked size. Runs and tests
 * register it for "media" and insert one row for each file they put on the phone's storage.
 */
package com.fenvofen.sm.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaProviderStandIn extends ContentProvider {

	public static final String AUTHORITY = "media";

	private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
			+ "_display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER, "
			+ "date_modified INTEGER";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ")");
		db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", album TEXT, artist TEXT, "
				+ "duration INTEGER, language TEXT, resolution TEXT)");
		db.execSQL("CREATE TABLE audio (" + MEDIA_COLUMNS + ", album TEXT, artist TEXT, "
				+ "duration INTEGER, album_id INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, "
				+ "album_art TEXT)");
		return true;
	}

	/**
	 * content://media/external/{images|video|audio}/media[/id] and .../audio/albums[/id].
	 */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 3) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String kind = segments.get(1) + "/" + segments.get(2);
		if (kind.equals("images/media")) {
			return "images";
		} else if (kind.equals("video/media")) {
			return "video";
		} else if (kind.equals("audio/media")) {
			return "audio";
		} else if (kind.equals("audio/albums")) {
			return "albums";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** A row's URI (.../id) narrows the selection to "_id = ?" with the id as its value. */
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(selection, "_id = ?")
				: selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() > 3 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
				new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	/**
	 * SQLiteQueryBuilder puts the selection in brackets after WHERE and the sort order after
	 * ORDER BY, as the platform provider does.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		return qb.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	/** As the platform provider does, a photo, video or audio row takes its file with it. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!table(uri).equals("albums")) {
			Cursor cursor = query(uri, new String[] { "_data" }, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				new File(cursor.getString(0)).delete();
			}
			cursor.close();
		}
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The thumbnail of a photo or video row (ContentResolver.loadThumbnail asks with EXTRA_SIZE),
	 * as a JPEG in the cache; without a size the file itself.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
			CancellationSignal signal) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		if (path == null) {
			throw new FileNotFoundException("No row for " + uri);
		}
		File file = new File(path);
		Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
		if (size != null) {
			// a photo is decoded from its file, a video's frame comes from the media decoder
			Bitmap bitmap = table(uri).equals("video") ? ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Video.Thumbnails.MINI_KIND) : BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				throw new FileNotFoundException("No thumbnail for " + uri);
			}
			// fits in the asked size, keeping its shape
			float scale = Math.min(1f, Math.min((float) size.x / bitmap.getWidth(),
					(float) size.y / bitmap.getHeight()));
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			file = new File(getContext().getCacheDir(), table(uri) + "-thumb-"
					+ ContentUris.parseId(uri) + "-" + size.x + "x" + size.y + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				throw new FileNotFoundException("No thumbnail for " + uri + ": " + e);
			}
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
				ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}
}
