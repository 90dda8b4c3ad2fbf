/*
 * One device of the mobile tree, built by parseMobileDevicesForDialog from each listed device and
 * returned by the dialog as the chosen target for mobile browser and native runs, with OS and
 * platform kept by TestCloudEntity.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * A mobile device of the cloud service, for a mobile browser or a native application run.
 */
public class TestCloudDevice extends TestCloudEntity {

    private String osVersion;

    private String name;

    /**
     * The dialog marks LIMITED devices with a trailing " *" and can hide them while its
     * high-availability box is ticked.
     */
    private TestCloudMobileAvailability availability;

    private boolean privateDevice;

    public TestCloudDevice(String os, String osVersion, String name, TestCloudMobileAvailability availability,
            boolean privateDevice, String platformName) {
        super(os, platformName);
        this.osVersion = osVersion;
        this.name = name;
        this.availability = availability;
        this.privateDevice = privateDevice;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getName() {
        return name;
    }

    public TestCloudMobileAvailability getAvailability() {
        return availability;
    }

    public boolean isPrivateDevice() {
        return privateDevice;
    }
}
