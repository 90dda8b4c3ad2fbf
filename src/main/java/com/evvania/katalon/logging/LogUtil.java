/*
 * Passes error messages and throwables unchanged to LoggerSingleton.logError and adds nothing of
 * its own.
 */
package com.evvania.katalon.logging;

import com.evvania.katalon.composer.components.log.LoggerSingleton;

/**
 * Hands on to the project's log.
 */
public class LogUtil {

    public static void logError(String message) {
        LoggerSingleton.logError(message);
    }

    public static void logError(Throwable throwable) {
        LoggerSingleton.logError(throwable);
    }
}
