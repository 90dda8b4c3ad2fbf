/*
 * Fetches the service's environments, devices, tunnels, applications, trial notes and OS timeouts
 * with plain GET requests that all go through get, and turns the JSON bodies into model arrays
 * with Gson. The two parse methods then group those flat arrays into OS trees for the dialog and
 * keep the service's order. One HttpClient and one Gson are made per controller and reused by
 * every call, and serviceUrl is fixed at construction.
 */
package com.evvania.katalon.testcloud.core.service;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evvania.katalon.core.util.TestCloudPropertyUtil;
import com.evvania.katalon.testcloud.core.model.APITestCloudMobileDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudBrowserVersion;
import com.evvania.katalon.testcloud.core.model.TestCloudDesktopBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudEnvironment;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOSVersion;
import com.evvania.katalon.testcloud.core.model.TestCloudTunnel;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudAPIException;
import com.google.gson.Gson;

/**
 * Talks to the cloud service over HTTP with JSON, at the service URL it is given (the setting
 * testcloud.url).
 */
public class TestCloudController implements ITestCloudController {

    /**
     * Every request path is appended to this as it is, so the base plus "/api/tunnels" gives the
     * tunnel list's address.
     */
    private final String serviceUrl;

    private final HttpClient httpClient = HttpClient.newHttpClient();

    private final Gson gson = new Gson();

    public TestCloudController(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    @Override
    public TestCloudEnvironment[] getEnvironments() throws TestCloudAPIException {
        // If the call fails, get throws before Gson sees any text.
        return gson.fromJson(get("/api/environments"), TestCloudEnvironment[].class);
    }

    @Override
    public List<TestCloudOS> parseEnvironmentsToOSForDialog(TestCloudEnvironment[] environments) {
        // Linked, so the returned OSes keep the order in which each one first appears in the
        // service's list.
        Map<String, TestCloudOS> oses = new LinkedHashMap<>();
        // Keyed by OS and browser name joined with a newline, so the same browser under two OSes
        // gets two nodes; a plain map is enough here because each OS's browser list keeps the
        // order.
        Map<String, TestCloudBrowser> browsers = new HashMap<>();
        // Example: entries (A, X, 122), (B, X, 122), (A, X, 121) give [A → X → 122, 121; B → X →
        // 122]; an empty array gives an empty list.
        for (TestCloudEnvironment environment : environments) {
            TestCloudOS os = oses.computeIfAbsent(environment.getOsDisplayName(), TestCloudOS::new);
            TestCloudBrowser browser = browsers.computeIfAbsent(
                    environment.getOsDisplayName() + "\n" + environment.getBrowserDisplayName(), key -> {
                        TestCloudBrowser newBrowser = new TestCloudBrowser(environment.getBrowserDisplayName());
                        os.getBrowsers().add(newBrowser);
                        return newBrowser;
                    });
            // Version "123" with type "beta" becomes "123 (beta)" in the TestCloudDesktopBrowser,
            // while TestCloudBrowserVersion keeps the two parts apart.
            String fullVersion = TestCloudPropertyUtil.getInstance()
                    .buildBrowserFullVersion(environment.getBrowserVersion(), environment.getBrowserVersionType());
            // Every environment adds one version and duplicates are not checked, so two equal
            // entries give two equal items.
            browser.getVersions()
                    .add(new TestCloudBrowserVersion(environment.getBrowserVersion(),
                            environment.getBrowserVersionType(),
                            new TestCloudDesktopBrowser(environment.getOs(), environment.getOsDisplayName(),
                                    environment.getBrowserDisplayName(), fullVersion, environment.getPlatform())));
        }
        // A new ArrayList, so the caller can change the list without touching the map.
        return new ArrayList<>(oses.values());
    }

    @Override
    public APITestCloudMobileDevice[] getMobileDevices() throws TestCloudAPIException {
        return gson.fromJson(get("/api/mobile-devices"), APITestCloudMobileDevice[].class);
    }

    @Override
    public List<TestCloudMobileOS> parseMobileDevicesForDialog(APITestCloudMobileDevice[] devices) {
        // Same grouping scheme as the desktop tree: OS order comes from first appearance, and
        // versions are keyed by OS and version joined with a newline, so version 14 of two
        // different OSes stays apart.
        Map<String, TestCloudMobileOS> oses = new LinkedHashMap<>();
        Map<String, TestCloudOSVersion> osVersions = new HashMap<>();
        for (APITestCloudMobileDevice device : devices) {
            TestCloudMobileOS os = oses.computeIfAbsent(device.getOs(), TestCloudMobileOS::new);
            TestCloudOSVersion osVersion = osVersions.computeIfAbsent(device.getOs() + "\n" + device.getOsVersion(),
                    key -> {
                        TestCloudOSVersion newVersion = new TestCloudOSVersion(device.getOsVersion());
                        os.getOsVersions().add(newVersion);
                        return newVersion;
                    });
            // One device per entry, copying availability and the private flag; tunnel use, timeout
            // and high availability start at false, 0 and false.
            osVersion.getDeviceList().add(new TestCloudDevice(device.getOs(), device.getOsVersion(), device.getName(),
                    device.getAvailability(), device.isPrivateDevice(), device.getPlatformName()));
        }
        return new ArrayList<>(oses.values());
    }

    @Override
    public TestCloudTunnel[] getTunnels() throws TestCloudAPIException {
        return gson.fromJson(get("/api/tunnels"), TestCloudTunnel[].class);
    }

    @Override
    public List<TestCloudApplication> requestTestCloudApplication() throws TestCloudAPIException {
        // Arrays.asList gives a fixed-size list, so copying it into an ArrayList lets callers add
        // and remove entries.
        return new ArrayList<>(Arrays.asList(gson.fromJson(get("/api/applications"), TestCloudApplication[].class)));
    }

    @Override
    public String getGATrialMessage() throws TestCloudAPIException {
        // Returns the body text as it is, without parsing.
        return get("/api/trial-notes");
    }

    /**
     * The timeout of a run on that OS, in minutes.
     */
    @Override
    public int getOSTimeout(String os) throws TestCloudAPIException {
        // The OS is encoded as a query value, so "macOS Sonoma" is sent as "macOS+Sonoma"; the
        // body is trimmed so that "90\n" gives 90, and a body that is not a whole number ends in
        // NumberFormatException.
        return Integer.parseInt(get("/api/timeout?os=" + URLEncoder.encode(os, StandardCharsets.UTF_8)).trim());
    }

    @Override
    public String getUploadApplicationUrl() {
        // Plain concatenation with no request, so it cannot fail on the network.
        return serviceUrl + "/applications/upload";
    }

    private String get(String path) throws TestCloudAPIException {
        try {
            // Sends synchronously and blocks the caller until the whole body has been read as a
            // string.
            HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(serviceUrl + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Integer division keeps the hundreds digit: 200 and 204 pass, while 302, 404 and 500
            // throw with the status and the body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new TestCloudAPIException(
                        "The cloud service answered " + response.statusCode() + " to " + path + ": " + response.body());
            }
            return response.body();
        } catch (IOException | IllegalArgumentException e) {
            throw new TestCloudAPIException("Cannot reach the cloud service at " + serviceUrl + ": " + e, e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since catching InterruptedException clears it and
            // callers further up may check it.
            Thread.currentThread().interrupt();
            throw new TestCloudAPIException("Interrupted while calling the cloud service: " + path, e);
        }
    }
}
