/*
 * Exposes readable files under the app's private files directory through content URIs like those
 * built by buildLocalUri. It answers only name-and-size queries and read-only opens. Every lookup
 * goes through getLocalFile, which maps the URI path onto the files directory and refuses paths
 * that resolve anywhere else. Inserts, updates and deletes throw.
 */
package com.ralnerex.android.xms.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is used to share private data with android intent receivers that rely on
 * {@link android.content.ContentResolver} to access data.
 */
public class LocalFileProvider extends ContentProvider
{
    public LocalFileProvider()
    {
    }

    /**
     * The path is appended as given, without encoding, and becomes the URI path that getLocalFile
     * resolves.
     */
    public static Uri buildLocalUri(final String packageName, final String path)
    {
        return Uri.parse("content://" + packageName + ".localfile/" + path);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder)
    {
        // Returns null rather than an empty cursor when the file is absent or its path is refused.
        File file = getLocalFile(uri);
        MatrixCursor result = null;
        if (file != null && file.exists())
        {
            result = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            result.addRow(new Object[] {uri.getLastPathSegment(), file.length()});
        }
        return result;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs)
    {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(final Uri uri)
    {
        // Only names ending in .txt get a MIME type; every other file reports null.
        return ((uri.toString().endsWith(".txt")) ? "text/plain" : null);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
    {
        File f = getLocalFile(uri);
        if (f == null || !f.exists() || !f.canRead())
        {
            throw new FileNotFoundException("No file found");
        }
        // The requested mode is ignored; the descriptor is always read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File getLocalFile(final Uri uri)
    {
        try
        {
            final File base = getContext().getFilesDir().getCanonicalFile();
            final File file = new File(base, uri.getPath()).getCanonicalFile();
            // Both paths are canonical, so ".." is resolved before the check. "/notes/a.txt" stays
            // inside the files directory and is returned, while "/../databases/x" lands outside
            // and gives null. The added separator also rejects the files directory itself and
            // sibling names that share its prefix.
            return file.getPath().startsWith(base.getPath() + File.separator) ? file : null;
        }
        catch (IOException e)
        {
            // A failed canonicalization is treated like a missing file.
            return null;
        }
    }
}
