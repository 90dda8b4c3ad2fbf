/*
 * User-facing strings of the cloud environment dialog, the tunnel status and the loading messages,
 * kept as plain constants.
 */
package com.evvania.katalon.composer.integration.testcloud.constants;

public class IntegrationTestCloudComposerMessageConstants {

    public static final String DIA_TESTCLOUD_CONFIGURATION_TITLE = "Cloud Test Environment";

    public static final String DIA_RUN_BTN = "Run";

    public static final String DIA_CANCEL_BTN = "Cancel";

    public static final String DIA_REFRESH_BTN = "Refresh";

    public static final String DIA_BTN_HIGH_AVAILABILITY_DEVICES = "High availability devices only";

    public static final String DIA_EXECUTE_TUNNEL_LBL_V2 = "Run with tunnel for private domain testing";

    /**
     * Web address of the tunnel help page.
     */
    public static final String DIA_TUNNEL_INFO_LINK = "https://docs.evvania.com/testcloud/tunnel";

    public static final String LBL_OVERRIDE_APPLICATION = "Override the application of the run";

    public static final String LBL_OVERRIDE_APPLICATION_TOOLTIP = "Run this configuration with an application uploaded to the cloud instead of the one the test names";

    public static final String LNK_TUNNEL_SETUP_HELPER = "Set up the tunnel";

    /**
     * The leading asterisk matches the " *" suffix that TestCloudMobileUtils.getDeviceDisplayName
     * adds to devices of limited availability.
     */
    public static final String MSG_DEVICE_WITH_LIMITED_AVAILABILITY = "* Devices with limited availability may take longer to start.";

    public static final String MSG_LOADING = "Loading...";

    public static final String MSG_STATUS_AVAILABLE = "Tunnel is available.";

    /**
     * A MessageFormat pattern: {0} takes a further message, which is appended after the status.
     */
    public static final String MSG_TUNNEL_NOT_AVAILABLE = "Tunnel is not available. {0}";

    public static final String MSG_ERR_NO_TUNNEL = "No tunnel is running";

    public static final String JOB_LOADING_ENVIRONMENTS = "Loading environments...";

    public static final String JOB_LOADING_MOBILE_DEVICES = "Loading mobile devices...";

    public static final String JOB_LOADING_MOBILE_APPLICATIONS = "Loading applications...";

    public static final String JOB_LOADING_TRIAL_INFORMATION = "Loading notes...";

    /**
     * Title and message pair for the error shown when the environments cannot be fetched.
     */
    public static final String TITLE_ERR_FETCH_TESTCLOUD_ENVIRONMENTS = "Error";

    public static final String MSG_ERR_FETCH_TESTCLOUD_ENVIRONMENTS = "Unable to load the cloud test environments.";
}
