/*
 * Checks TestCloudController against one StubService started for the whole class. It checks how
 * environments and mobile devices from the sample data are grouped for the dialog, that each call
 * answers from the data folder as it is at that moment, and that an unreachable address gives a
 * TestCloudAPIException. The data folder is never reset here, so the timeouts.txt written in one
 * test stays changed for the rest of the class; no other test here reads it.
 */
package com.evvania.katalon.testcloud.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvania.katalon.testcloud.core.model.TestCloudDesktopBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileAvailability;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOS;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudAPIException;

public class TestCloudControllerTest {

    private static StubService service;

    private static TestCloudController controller;

    @BeforeClass
    public static void startService() throws Exception {
        service = new StubService();
        controller = new TestCloudController(service.url);
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.close();
    }

    @Test
    public void environmentsAreGroupedByOsThenBrowserInTheServiceOrder() throws Exception {
        // The expected names come from the sample environments.json, and the test holds them to
        // the order the service lists them in, not to a sorted order.
        List<TestCloudOS> oses = controller.parseEnvironmentsToOSForDialog(controller.getEnvironments());

        assertEquals(List.of("Windows 11", "macOS Sonoma"),
                oses.stream().map(TestCloudOS::getOsDisplayName).collect(Collectors.toList()));
        assertEquals(List.of("Chrome", "Firefox"), oses.get(0).getBrowsers().stream()
                .map(browser -> browser.getBrowserDisplayName()).collect(Collectors.toList()));
        assertEquals(List.of("121", "122"), oses.get(0).getBrowsers().get(0).getVersions().stream()
                .map(version -> version.getBrowserVersion()).collect(Collectors.toList()));
        // This is the second Chrome version on Windows 11: its version text carries the browser
        // type in parentheses, while getOs gives the id windows-11, not the display name Windows
        // 11.
        TestCloudDesktopBrowser beta = oses.get(0).getBrowsers().get(0).getVersions().get(1).getEnvironment();
        assertEquals("122 (beta)", beta.getBrowserVersion());
        assertEquals("windows-11", beta.getOs());
        assertEquals("Windows", beta.getPlatformName());
    }

    @Test
    public void mobileDevicesAreGroupedByOsThenVersionInTheServiceOrder() throws Exception {
        List<TestCloudMobileOS> oses = controller.parseMobileDevicesForDialog(controller.getMobileDevices());

        assertEquals(List.of("Android", "iOS"), oses.stream().map(TestCloudMobileOS::getOs).collect(Collectors.toList()));
        // 14 before 12 shows that the versions keep the service order and are not sorted by
        // number.
        assertEquals(List.of("14", "12"), oses.get(0).getOsVersions().stream().map(version -> version.getOsVersion())
                .collect(Collectors.toList()));
        List<TestCloudDevice> android14 = oses.get(0).getOsVersions().get(0).getDeviceList();
        // The private Pixel 8 Pro stays last here: parsing keeps the service order and does not
        // put private devices first.
        assertEquals(List.of("Pixel 8", "Galaxy S24", "Pixel 8 Pro"),
                android14.stream().map(TestCloudDevice::getName).collect(Collectors.toList()));
        assertEquals(TestCloudMobileAvailability.LIMITED, android14.get(1).getAvailability());
        assertTrue(android14.get(2).isPrivateDevice());
        assertFalse(android14.get(0).isPrivateDevice());
        assertEquals("Android", android14.get(0).getPlatformName());
    }

    @Test
    public void callsAnswerWhatTheDataFolderHoldsNow() throws Exception {
        assertEquals(1, controller.getTunnels().length);
        assertEquals(3, controller.requestTestCloudApplication().size());
        // 45 comes from the sample timeouts.txt; after write the next call gives 50, so the
        // controller does not keep the earlier answer. write replaces the whole file, so Android
        // then has no line and the stub answers 404.
        assertEquals(45, controller.getOSTimeout("iOS"));
        service.write("timeouts.txt", "iOS=50\n");
        assertEquals(50, controller.getOSTimeout("iOS"));
        try {
            controller.getOSTimeout("Android");
            fail("A 404 must fail");
        } catch (TestCloudAPIException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    @Test
    public void aStoppedServiceGivesAnApiException() throws Exception {
        TestCloudController stopped;
        // try-with-resources ends the other service before any call, so its URL names a port no
        // process listens on.
        try (StubService other = new StubService()) {
            stopped = new TestCloudController(other.url);
        }
        try {
            stopped.getEnvironments();
            fail("No service runs");
        } catch (TestCloudAPIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot reach the cloud service"));
        }
    }
}
