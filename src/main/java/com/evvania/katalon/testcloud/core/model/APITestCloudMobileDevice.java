/*
 * Mirrors one entry of the service's mobile device JSON as Gson fills it through its fields;
 * parseMobileDevicesForDialog copies each entry into a TestCloudDevice under its OS and OS
 * version.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * One mobile device as the service lists it.
 */
public class APITestCloudMobileDevice {

    private String os;

    private String osVersion;

    private String name;

    /**
     * Gson matches the JSON names HIGH and LIMITED to the enum constants.
     */
    private TestCloudMobileAvailability availability;

    private boolean privateDevice;

    private String platformName;

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getName() {
        return name;
    }

    public TestCloudMobileAvailability getAvailability() {
        return availability;
    }

    public boolean isPrivateDevice() {
        return privateDevice;
    }

    public String getPlatformName() {
        return platformName;
    }
}
