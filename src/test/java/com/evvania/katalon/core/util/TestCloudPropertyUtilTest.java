/*
 * Checks buildBrowserFullVersion: 122 with type beta gives 122 (beta), and an empty type gives the
 * bare version 17.
 */
package com.evvania.katalon.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestCloudPropertyUtilTest {

    @Test
    public void fullVersionNamesTheTypeOnlyWhenThereIsOne() {
        assertEquals("122 (beta)", TestCloudPropertyUtil.getInstance().buildBrowserFullVersion("122", "beta"));
        assertEquals("17", TestCloudPropertyUtil.getInstance().buildBrowserFullVersion("17", ""));
    }
}
