/*
 * Pairs one browser version, as the service lists it, with the environment that a run on it would
 * target.
 */
package com.evvania.katalon.testcloud.core.model;

public class TestCloudBrowserVersion {

    /**
     * Kept raw, without the type; the environment holds the combined form, so "123" and "beta"
     * here become "123 (beta)" there.
     */
    private String browserVersion;

    private String browserVersionType;

    private TestCloudDesktopBrowser environment;

    public TestCloudBrowserVersion(String browserVersion, String browserVersionType,
            TestCloudDesktopBrowser environment) {
        this.browserVersion = browserVersion;
        this.browserVersionType = browserVersionType;
        this.environment = environment;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public String getBrowserVersionType() {
        return browserVersionType;
    }

    public TestCloudDesktopBrowser getEnvironment() {
        return environment;
    }
}
