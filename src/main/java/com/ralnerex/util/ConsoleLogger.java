/*
 * Implements Logger by printing one line per call to standard output, each starting with "###{",
 * the current epoch milliseconds, "}", the level name and the bracketed tag.
 */
package com.ralnerex.util;

/**
 * A logger that logs to the console. 
 * 
 */
final class ConsoleLogger implements Logger {
    @Override
    public final void debug(String tag, String message) {
        System.out.println("###{" + System.currentTimeMillis() + "} DEBUG [" + tag + "]: " + message);
    }

    @Override
    public final void error(String tag, String message, Throwable t) {
        final StringBuilder errorBuilder = new StringBuilder("###{").append(System.currentTimeMillis()).
                                                    append("} ERROR [").append(tag).append("]: ").
                                                    append(message);
        // Null is allowed, as Log2.logError passes it; the line then ends at the message, with no
        // cause and no stack trace.
        if (t != null) {
            errorBuilder.append(", cause: ").append(t.getClass()).append(":").append(t.getMessage());
        }
        System.out.println(errorBuilder.toString());
        if (t != null) {
            t.printStackTrace();
        }
    }

    @Override
    public final void info(String tag, String message) {
        System.out.println("###{" + System.currentTimeMillis() + "} INFO [" + tag + "]: " + message);
    }
}
