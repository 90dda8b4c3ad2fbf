/*
 * Mirrors one entry of the service's environment JSON as Gson reads it;
 * parseEnvironmentsToOSForDialog groups these entries by OS display name, then by browser display
 * name.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * One desktop environment as the service lists it: an OS with one browser version.
 */
public class TestCloudEnvironment {

    private String os;

    private String osDisplayName;

    private String browserDisplayName;

    private String browserVersion;

    /**
     * May be blank, in which case the displayed version is the bare browserVersion.
     */
    private String browserVersionType;

    private String platform;

    public String getOs() {
        return os;
    }

    public String getOsDisplayName() {
        return osDisplayName;
    }

    public String getBrowserDisplayName() {
        return browserDisplayName;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public String getBrowserVersionType() {
        return browserVersionType;
    }

    public String getPlatform() {
        return platform;
    }
}
