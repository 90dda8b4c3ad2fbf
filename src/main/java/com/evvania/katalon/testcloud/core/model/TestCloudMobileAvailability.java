/*
 * Availability level of a mobile device, read from the service's JSON by constant name.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * HIGH devices start at once; LIMITED ones may have to be waited for.
 */
public enum TestCloudMobileAvailability {
    HIGH, LIMITED
}
