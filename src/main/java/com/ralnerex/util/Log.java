package com.ralnerex.util;

/**
 * Short-form logging calls, passed on to {@link Log2} and its logger.
 */
public final class Log {

    private Log() {}

    public static boolean isEnabled() {
        return Log2.isEnabled();
    }

    public static void d(String tag, String message) {
        Log2.debug(tag, message);
    }

    public static void i(String tag, String message) {
        Log2.info(tag, message);
    }

    public static void e(String tag, String message) {
        Log2.logError(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log2.error(tag, message, t);
    }
}
