/*
 * Base of the run targets: os and platformName are fixed at construction, while tunnel use,
 * timeout and the high-availability flag are set afterwards by whoever fills in the run.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * What a run on the cloud service targets: the OS and platform, whether it goes through the tunnel,
 * its timeout and whether only high-availability devices are wanted.
 */
public abstract class TestCloudEntity {

    private String os;

    private String platformName;

    private boolean usingTunnel;

    /**
     * Zero until setTimeout is called; no range is checked.
     */
    private int timeout;

    /**
     * A flag of the run itself, set apart from any availability a subclass stores.
     */
    private boolean highAvailableDevice;

    protected TestCloudEntity(String os, String platformName) {
        this.os = os;
        this.platformName = platformName;
    }

    public String getOs() {
        return os;
    }

    public String getPlatformName() {
        return platformName;
    }

    public boolean isUsingTunnel() {
        return usingTunnel;
    }

    public void setUsingTunnel(boolean usingTunnel) {
        this.usingTunnel = usingTunnel;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isHighAvailableDevice() {
        return highAvailableDevice;
    }

    public void setHighAvailableDevice(boolean highAvailableDevice) {
        this.highAvailableDevice = highAvailableDevice;
    }
}
