/*
 * Holds an application's id, file name and platform as Gson reads them; the selector filters the
 * list by platform and selects by id.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * An application uploaded to the cloud service, for one platform.
 */
public class TestCloudApplication {

    private String id;

    private String fileName;

    private String platform;

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPlatform() {
        return platform;
    }
}
