/*
 * Sends SDK log calls to Android logging. Debug and info messages go only to FileLogger, and only
 * when debugEnabled is set. Errors always go to Logcat, and to the file as well in debug mode.
 */
package com.ralnerex.android.xms;

import android.util.Log;

import com.ralnerex.android.commons.FileLogger;
import com.ralnerex.util.Logger;

final class ForwardingLogger implements Logger {

    final XMSApplication application;
    final boolean debugEnabled;

    ForwardingLogger(XMSApplication application, boolean debugEnabled) {
        this.application = application;
        this.debugEnabled = debugEnabled;
    }

    @Override
    public final void debug(String tag, String msg) {
        if (debugEnabled) {
            FileLogger.log(tag, msg);
        }
    }

    @Override
    public final void info(String tag, String msg) {
        if (debugEnabled) {
            FileLogger.log(tag, msg);
        }
    }

    @Override
    public final void error(String tag, String msg, Throwable tr) {
        // Logcat gets the stack trace when there is one, but FileLogger receives only the tag and
        // the message.
        if (tr == null) {
            Log.e(tag, msg);
        } else {
            Log.e(tag, msg, tr);
        }
        if (debugEnabled) {
            FileLogger.log(tag, msg);
        }
    }

}
