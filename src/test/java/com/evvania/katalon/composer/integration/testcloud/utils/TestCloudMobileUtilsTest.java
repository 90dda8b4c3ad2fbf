/*
 * Checks three helpers of TestCloudMobileUtils on small hand-built trees of OS, OS version and
 * device: filtering by availability, the private-first comparator and device display names.
 */
package com.evvania.katalon.composer.integration.testcloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileAvailability;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOSVersion;

public class TestCloudMobileUtilsTest {

    /**
     * Creates a version and adds the devices to its list in argument order.
     */
    private static TestCloudOSVersion version(String name, TestCloudDevice... devices) {
        TestCloudOSVersion version = new TestCloudOSVersion(name);
        version.getDeviceList().addAll(List.of(devices));
        return version;
    }

    /**
     * Every device is on Android 14 with platform Android; only name, availability and privacy
     * vary between them.
     */
    private static TestCloudDevice device(String name, TestCloudMobileAvailability availability, boolean isPrivate) {
        return new TestCloudDevice("Android", "14", name, availability, isPrivate, "Android");
    }

    private static List<String> names(List<TestCloudDevice> devices) {
        return devices.stream().map(TestCloudDevice::getName).collect(Collectors.toList());
    }

    @Test
    public void filterKeepsOnlyThatAvailabilityDropsEmptyBranchesAndLeavesTheOriginal() {
        TestCloudMobileOS android = new TestCloudMobileOS("Android");
        android.getOsVersions().add(version("14", device("A", TestCloudMobileAvailability.HIGH, false),
                device("B", TestCloudMobileAvailability.LIMITED, false),
                device("C", TestCloudMobileAvailability.HIGH, true)));
        android.getOsVersions().add(version("12", device("D", TestCloudMobileAvailability.LIMITED, false)));
        TestCloudMobileOS ios = new TestCloudMobileOS("iOS");
        ios.getOsVersions().add(version("17", device("E", TestCloudMobileAvailability.LIMITED, false)));
        List<TestCloudMobileOS> original = new ArrayList<>(List.of(android, ios));

        // Traced: HIGH keeps A and C under Android 14. Version 12 holds only the limited D and is
        // dropped, and iOS holds only the limited E and is dropped with it, which leaves one OS
        // with one version.
        List<TestCloudMobileOS> high = TestCloudMobileUtils.filteredMobileDeviceList(original,
                TestCloudMobileAvailability.HIGH);

        assertEquals(1, high.size());
        assertEquals(1, high.get(0).getOsVersions().size());
        // C comes before A although it was added after it, because C is private: the filtered
        // lists come out private first.
        assertEquals(List.of("C", "A"), names(high.get(0).getOsVersions().get(0).getDeviceList()));
        // The input keeps both OSes, both Android versions, and A, B and C in their order, so the
        // filter builds new lists instead of removing from the given ones.
        assertEquals(2, original.size());
        assertEquals(2, android.getOsVersions().size());
        assertEquals(List.of("A", "B", "C"), names(android.getOsVersions().get(0).getDeviceList()));
    }

    @Test
    public void privateDevicesComeFirstAndKeepTheirOrder() {
        List<TestCloudDevice> devices = new ArrayList<>(List.of(device("A", TestCloudMobileAvailability.HIGH, false),
                device("B", TestCloudMobileAvailability.HIGH, true), device("C", TestCloudMobileAvailability.HIGH, false),
                device("D", TestCloudMobileAvailability.HIGH, true)));

        // List.sort is stable, so devices of equal privacy keep their order: private B and D come
        // first, then A and C.
        devices.sort(TestCloudMobileUtils.sortPrivateDevicesFirst());

        assertEquals(List.of("B", "D", "A", "C"), names(devices));
    }

    @Test
    public void displayNamesTellDevicesOfOneNameApart() {
        String high = TestCloudMobileUtils.getDeviceDisplayName(device("Pixel", TestCloudMobileAvailability.HIGH, false));
        String limited = TestCloudMobileUtils
                .getDeviceDisplayName(device("Pixel", TestCloudMobileAvailability.LIMITED, false));
        String highPrivate = TestCloudMobileUtils
                .getDeviceDisplayName(device("Pixel", TestCloudMobileAvailability.HIGH, true));

        // Only inequality is checked, not the text: one name must give different display names
        // when availability differs and when privacy differs.
        assertNotEquals(high, limited);
        assertNotEquals(high, highPrivate);
    }
}
