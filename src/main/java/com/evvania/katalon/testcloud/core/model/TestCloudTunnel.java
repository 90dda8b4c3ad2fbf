/*
 * One entry of the service's tunnel list, as Gson reads it.
 */
package com.evvania.katalon.testcloud.core.model;

/**
 * A tunnel that the user started and that the cloud service can reach.
 */
public class TestCloudTunnel {

    private String id;
}
