/*
 * Tagged log sink with debug, info and error methods; error also takes a throwable.
 */
package com.ralnerex.util;

/**
 * Interface of all loggers 
 * 
 */
public interface Logger {
    void debug(String tag, String message);
    void error(String tag, String message, Throwable t);
    void info(String tag, String message);
}
