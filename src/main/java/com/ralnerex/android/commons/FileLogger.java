/*
 * Writes log lines to one file in the app's external cache directory and rotates it once it grows
 * past a size limit. init must run first to set the shared directory. Until then, or when no
 * directory is found, getLogFile yields null and entries are skipped. log and logException only
 * package an entry into a LogWriteTask for the shared TaskExecutor, and that task calls getLogFile
 * on each write, so rotation is checked per entry.
 */
package com.ralnerex.android.commons;

import android.content.Context;
import android.os.Environment;

import com.ralnerex.util.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger {

    private static TaskExecutor logger = TaskExecutor.getInstance();
    /**
     * Stays null until init finds a directory, and getLogFile checks it before building any path.
     */
    private static String logDirectory = null;

    private FileLogger() {
    }

    public static void init(Context appContext) {
        // Falls back to external storage where getExternalCacheDir() is missing
        try {
            // A null result leaves logDirectory unchanged, so logging stays off.
            File externalCacheDir = appContext.getExternalCacheDir();
            if (externalCacheDir != null) {
                logDirectory = externalCacheDir.getAbsolutePath();
            }
        } catch (NoSuchMethodError e) {
            // Fallback to cache in external storage.
            logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    public static void logException(Throwable t) {
        String stacktrace;
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        stacktrace = stringWriter.toString();
        // The full stack trace, causes included, is logged under the fixed tag UnhandledException.
        printWriter.close();

        log("UnhandledException", stacktrace);
    }

    public static void log(String tag, String message) {
        logger.submit(new LogWriteTask(tag, message));
    }

    /**
     * Returns the current log file instance.
     */
    static File getLogFile() {
        File logFile = null;
        if (AndroidUtils.isExternalStorageMounted() && logDirectory != null) {
            logFile = new File(logDirectory + "/acme_chat.log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (logFile.length() > 1024 * 1024) {
                String currentTime = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss").format(new Date(System.currentTimeMillis()));
                try {
                    File newFile = new File(logDirectory + "/acme_chat_" + currentTime + ".log");
                    newFile.createNewFile();
                    logFile.renameTo(newFile);
                    logFile = new File(logDirectory + "/acme_chat.log");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return logFile;
    }
}
