/*
 * Formats a browser version for display and is reached through one shared instance.
 */
package com.evvania.katalon.core.util;

import org.apache.commons.lang.StringUtils;

public class TestCloudPropertyUtil {

    private static final TestCloudPropertyUtil INSTANCE = new TestCloudPropertyUtil();

    public static TestCloudPropertyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The version as the user sees it, e.g. "121" with type "beta" gives "121 (beta)"; a version
     * with no type stays as it is.
     */
    public String buildBrowserFullVersion(String browserVersion, String browserVersionType) {
        // Blank covers null, empty and whitespace-only types, so "121" with type " " stays "121".
        if (StringUtils.isBlank(browserVersionType)) {
            return browserVersion;
        }
        return browserVersion + " (" + browserVersionType + ")";
    }
}
