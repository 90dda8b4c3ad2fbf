/*
 * Runs the configuration dialog's checks inside an OSGi framework rather than on the test's class
 * path. start launches a StubService process and points the testcloud.url and user.home system
 * properties at it and at a new temporary folder. It then starts the framework, loads
 * ConfigurationDialogJobs through the project bundle and calls its setUp job with the data folder.
 * Each test calls one static job by name through run. After every test the cleanUp job runs, and
 * then the sample data is copied back. stop ends the framework first and the service process last.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.evvania.katalon.composer.integration.testcloud.example.Launcher;
import com.evvania.katalon.testcloud.core.service.StubService;

/**
 * The dialog's jobs, inside Equinox as the example host runs the dialog: ConfigurationDialogJobs
 * runs in the project's bundle (this test folder is a fragment of it), against the stand-in service,
 * with the preference store in a temporary home. Only java.* and JUnit types cross.
 */
public class TestCloudConfigurationDialogTest {

    /**
     * Shared by all tests of the class; after each test its data folder is reset, not recreated.
     */
    private static StubService service;

    private static Framework framework;

    /**
     * Loaded by the project bundle's class loader, so it is reached only reflectively, and run
     * passes it nothing but Strings.
     */
    private static Class<?> jobs;

    @BeforeClass
    public static void start() throws Throwable {
        service = new StubService();
        // Both properties are set before Launcher.start, so any code run in the framework already
        // sees the service's address and a temporary home for its preferences.
        System.setProperty("testcloud.url", service.url);
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Map<String, String> properties = new HashMap<>();
        // Boot delegation lets bundle classes load org.junit and org.hamcrest from the parent
        // loader, so the jobs' assertions and this test use one set of JUnit classes.
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*");
        // Makes that parent the application class loader, which has JUnit on the test class path,
        // instead of the default boot loader.
        properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        framework = Launcher.start(properties);
        jobs = Launcher.projectBundle(framework)
                .loadClass(TestCloudConfigurationDialogTest.class.getPackageName() + ".ConfigurationDialogJobs");
        run("setUp", service.data.toString());
    }

    @AfterClass
    public static void stop() throws Exception {
        framework.stop();
        // Waits at most 10 000 ms for the framework to stop before the service process is ended.
        framework.waitForStop(10_000);
        service.close();
    }

    @After
    public void cleanUp() throws Throwable {
        // The cleanUp job runs first, while the data this test may have changed is still in place;
        // only then are the sample files copied back.
        run("cleanUp");
        service.resetData();
    }

    /**
     * Looks up a public static method with one String parameter per argument and calls it with a
     * null target: run("desktop") finds desktop(), and run("setUp", path) finds setUp(String). If
     * no such job exists, NoSuchMethodException is thrown out of this method.
     */
    private static void run(String job, String... arguments) throws Throwable {
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        try {
            jobs.getMethod(job, types).invoke(null, (Object[]) arguments);
        } catch (InvocationTargetException e) {
            // Unwraps the job's own AssertionError or exception, so JUnit reports it as this
            // test's failure and not as an InvocationTargetException.
            throw e.getCause();
        }
    }

    /**
     * Each test only names a job; the checks run inside the bundle, and whatever the job throws
     * fails the test.
     */
    @Test
    public void openFillsTheTabsAndTheNotes() throws Throwable {
        run("openFillsTheTabs");
    }

    @Test
    public void desktopRunGivesTheEntityWithTunnelAndTimeoutAndSavesIt() throws Throwable {
        run("desktop");
    }

    @Test
    public void mobileBrowserCascadesOverTheFilteredAndTheFullList() throws Throwable {
        run("mobileBrowser");
    }

    @Test
    public void nativeAppRunGivesDeviceAndApplication() throws Throwable {
        run("nativeApp");
    }

    @Test
    public void overrideOnAPlatformWithNoApplicationKeepsRunDisabled() throws Throwable {
        run("noApplication");
    }

    @Test
    public void tunnelStatusFollowsTheService() throws Throwable {
        run("tunnel");
    }

    @Test
    public void tunnelSetupHelpShowsItsSteps() throws Throwable {
        run("tunnelSetupHelp");
    }

    @Test
    public void applicationRefreshReloadsTheList() throws Throwable {
        run("applicationRefresh");
    }

    @Test
    public void anotherNativeOsClearsTheOverride() throws Throwable {
        run("anotherNativeOs");
    }

    @Test
    public void aNewDialogRestoresTheLastRun() throws Throwable {
        run("restoreLastRun");
    }

    @Test
    public void aPresetIsRestored() throws Throwable {
        run("restorePreset");
    }

    @Test
    public void cancelSavesNothingAndResetRestoresFromPreferences() throws Throwable {
        run("cancelAndReset");
    }

    @Test
    public void runWithNoHighAvailabilityDeviceKeepsTheDialogOpen() throws Throwable {
        run("noDeviceLeft");
    }

    @Test
    public void noEnvironmentOpensTheDialogAndRunKeepsItOpen() throws Throwable {
        run("noEnvironment");
    }

    @Test
    public void overrideWithNoDeviceShowsNoApplication() throws Throwable {
        run("overrideWithNoDevice");
    }

    @Test
    public void highAvailabilityOffKeepsTheShownDeviceAndAPresetLimitedDeviceIsRestored() throws Throwable {
        run("highAvailabilityOffKeepsTheShownDevice");
    }

    @Test
    public void selectorShowsThePlatformsApplicationsAndSelectsById() throws Throwable {
        run("selectorApplications");
    }

    @Test
    public void selectorPostsRefreshAndUploadEvents() throws Throwable {
        run("selectorEvents");
    }
}
