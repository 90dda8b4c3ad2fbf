/*
 * Checked base of the cloud service's errors, so callers have to catch it or declare it.
 */
package com.evvania.katalon.testcloud.core.model.exception;

public class TestCloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public TestCloudException(String message) {
        super(message);
    }

    public TestCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
