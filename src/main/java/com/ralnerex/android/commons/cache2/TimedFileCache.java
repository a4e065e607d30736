/*
 * FileCache variant in which each put overwrites the file and freshness is judged by the file's
 * modification time: contains is true only while the file is younger than maxAge. getBytes reads
 * without touching the time, so age always counts from the last put.
 */
package com.ralnerex.android.commons.cache2;

import com.ralnerex.android.commons.AndroidUtils;

import java.io.File;
import java.io.IOException;

public final class TimedFileCache extends FileCache {

    public TimedFileCache(String pKeySuffix, int pMaxSize, File pDirectory, String pExtension, long pMaxAge) {
        super(pKeySuffix, pMaxSize, pDirectory, pExtension);
        maxAge = pMaxAge;
    }

    public TimedFileCache(int pMaxSize, File pDirectory, String pExtension, long pMaxAge) {
        this(null, pMaxSize, pDirectory, pExtension, pMaxAge);
    }

    public TimedFileCache(int pMaxSize, File pDirectory, long pMaxAge) {
        this(pMaxSize, pDirectory, null, pMaxAge);
    }

    /* (non-Javadoc)
     * @see com.ralnerex.android.commons.cache2.FileCache#contains(java.lang.String)
     */
    @Override
    public final boolean contains(String key) {
        File file = getFile(key);
        // With maxAge 60000 and a file written at T, contains is true until T + 59999.
        return file != null && System.currentTimeMillis() < file.lastModified() + maxAge;
    }

    @Override
    public final boolean put(String key, byte[] value) {
        boolean stored = false;
        String keyName = AndroidUtils.md5Hex(key + keySuffix);
        if (keyName != null) {
            keyName = withExtension(keyName);
            File file = new File(directory, keyName);
            // An existing file is deleted and rewritten, and only writes of new keys advance
            // writeCount toward a trim.
            if (file.exists()) {
                file.delete();
            } else {
                if (writeCount++ % 10 == 0) {
                    trimToSize();
                }
            }
            try {
                file.createNewFile();
                writeFile(file, value);
                stored = true;
            } catch (IOException ex) {
                // A failed write removes the partial file and leaves stored false.
                file.delete();
            }
        }
        return stored;
    }

    @Override
    public final byte[] getBytes(String key) {
        byte data[] = null;
        String keyName = AndroidUtils.md5Hex(key + keySuffix);
        if (keyName != null) {
            keyName = withExtension(keyName);
            File file = new File(directory, keyName);
            if (file.exists()) {
                try {
                    // No age check happens here, and a read error deletes the file and yields
                    // null.
                    data = readFile(file);
                } catch (IOException ex) {
                    file.delete();
                }
            }
        }
        return data;
    }

    private final long maxAge;
}
