/*
 * Records the one tracked action, running a test suite on the cloud, as an info line in the
 * project's log.
 */
package com.evvania.katalon.tracking.service;

import com.evvania.katalon.composer.components.log.LoggerSingleton;

/**
 * The host studio's usage-analytics service is not part of this project: each tracked action is
 * written to the project's log instead.
 */
public class Trackings {

    public static void trackClickExecuteTestSuiteWithTestCloud() {
        LoggerSingleton.logInfo("Tracked: execute test suite with the cloud test environment");
    }
}
