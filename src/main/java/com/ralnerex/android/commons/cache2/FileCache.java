/*
 * Stores byte arrays as files in one directory, each named by the MD5 hex of key plus keySuffix
 * and an optional extension; every method derives the name the same way. Every tenth new write in
 * put first runs trimToSize, which deletes the oldest tenth of files by modification time once
 * total bytes exceed maxSize. getBytes sets a file's time to now on each read, so files that are
 * read survive trims longer. getObject returns the File, not its contents.
 */
package com.ralnerex.android.commons.cache2;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.util.KeyValueStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileCache implements KeyValueStore {

    @Override
    public final Object getObject(String key) {
        return getFile(key);
    }

    public FileCache(String pKeySuffix, int pMaxSize, File pDirectory, String pExtension) {
        this(pKeySuffix, pMaxSize, pDirectory, pExtension, null);
    }

    public FileCache(String pKeySuffix, int pMaxSize, File pDirectory, String pExtension,
            EvictionListener pListener) {
        maxSize = pMaxSize;
        directory = pDirectory;
        keySuffix = pKeySuffix == null ? "" : pKeySuffix;
        extension = pExtension;
        listener = pListener;
    }

    public FileCache(int pMaxSize, File pDirectory, String pExtension) {
        this(null, pMaxSize, pDirectory, pExtension);
    }

    public FileCache(int pMaxSize, File pDirectory) {
        this(pMaxSize, pDirectory, null);
    }

    protected final String withExtension(String key) {
        // A null extension or key leaves the name unchanged, so "ab12" with extension "png"
        // becomes "ab12.png".
        return extension != null && key != null ? key + "." + extension : key;
    }

    @Override
    public boolean put(String key, byte[] value) {
        boolean stored = false;
        String keyName = AndroidUtils.md5Hex(key + keySuffix);
        if (keyName != null) {
            keyName = withExtension(keyName);
            File file = new File(directory, keyName);
            // An existing file is left untouched, and the call still returns true without writing
            // the new bytes.
            if (!file.exists()) {
                // writeCount is tested before it is incremented, so the 1st, 11th and 21st new
                // writes trim the directory first.
                if (writeCount++ % 10 == 0) {
                    trimToSize();
                }
                try {
                    file.createNewFile();
                    writeFile(file, value);
                    if (listener != null) {
                    }
                } catch (IOException ex) {
                    // The partial file is deleted and false is returned.
                    file.delete();
                    return stored;
                }
            }
            stored = true;
        }
        return stored;
    }

    @Override
    public final void remove(String key) {
        String keyName = AndroidUtils.md5Hex(key + keySuffix);
        if (keyName != null) {
            keyName = withExtension(keyName);
            File file = new File(directory, keyName);
            if (file.exists()) {
                file.delete();
                if (listener != null) {
                }
            }
        }
    }

    @Override
    public byte[] getBytes(String key) {
        String keyName = AndroidUtils.md5Hex(key + keySuffix);
        if (keyName != null) {
            keyName = withExtension(keyName);
            File file = new File(directory, keyName);
            if (file.exists()) {
                try {
                    byte bytes[] = readFile(file);
                    // Shares the instance monitor with the sort in trimToSize, so a read cannot
                    // change a file's time while the files are being compared.
                    synchronized (this) {
                        // contains treats a time of 0 as absent, so such a file is deleted after
                        // this read; otherwise its time becomes now, so trimToSize sees it as
                        // recent.
                        if (file.lastModified() == 0L) {
                            file.delete();
                        } else {
                            file.setLastModified(System.currentTimeMillis());
                        }
                    }
                    return bytes;
                } catch (IOException ex) {
                    // An unreadable file is deleted and null is returned.
                    file.delete();
                }
            }
        }
        return null;
    }

    @Override
    public boolean contains(String key) {
        File file = getFile(key);
        // Unlike isStored, a file whose modification time is 0 counts as absent.
        return file != null && file.lastModified() != 0;
    }

    @Override
    public final boolean isStored(String key) {
        return getFile(key) != null;
    }

    protected final void trimToSize() {
        // -1 disables trimming; the limit is compared with the summed file lengths in bytes.
        if (maxSize != -1) {
            File files[] = directory.listFiles();
            int len = files.length;
            int filesSize = 0;
            for (int i = 0; i < len; i++) {
                filesSize += files[i].length();
            }
            if (filesSize > maxSize) {
                files = directory.listFiles();
                synchronized (this) {
                    // The comparator sorts newest first, so the oldest files end up at the end of
                    // the array.
                    Arrays.sort(files, new LastModifiedComparator(this));
                }
                len = files.length;
                // The count deleted is len / 10, and at least one. For example, with 20 files
                // files[19] and files[18] go.
                for (int i = len - 1; i >= 0 && i >= len - Math.max(1, len / 10); i--) {
                    File f = files[i];
                    f.delete();
                }
            }
        }
    }

    protected static byte[] readFile(File pFile) throws IOException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(pFile));
            int fileLen = (int) pFile.length();
            byte bytes[] = new byte[(int) pFile.length()];
            // read may return fewer bytes than asked for, so the loop continues until fileLen
            // bytes are in.
            for (int numRead = 0; numRead < fileLen;) {
                numRead += in.read(bytes, numRead, fileLen - numRead);
            }
            return bytes;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    protected static void writeFile(File pFile, byte pData[]) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(pFile));
            out.write(pData);
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns the file the key maps to, or null when it does not exist or the name cannot be
     * hashed.
     */
    public final File getFile(String key) {
        File file = null;
        String keyName = AndroidUtils.md5Hex(key + keySuffix);
        if (keyName != null) {
            keyName = withExtension(keyName);
            file = new File(directory, keyName);
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Shared with subclasses to space out trimToSize calls.
     */
    protected int writeCount;

    private final int maxSize;

    protected final File directory;

    protected final String keySuffix;

    private final String extension;

    private final EvictionListener listener;
}
