package com.obdelio.spellcheck.util;

/**
 * Tiny logging interface.
 */
public interface Logger {

    /**
     * Log the specified string.
     */
    public void log(String message);
}
