/*
 * In this stub the media store keeps only video rows in one in-memory SQLite table, which every
 * uri queries and deletes from. Android's store also holds images, audio and other files and
 * chooses its table from the uri.
 */
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * STAND-IN for Android's media store, which can't be had off a phone: its MediaProvider (authority
 * "media") over an in-memory SQLite table of the external volume's videos, its thumbnailer (a plain
 * image of the asked size) and its media scanner (a receiver for ACTION_MEDIA_SCANNER_SCAN_FILE that
 * indexes a file from what it is on disk). At creation it scans the SD card as a phone's boot scan
 * does.
 */
public class MediaProvider extends ContentProvider {

    private static final String TABLE = "video";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, datetaken INTEGER,"
                + " date_modified INTEGER, date_added INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " duration INTEGER, artist TEXT)");
        for (File file : FileUtils.listFiles(Environment.getExternalStorageDirectory(), null, true)) {
            scanFile(file);
        }
        HandlerThread scanner = new HandlerThread("media-scanner");
        scanner.start();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanFile(new File(intent.getData().getPath()));
            }
        }, filter, null, new Handler(scanner.getLooper()), Context.RECEIVER_EXPORTED);
        return true;
    }

    /** Indexes a video file, or updates its row when it is indexed already; other files are left out. */
    private void scanFile(File file) {
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()).toLowerCase());
        if (!file.isFile() || mimeType == null || !mimeType.startsWith("video/")) {
            return;
        }
        File folder = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", FilenameUtils.getBaseName(file.getName()));
        values.put("mime_type", mimeType);
        values.put("_size", file.length());
        values.put("datetaken", file.lastModified());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", folder.getName());
        // Always 0 here, where Android's scanner reads the duration from the file's metadata.
        values.put("duration", 0);
        if (db.update(TABLE, values, "_data=?", new String[] { file.getAbsolutePath() }) == 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            db.insert(TABLE, null, values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    /** The thumbnail of the video whose id ends the uri: a plain PNG of the size in EXTRA_SIZE. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (DatabaseUtils.queryNumEntries(db, TABLE, "_id=?", new String[] { String.valueOf(id) }) == 0) {
            throw new FileNotFoundException("no video " + uri);
        }
        Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        // A flat dark gray image of exactly the asked size, where Android's thumbnailer renders a
        // frame of the video.
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        File thumbnail = new File(getContext().getCacheDir(), "thumbnail_" + id + ".png");
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri, where Android's provider reports a row's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's provider accepts inserts; here rows come only from scanning.
        throw new UnsupportedOperationException("the media scanner indexes files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media scanner indexes files");
    }
}
