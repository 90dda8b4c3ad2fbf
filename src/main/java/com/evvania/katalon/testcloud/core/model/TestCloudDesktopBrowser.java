/*
 * Carries a desktop run's OS display name, browser and full version on top of the OS, platform and
 * run options that TestCloudEntity keeps.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * A desktop browser environment. The browser version is in the full form that
 * TestCloudPropertyUtil.buildBrowserFullVersion builds, the same as the dialog's version items.
 */
public class TestCloudDesktopBrowser extends TestCloudEntity {

    private String osDisplayName;

    private String browserDisplayName;

    private String browserVersion;

    /**
     * os goes to TestCloudEntity as the service's key, such as "windows-11", while osDisplayName
     * is the name the dialog lists, such as "Windows 11"; browserVersion is expected in full form,
     * such as "122 (beta)".
     */
    public TestCloudDesktopBrowser(String os, String osDisplayName, String browserDisplayName, String browserVersion,
            String platformName) {
        super(os, platformName);
        this.osDisplayName = osDisplayName;
        this.browserDisplayName = browserDisplayName;
        this.browserVersion = browserVersion;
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
}
