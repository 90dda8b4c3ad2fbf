/*
 * Carries the upload-page URL pattern as the event payload; it is set once and only read
 * afterwards.
 */
package com.evvania.katalon.testcloud.core.event;

/**
 * Posted when the user asks to upload an application. The URL is a MessageFormat pattern whose
 * {0} receives the service's upload page.
 */
public class TestCloudUploadApplicationLinkSelected {

    private String url;

    public TestCloudUploadApplicationLinkSelected(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
