/*
 * Static helpers over one java.util.logging Logger. Both logError forms log at SEVERE, the
 * Throwable form with the throwable's message and its stack trace, and logInfo logs at INFO.
 */
package com.evvania.katalon.composer.components.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the project's log.
 */
public class LoggerSingleton {

    private static final Logger LOGGER = Logger.getLogger("com.evvania.katalon.composer");

    public static void logError(Throwable throwable) {
        LOGGER.log(Level.SEVERE, throwable.getMessage(), throwable);
    }

    public static void logError(String message) {
        LOGGER.severe(message);
    }

    public static void logInfo(String message) {
        LOGGER.info(message);
    }
}
