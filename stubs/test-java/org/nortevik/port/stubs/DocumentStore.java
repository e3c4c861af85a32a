/*
 * Stand-in for the system's document storage behind the document picker, which Robolectric
 * does not have: a ContentProvider that serves the files of one folder read-only through
 * openFile, so that a content: URI reaches IsoSource as the picker's result does on a phone.
 * The start and the tests register it with Robolectric; nothing in src/main names it.
 */
package org.nortevik.port.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the static folder read-only under URIs from uri, so one opens as a picked
 * document would.
 */
public final class DocumentStore extends ContentProvider {
    public static final String AUTHORITY = "org.nortevik.port.documents";
    /** The folder whose files are served. */
    public static volatile File folder;

    /** The content: URI under which a file of the folder is served. */
    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(folder, uri.getLastPathSegment());
        if (!"r".equals(mode) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    /**
     * Queries give null here, where the system's storage returns a cursor with name and size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
