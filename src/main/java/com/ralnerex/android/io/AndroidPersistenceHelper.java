/*
 * Stores and reads byte content for the SDK through an Android Context. init must receive the
 * Context before any file method runs, since each of them goes through it. Files written by save,
 * read by load and removed by delete live in the app's private internal storage, while loadFile
 * opens read-only files bundled in the app's assets, so a name written with save is not found by
 * loadFile. Failures are logged rather than thrown, and both read methods signal them by returning
 * null.
 */
package com.ralnerex.android.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralnerex.sdk.io.JSONMapSerializer;
import com.ralnerex.sdk.io.PersistenceHelper;
import com.ralnerex.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * android implementation of {@link PersistenceHelper} which allows to store and load files from the
 * device.
 */
public class AndroidPersistenceHelper implements PersistenceHelper {
    private static final String TAG = AndroidPersistenceHelper.class.getSimpleName();
    private Context context;
    /**
     * One JSON-based serializer is created per helper and handed out by getPersistenceSerializer,
     * so all callers share the same instance.
     */
    private final MapSerializer serializer = new JSONMapSerializer();
    
    @Override
    public final void init(final Object persistenceClass) {
        // The argument must be an Android Context, or this cast throws ClassCastException; until
        // it runs, context is null and the file methods throw NullPointerException.
        context = (Context) persistenceClass;
    }
    
    @Override
    public final InputStream loadFile(final String fileName) {
        // Stays null when the asset cannot be opened; on success the caller owns the returned
        // stream and must close it.
        InputStream in = null;
        AssetManager assetManager = context.getAssets();
        try {
            in = assetManager.open(fileName);
        } catch (IOException e) {
            Log.d(TAG, "Problean loading file " + fileName + ":" + e);
        }
        return in;
    }
    
    @Override
    public final byte[] load(final String fileName) {
        // Null is returned when the file is missing or a read fails, which keeps failure distinct
        // from an empty file, where the result is an empty array.
        byte[] content = null;
        FileInputStream fc = null;
        try {
            fc = context.openFileInput(fileName);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int ch;
            // Copies one byte per read call until -1 marks end of file, so a file of n bytes gives
            // an array of length n.
            while ((ch = fc.read()) != -1) {
                outStream.write(ch);
            }
            content = outStream.toByteArray();
        } catch (IOException e) {
            Log.d(TAG, "Problem loading " + fileName + ":" + e);
        } finally {
            // fc is null when openFileInput itself failed, so only a stream that was actually
            // opened gets closed.
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    Log.e(TAG, "Problem closing stream " + fileName + ":" + e, e);
                }
            }
        }
        return content;
    }
    
    @Override
    public final void delete(final String fileName) {
        // deleteFile's boolean result is discarded, so deleting a missing file passes silently.
        context.deleteFile(fileName);
    }
    
    @Override
    public final void save(final String key, final byte[] value) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name, so save overwrites rather than
            // appends; the key is used directly as the file name.
            fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            fos.write(value);
            fos.flush();
        } catch (IOException e) {
            Log.e(TAG, "Problem save " + key + ":" + e, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Problem closing stream " + key + ":" + e, e);
                }
            }
        }
    }
    
    @Override
    public PersistenceHelper.MapSerializer getPersistenceSerializer() {
        return serializer;
    }
}
