package com.ralnerex.android.commons;

/**
 * Logs uncaught exceptions, then hands them on to the previous default handler.
 */
public final class UncaughtExceptionReporter
        implements java.lang.Thread.UncaughtExceptionHandler {
    /**
     * Read when this object is constructed, before it is installed, so it holds the previous
     * default handler and not itself.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public final void uncaughtException(Thread t, Throwable e) {
        FileLogger.logException(e);
        defaultHandler.uncaughtException(t, e);
    }
}
