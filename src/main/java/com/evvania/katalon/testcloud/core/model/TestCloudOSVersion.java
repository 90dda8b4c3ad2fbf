/*
 * Middle level of the mobile device tree: one version of an OS with the devices on it, appended in
 * the service's order.
 */
package com.evvania.katalon.testcloud.core.model;

import java.util.ArrayList;
import java.util.List;

public class TestCloudOSVersion {

    private String osVersion;

    private List<TestCloudDevice> deviceList = new ArrayList<>();

    public TestCloudOSVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public List<TestCloudDevice> getDeviceList() {
        return deviceList;
    }
}
