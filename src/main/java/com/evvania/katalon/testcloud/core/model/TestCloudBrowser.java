/*
 * One browser under one OS in the dialog's environment tree.
 */
package com.evvania.katalon.testcloud.core.model;

import java.util.ArrayList;
import java.util.List;

public class TestCloudBrowser {

    private String browserDisplayName;

    /**
     * Returned live, so parseEnvironmentsToOSForDialog appends versions to it directly, in the
     * service's order.
     */
    private List<TestCloudBrowserVersion> versions = new ArrayList<>();

    public TestCloudBrowser(String browserDisplayName) {
        this.browserDisplayName = browserDisplayName;
    }

    public String getBrowserDisplayName() {
        return browserDisplayName;
    }

    public List<TestCloudBrowserVersion> getVersions() {
        return versions;
    }
}
