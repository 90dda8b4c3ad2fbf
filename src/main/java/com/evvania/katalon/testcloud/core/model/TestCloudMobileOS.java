/*
 * Top of the mobile device tree: one OS with its versions in the service's order, and each version
 * holds its devices.
 */
package com.evvania.katalon.testcloud.core.model;

import java.util.ArrayList;
import java.util.List;

public class TestCloudMobileOS {

    private String os;

    private List<TestCloudOSVersion> osVersions = new ArrayList<>();

    public TestCloudMobileOS(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }

    public List<TestCloudOSVersion> getOsVersions() {
        return osVersions;
    }
}
