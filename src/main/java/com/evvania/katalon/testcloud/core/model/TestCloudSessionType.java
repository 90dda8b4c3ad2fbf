/*
 * Kind of run chosen; the dialog's three tabs map to these values in order.
 */
package com.evvania.katalon.testcloud.core.model;

public enum TestCloudSessionType {
    DESKTOP_BROWSER, MOBILE_BROWSER, MOBILE_NATIVE
}
