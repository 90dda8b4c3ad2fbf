/*
 * Declares the calls the dialog makes: the get and request methods fetch raw lists, text and
 * numbers from the service and throw TestCloudAPIException on failure. The two parse methods only
 * turn those raw arrays into the trees the dialog shows and make no further calls.
 */
package com.evvania.katalon.testcloud.core.service;

import java.util.List;

import com.evvania.katalon.testcloud.core.model.APITestCloudMobileDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudEnvironment;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOS;
import com.evvania.katalon.testcloud.core.model.TestCloudTunnel;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudAPIException;

/**
 * The calls that the configuration dialog makes to the cloud service.
 */
public interface ITestCloudController {

    /**
     * Flat list with one entry per OS and browser version pair; pass it to
     * parseEnvironmentsToOSForDialog to get the tree.
     */
    TestCloudEnvironment[] getEnvironments() throws TestCloudAPIException;

    /**
     * Groups the raw environments into OS, then browser, then version, in the service's order.
     */
    List<TestCloudOS> parseEnvironmentsToOSForDialog(TestCloudEnvironment[] environments);

    /**
     * Flat list with one entry per device; pass it to parseMobileDevicesForDialog to get the tree.
     */
    APITestCloudMobileDevice[] getMobileDevices() throws TestCloudAPIException;

    /**
     * Groups the raw devices into OS, then OS version, then device, in the service's order.
     */
    List<TestCloudMobileOS> parseMobileDevicesForDialog(APITestCloudMobileDevice[] devices);

    TestCloudTunnel[] getTunnels() throws TestCloudAPIException;

    List<TestCloudApplication> requestTestCloudApplication() throws TestCloudAPIException;

    /**
     * Text the dialog shows as it is, without parsing.
     */
    String getGATrialMessage() throws TestCloudAPIException;

    /**
     * Minutes for a run on the given OS identifier.
     */
    int getOSTimeout(String os) throws TestCloudAPIException;

    /**
     * Builds the address locally without a call, which is why it declares no exception.
     */
    String getUploadApplicationUrl();
}
