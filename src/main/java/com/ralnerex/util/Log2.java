package com.ralnerex.util;

/**
 * Static logging facade that passes messages to a replaceable {@link Logger},
 * which logs to the console by default.
 * 
 */
public final class Log2 {
    /** Lowest level that is logged; debug is 3, info 4 and error 6. */
    private static int level = 2;
    private static boolean enabled = true;
    private static Logger logger = new ConsoleLogger();

    private Log2() {}

    public static boolean isEnabled() {
        return enabled;
    }
    public static void disable(boolean disable) {
        enabled = false;
    }
    public static int getLevel() {
        return level;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    /**
     * Every later call from any thread uses the new logger. The console logger is used until this
     * is called.
     */
    public static void setLogger(Logger logger) {
        Log2.logger = logger;
    }

    public static void debug(String tag, String message) {
        // With the default level 2, debug, info and error are all logged. Level 5 keeps only
        // errors, and 7 silences everything.
        if (enabled && level <= 3)
            logger.debug(tag, message);
    }

    /**
     * Debug line that also names the throwable; the logger gets its text, not its stack trace.
     */
    public static void debug(String tag, String message, Throwable t) {
        if (enabled && level <= 3)
            logger.debug(tag, message + ": " + t);
    }

    public static void error(String tag, String message, Throwable t) {
        if (enabled && level <= 6)  {            
                logger.error(tag, message, t);
        }
    }

    /**
     * Same as error without a cause: the logger receives null for the Throwable.
     */
    public static void logError(String tag, String errorMessage) {
        if (enabled && level <= 6) {
            logger.error(tag, errorMessage, null);
        }
    }

    public static void info(String tag, String message) {
        if (enabled && level <= 4)
            logger.info(tag, message);
    }
}
