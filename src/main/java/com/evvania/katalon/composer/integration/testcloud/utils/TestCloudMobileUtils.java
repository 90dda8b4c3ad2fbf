/*
 * Helpers for the mobile device tree of OS, version and device: filtering it by availability into
 * new containers, ordering private devices first and naming a device for display.
 */
package com.evvania.katalon.composer.integration.testcloud.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileAvailability;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOSVersion;

public class TestCloudMobileUtils {

    /**
     * A new OS, version and device tree holding only the devices of the given availability, with
     * no empty version or OS left. The given list is shared by both mobile tabs and stays as it
     * is. Each device list comes sorted private first, the order the tabs show, so that indexes
     * read from a tab match every copy made from the same list.
     */
    public static List<TestCloudMobileOS> filteredMobileDeviceList(List<TestCloudMobileOS> mobileDeviceList,
            TestCloudMobileAvailability availability) {
        // Example: Android with version 13 holding one LIMITED device and version 14 holding only
        // other devices yields, for LIMITED, Android with version 13 alone. An OS with no match is
        // dropped.
        List<TestCloudMobileOS> filtered = new ArrayList<>();
        for (TestCloudMobileOS os : mobileDeviceList) {
            // The OS and version objects are new, but the device objects themselves are shared
            // with the input.
            TestCloudMobileOS filteredOs = new TestCloudMobileOS(os.getOs());
            for (TestCloudOSVersion osVersion : os.getOsVersions()) {
                TestCloudOSVersion filteredVersion = new TestCloudOSVersion(osVersion.getOsVersion());
                for (TestCloudDevice device : osVersion.getDeviceList()) {
                    if (device.getAvailability() == availability) {
                        filteredVersion.getDeviceList().add(device);
                    }
                }
                if (!filteredVersion.getDeviceList().isEmpty()) {
                    // Sorting happens only on the copy's list.
                    filteredVersion.getDeviceList().sort(sortPrivateDevicesFirst());
                    filteredOs.getOsVersions().add(filteredVersion);
                }
            }
            if (!filteredOs.getOsVersions().isEmpty()) {
                filtered.add(filteredOs);
            }
        }
        return filtered;
    }

    /**
     * Private devices before public ones; a stable sort keeps the service's order otherwise.
     */
    public static Comparator<TestCloudDevice> sortPrivateDevicesFirst() {
        // The key is false for private devices and false sorts before true, so they come first;
        // List.sort is stable, so each group keeps its input order.
        return Comparator.comparing(device -> !device.isPrivateDevice());
    }

    /**
     * The device name, marked when the device is private and when its availability is limited, so
     * that devices of the same name stay apart.
     */
    public static String getDeviceDisplayName(TestCloudDevice device) {
        // Example: a private device named Pixel 7 with limited availability shows as Pixel 7
        // (Private) *.
        String name = device.isPrivateDevice() ? device.getName() + " (Private)" : device.getName();
        return device.getAvailability() == TestCloudMobileAvailability.LIMITED ? name + " *" : name;
    }
}
