/*
 * Appends one line, made of the timestamp, the tag and the message separated by spaces, to the
 * file FileLogger.getLogFile returns, and skips the entry when that is null.
 */
package com.ralnerex.android.commons;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class LogWriteTask implements Runnable {
    
    final String tag;
    final String message;

    LogWriteTask(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public final void run() {
        File logFile = FileLogger.getLogFile();

        if (logFile != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis()));
            String message = time + " " + tag + " " + this.message;

            try {
                // The true flag opens the file in append mode, so earlier entries are kept; on
                // IOException the entry is dropped after its trace is printed.
                BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true), 1024);
                try {
                    writer.append(message);
                    writer.newLine();
                } finally {
                    writer.close(); // also flushes
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
