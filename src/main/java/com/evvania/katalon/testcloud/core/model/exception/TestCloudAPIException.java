/*
 * Thrown by TestCloudController.get for transport errors, bad addresses, interruptions and non-2xx
 * answers, and keeps the cause where there is one.
 */
package com.evvania.katalon.testcloud.core.model.exception;

/**
 * A call to the cloud service failed: no answer, or an answer that is not a success.
 */
public class TestCloudAPIException extends TestCloudException {

    private static final long serialVersionUID = 1L;

    public TestCloudAPIException(String message) {
        super(message);
    }

    public TestCloudAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
