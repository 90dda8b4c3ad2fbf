/*
 * Top of the desktop environment tree: one OS display name with its browsers in first-seen order,
 * and each browser holds its versions.
 */
package com.evvania.katalon.testcloud.core.model;

import java.util.ArrayList;
import java.util.List;

public class TestCloudOS {

    private String osDisplayName;

    private List<TestCloudBrowser> browsers = new ArrayList<>();

    public TestCloudOS(String osDisplayName) {
        this.osDisplayName = osDisplayName;
    }

    public String getOsDisplayName() {
        return osDisplayName;
    }

    public List<TestCloudBrowser> getBrowsers() {
        return browsers;
    }
}
