/*
 * Drives the cloud configuration dialog and the application selector on a real SWT display and
 * checks what they list, what they return and what they remember between openings. setUp has to
 * run first because it makes the Display and the host context. Every dialog is opened through
 * open, which records a child context for cleanUp; cleanUp closes all shells, disposes those
 * contexts and resets the preference store, so no job sees another's last run. Widgets are found
 * by walking the widget tree and by label text, and events are fired by hand. Jobs that rewrite
 * JSON files in the data folder change what later service calls answer, and waitFor pumps the
 * display while background loads finish.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.integration.testcloud.constants.IntegrationTestCloudComposerMessageConstants;
import com.evvania.katalon.composer.integration.testcloud.example.TestCloudHost;
import com.evvania.katalon.composer.mobile.objectspy.TestCloudApplicationSelectorComposite;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;
import com.evvania.katalon.testcloud.core.event.TestCloudUploadApplicationLinkSelected;
import com.evvania.katalon.testcloud.core.model.TestCloudDesktopBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileAvailability;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;
import com.evvania.katalon.testcloud.core.service.TestCloudController;

/**
 * Runs inside the project's bundle, called by TestCloudConfigurationDialogTest. Each job works the
 * dialog as a user does, through its widgets.
 */
public class ConfigurationDialogJobs {

    /**
     * The dialog's own label constants, so buttons are found by the same text the dialog shows and
     * still match if the wording changes.
     */
    private static final String TUNNEL = IntegrationTestCloudComposerMessageConstants.DIA_EXECUTE_TUNNEL_LBL_V2;

    private static final String OVERRIDE = IntegrationTestCloudComposerMessageConstants.LBL_OVERRIDE_APPLICATION;

    private static final String HIGH_AVAILABILITY = IntegrationTestCloudComposerMessageConstants.DIA_BTN_HIGH_AVAILABILITY_DEVICES;

    /**
     * Created in setUp on the calling thread; every widget call and every waitFor has to run on
     * that same thread.
     */
    private static Display display;

    private static IEclipseContext hostContext;

    private static Path data;

    /**
     * Every context that open creates, so cleanUp can dispose them after their shells.
     */
    private static final List<IEclipseContext> dialogContexts = new ArrayList<>();

    /**
     * Must run before any job; the service URL comes from the testcloud.url system property, the
     * same one selectorApplications passes to its own controller.
     */
    public static void setUp(String dataFolder) {
        data = Path.of(dataFolder);
        display = new Display();
        hostContext = TestCloudHost.createContext(display, System.getProperty("testcloud.url"));
    }

    public static void cleanUp() {
        // Shells are disposed first, then the contexts the dialogs were injected from.
        for (Shell shell : display.getShells()) {
            shell.dispose();
        }
        dialogContexts.forEach(IEclipseContext::dispose);
        dialogContexts.clear();
        // Every stored choice goes back to its default, so the next job never restores this job's
        // last run.
        ScopedPreferenceStore store = preferences();
        for (String name : store.preferenceNames()) {
            store.setToDefault(name);
        }
    }

    /**
     * Expects three tabs; the desktop tab's first combo lists OS display names and both mobile
     * tabs list OS names, each in the service's order, and the trial notes file's text has to
     * appear unchanged as the text of some Link.
     */
    public static void openFillsTheTabs() throws Exception {
        TestCloudConfigurationDialog dialog = open(null);
        CTabFolder tabs = tabFolder(dialog);

        assertEquals(3, tabs.getItemCount());
        assertArrayEquals(new String[] { "Windows 11", "macOS Sonoma" }, combos(dialog, 0).get(0).getItems());
        assertArrayEquals(new String[] { "Android", "iOS" }, combos(dialog, 1).get(0).getItems());
        assertArrayEquals(new String[] { "Android", "iOS" }, combos(dialog, 2).get(0).getItems());
        String notes = Files.readString(data.resolve("trial-notes.txt"));
        assertTrue(find(dialog.getShell(), Link.class).stream().anyMatch(link -> notes.equals(link.getText())));
    }

    /**
     * Runs the desktop tab with the tunnel ticked; the entity has to hold the full version form
     * and the tunnel flag, and the store keeps "Desktop Browsers" as deviceOS together with the OS
     * display name and the full version.
     */
    public static void desktop() {
        TestCloudConfigurationDialog dialog = runDesktop("macOS Sonoma", "Firefox", "123 (beta)");

        TestCloudDesktopBrowser browser = (TestCloudDesktopBrowser) dialog.getSelectingEntity();
        assertEquals("macOS Sonoma", browser.getOsDisplayName());
        assertEquals("Firefox", browser.getBrowserDisplayName());
        assertEquals("123 (beta)", browser.getBrowserVersion());
        assertTrue(browser.isUsingTunnel());
        assertEquals(90, browser.getTimeout());
        assertEquals(TestCloudSessionType.DESKTOP_BROWSER, dialog.getSelectingSessionType());
        assertEquals("Desktop Browsers", preferences().getString("platform.testcloud.deviceOS"));
        assertEquals("macOS Sonoma", preferences().getString("platform.testcloud.os"));
        assertEquals("123 (beta)", preferences().getString("platform.testcloud.browserversion"));
    }

    /**
     * The high-availability box starts ticked and shows only OS version 14; unticking it adds
     * version 12 and the limited device marked with a trailing " *". The chosen device then
     * carries no high-availability flag and a timeout of 30.
     */
    public static void mobileBrowser() {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 1);
        List<Combo> combos = combos(dialog, 1);
        Button highAvailability = button(dialog, HIGH_AVAILABILITY, 1);

        assertTrue(highAvailability.getSelection());
        assertArrayEquals(new String[] { "14" }, combos.get(1).getItems());
        assertArrayEquals(new String[] { "Pixel 8 Pro (Private)", "Pixel 8" }, combos.get(2).getItems());
        click(highAvailability);
        assertArrayEquals(new String[] { "14", "12" }, combos.get(1).getItems());
        assertArrayEquals(new String[] { "Pixel 8 Pro (Private)", "Pixel 8", "Galaxy S24 *" },
                combos.get(2).getItems());
        select(combos.get(2), "Galaxy S24 *");
        click(button(dialog, "Run"));

        TestCloudDevice device = (TestCloudDevice) dialog.getSelectingEntity();
        assertEquals("Galaxy S24", device.getName());
        assertFalse(device.isHighAvailableDevice());
        assertEquals(30, device.getTimeout());
        assertEquals(TestCloudSessionType.MOBILE_BROWSER, dialog.getSelectingSessionType());
    }

    /**
     * Ticking override shows only the Android applications, in listed order; choosing
     * bank-android.apk keeps Run enabled, and the result has that application's id, 102, the first
     * device and the native session type.
     */
    public static void nativeApp() {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 2);
        click(button(dialog, OVERRIDE));
        Combo applications = applicationCombo(dialog);

        assertArrayEquals(new String[] { "shop-android.apk", "bank-android.apk" }, applications.getItems());
        assertTrue(button(dialog, "Run").getEnabled());
        select(applications, "bank-android.apk");
        assertTrue(button(dialog, "Run").getEnabled());
        click(button(dialog, "Run"));

        assertEquals(Window.OK, dialog.getReturnCode());
        assertEquals("Pixel 8 Pro", ((TestCloudDevice) dialog.getSelectingEntity()).getName());
        assertEquals("102", dialog.getSelectingMobileApplication().getId());
        assertEquals(TestCloudSessionType.MOBILE_NATIVE, dialog.getSelectingSessionType());
    }

    /**
     * Leaves only an iOS entry in the application list, so override on the Android device finds
     * nothing to pick and Run is disabled.
     */
    public static void noApplication() throws Exception {
        Files.writeString(data.resolve("applications.json"),
                "[{\"id\": \"201\", \"fileName\": \"shop-ios.ipa\", \"platform\": \"iOS\"}]");
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 2);
        click(button(dialog, OVERRIDE));

        assertEquals(0, applicationCombo(dialog).getItemCount());
        assertFalse(button(dialog, "Run").getEnabled());
    }

    /**
     * Ticking the tunnel box shows the refresh button, the first Button in Run's parent. The
     * status Link changes in the background, hence waitFor; after tunnels.json is emptied, a
     * refresh reports the tunnel as not available and ends with the setup-helper link.
     */
    public static void tunnel() throws Exception {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 0);
        Button tunnel = button(dialog, TUNNEL);
        Link status = find(tunnel.getParent(), Link.class).get(0);
        Button refresh = find(button(dialog, "Run").getParent(), Button.class).get(0);

        click(tunnel);
        assertTrue(refresh.getVisible());
        waitFor(() -> IntegrationTestCloudComposerMessageConstants.MSG_STATUS_AVAILABLE.equals(status.getText()));
        Files.writeString(data.resolve("tunnels.json"), "[]");
        click(refresh);
        waitFor(() -> status.getText().startsWith("Tunnel is not available."));
        assertTrue(status.getText()
                .endsWith("<a href=\"\">" + IntegrationTestCloudComposerMessageConstants.LNK_TUNNEL_SETUP_HELPER + "</a>"));
    }

    /**
     * Opens the instruction dialog without blocking and expects four labels, with the second
     * naming the tunnel start command.
     */
    public static void tunnelSetupHelp() {
        SetupTunnelInstructionDialog help = new SetupTunnelInstructionDialog(new Shell(display));
        help.setBlockOnOpen(false);
        help.open();

        List<Label> steps = find(help.getShell(), Label.class);
        assertEquals(4, steps.size());
        assertTrue(steps.get(1).getText().contains("tunnel start"));
    }

    /**
     * The first Button beside the application combo reloads the list; the reload finishes later,
     * so waitFor watches the item count drop from two to the one rewritten entry.
     */
    public static void applicationRefresh() throws Exception {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 2);
        click(button(dialog, OVERRIDE));
        Combo applications = applicationCombo(dialog);
        assertEquals(2, applications.getItemCount());
        Files.writeString(data.resolve("applications.json"),
                "[{\"id\": \"103\", \"fileName\": \"maps-android.apk\", \"platform\": \"Android\"}]");

        click(find(applications.getParent(), Button.class).get(0));

        waitFor(() -> applications.getItemCount() == 1);
        assertEquals("maps-android.apk", applications.getItem(0));
    }

    /**
     * Picking iOS clears override once the change is processed; with override off, the empty
     * application list does not disable Run, and the result carries no application.
     */
    public static void anotherNativeOs() {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 2);
        Button override = button(dialog, OVERRIDE);
        click(override);
        select(combos(dialog, 2).get(0), "iOS");

        waitFor(() -> !override.getSelection());
        assertEquals(0, applicationCombo(dialog).getItemCount());
        assertTrue(button(dialog, "Run").getEnabled());
        click(button(dialog, "Run"));
        assertEquals("iPhone 15", ((TestCloudDevice) dialog.getSelectingEntity()).getName());
        assertNull(dialog.getSelectingMobileApplication());
    }

    /**
     * Runs native with the second device and bank-android.apk; a fresh dialog then has to show the
     * same tab, device, override and application from the preference store, with Run enabled.
     */
    public static void restoreLastRun() {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 2);
        select(combos(dialog, 2).get(2), "Pixel 8");
        click(button(dialog, OVERRIDE));
        select(applicationCombo(dialog), "bank-android.apk");
        click(button(dialog, "Run"));

        TestCloudConfigurationDialog restored = open(null);
        assertEquals(2, tabFolder(restored).getSelectionIndex());
        assertEquals("Pixel 8", combos(restored, 2).get(2).getText());
        assertTrue(button(restored, OVERRIDE).getSelection());
        assertEquals("bank-android.apk", applicationCombo(restored).getText());
        assertTrue(button(restored, "Run").getEnabled());
    }

    /**
     * Two runs leave the native choice stored last, yet a dialog built with a desktop preset still
     * opens on the desktop tab with the preset's OS, browser and version, so a preset takes
     * precedence over the stored run. A native preset with id "102" ticks override and selects
     * bank-android.apk.
     */
    public static void restorePreset() {
        TestCloudConfigurationDialog desktop = runDesktop("macOS Sonoma", "Firefox", "123 (beta)");
        TestCloudConfigurationDialog nativeApp = open(null);
        selectTab(nativeApp, 2);
        click(button(nativeApp, "Run"));

        TestCloudConfigurationDialog presetDesktop = open(new TestCloudConfigurationDialog(
                desktop.getSelectingEntity(), null, TestCloudSessionType.DESKTOP_BROWSER));
        List<Combo> combos = combos(presetDesktop, 0);
        assertEquals("macOS Sonoma", combos.get(0).getText());
        assertEquals("Firefox", combos.get(1).getText());
        assertEquals("123 (beta)", combos.get(2).getText());
        assertEquals(0, tabFolder(presetDesktop).getSelectionIndex());

        TestCloudConfigurationDialog presetNative = open(new TestCloudConfigurationDialog(
                nativeApp.getSelectingEntity(), "102", TestCloudSessionType.MOBILE_NATIVE));
        assertEquals(2, tabFolder(presetNative).getSelectionIndex());
        assertTrue(button(presetNative, OVERRIDE).getSelection());
        assertEquals("bank-android.apk", applicationCombo(presetNative).getText());
    }

    /**
     * Cancel stores nothing, so deviceOS stays absent. After a mobile run, calling reset on a
     * desktop preset before opening makes the dialog drop the preset and restore the stored mobile
     * browser run.
     */
    public static void cancelAndReset() {
        TestCloudConfigurationDialog cancelled = open(null);
        selectTab(cancelled, 0);
        select(combos(cancelled, 0).get(0), "macOS Sonoma");
        click(button(cancelled, "Cancel"));
        assertEquals(Window.CANCEL, cancelled.getReturnCode());
        assertFalse(preferences().contains("platform.testcloud.deviceOS"));

        TestCloudConfigurationDialog mobile = open(null);
        selectTab(mobile, 1);
        click(button(mobile, "Run"));
        TestCloudConfigurationDialog preset = new TestCloudConfigurationDialog(
                new TestCloudDesktopBrowser("windows-11", "Windows 11", "Chrome", "122 (beta)", "Windows"), null,
                TestCloudSessionType.DESKTOP_BROWSER);
        preset.reset();
        open(preset);

        assertEquals(1, tabFolder(preset).getSelectionIndex());
        assertEquals(TestCloudSessionType.MOBILE_BROWSER, preset.getSelectingSessionType());
    }

    /**
     * Only a LIMITED device is left, and the ticked high-availability box hides it, so Run keeps
     * the dialog open and stores nothing.
     */
    public static void noDeviceLeft() throws Exception {
        Files.writeString(data.resolve("mobile-devices.json"), "[{\"os\": \"iOS\", \"osVersion\": \"17\", "
                + "\"name\": \"iPhone 15\", \"availability\": \"LIMITED\", \"platformName\": \"iOS\"}]");
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 1);
        click(button(dialog, "Run"));

        assertFalse(dialog.getShell().isDisposed());
        assertFalse(preferences().contains("platform.testcloud.deviceOS"));
    }

    /**
     * A stored desktop run is restored to tab 0 even with no environments listed, but Run then
     * keeps the dialog open.
     */
    public static void noEnvironment() throws Exception {
        runDesktop("macOS Sonoma", "Firefox", "123 (beta)");
        Files.writeString(data.resolve("environments.json"), "[]");
        TestCloudConfigurationDialog dialog = open(null);
        click(button(dialog, "Run"));

        assertEquals(0, tabFolder(dialog).getSelectionIndex());
        assertFalse(dialog.getShell().isDisposed());
    }

    /**
     * Override stays ticked from the stored native run although no device is listed; toggling it
     * off and on loads no applications, and Run stays disabled.
     */
    public static void overrideWithNoDevice() throws Exception {
        TestCloudConfigurationDialog nativeApp = open(null);
        selectTab(nativeApp, 2);
        click(button(nativeApp, OVERRIDE));
        click(button(nativeApp, "Run"));
        Files.writeString(data.resolve("mobile-devices.json"), "[]");
        TestCloudConfigurationDialog dialog = open(null);
        Button override = button(dialog, OVERRIDE);

        assertTrue(override.getSelection());
        click(override);
        click(override);
        assertEquals(0, applicationCombo(dialog).getItemCount());
        assertFalse(button(dialog, "Run").getEnabled());
    }

    /**
     * Android has only limited devices and iOS has one high-availability device, so the ticked box
     * lists only iOS. Unticking keeps that iOS device shown instead of moving to the first Android
     * device, ticking again drops Android, and the third click unticks the box before Run. A
     * native preset for a limited device is shown as given, with its " *" mark.
     */
    public static void highAvailabilityOffKeepsTheShownDevice() throws Exception {
        Files.writeString(data.resolve("mobile-devices.json"), """
                [{"os": "Android", "osVersion": "13", "name": "Moto G", "availability": "LIMITED", "platformName": "Android"},
                {"os": "Android", "osVersion": "11", "name": "Old Sony", "availability": "LIMITED", "platformName": "Android"},
                {"os": "iOS", "osVersion": "16", "name": "iPad Air", "availability": "HIGH", "platformName": "iOS"},
                {"os": "iOS", "osVersion": "15", "name": "iPhone SE", "availability": "LIMITED", "platformName": "iOS"}]""");
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 1);
        List<Combo> combos = combos(dialog, 1);
        Button highAvailability = button(dialog, HIGH_AVAILABILITY, 1);

        click(highAvailability);
        assertArrayEquals(new String[] { "Android", "iOS" }, combos.get(0).getItems());
        assertEquals("iPad Air", combos.get(2).getText());
        click(highAvailability);
        assertArrayEquals(new String[] { "iOS" }, combos.get(0).getItems());
        click(highAvailability);
        click(button(dialog, "Run"));
        assertEquals("iPad Air", ((TestCloudDevice) dialog.getSelectingEntity()).getName());

        TestCloudConfigurationDialog preset = open(new TestCloudConfigurationDialog(new TestCloudDevice("Android", "13",
                "Moto G", TestCloudMobileAvailability.LIMITED, false, "Android"), null, TestCloudSessionType.MOBILE_NATIVE));
        combos = combos(preset, 2);
        assertEquals("Android / 13 / Moto G *",
                combos.get(0).getText() + " / " + combos.get(1).getText() + " / " + combos.get(2).getText());
    }

    /**
     * Renders the selector alone on a bare shell with no label; the shell holds one Refresh button
     * and one Link. Filling the selector filters by platform and selects the first match, id 101,
     * and setSelectionApplication picks by id.
     */
    public static void selectorApplications() throws Exception {
        TestCloudApplicationSelectorComposite selector = new TestCloudApplicationSelectorComposite();
        Shell shell = new Shell(display);
        selector.render(shell, SWT.NONE, false);
        Combo applications = find(shell, Combo.class).get(0);
        // Reads the list straight from the service, so the selector gets the same data the dialog
        // gets.
        var all = new TestCloudController(System.getProperty("testcloud.url")).requestTestCloudApplication();

        assertEquals("Refresh", find(shell, Button.class).get(0).getText());
        assertEquals(1, find(shell, Link.class).size());
        selector.setTestCloudApplications(all, "iOS");
        assertArrayEquals(new String[] { "shop-ios.ipa" }, applications.getItems());
        selector.setTestCloudApplications(all, "Android");
        assertEquals("101", selector.getSelectionApplication().getId());
        selector.setSelectionApplication("102");
        assertEquals("bank-android.apk", applications.getText());
        assertEquals("102", selector.getSelectionApplication().getId());
    }

    /**
     * Both topics are subscribed before the clicks; delivery may come later, so the handlers write
     * to a concurrent map and waitFor pumps the display until both arrive. The refresh payload is
     * a Map, and the upload pattern formats to exactly its argument, so it adds nothing around
     * {0}.
     */
    public static void selectorEvents() {
        TestCloudApplicationSelectorComposite selector = new TestCloudApplicationSelectorComposite();
        Shell shell = new Shell(display);
        selector.render(shell, SWT.NONE, false);
        Map<String, Object> received = new ConcurrentHashMap<>();
        IEventBroker broker = EventBrokerSingleton.getInstance().getEventBroker();
        for (String topic : List.of("ON_APPLICATION_REFRESH_BUTTON_PRESSED", "ON_UPLOAD_APPLICATION_LINK_SELECTED")) {
            broker.subscribe(topic, event -> received.put(event.getTopic(), event.getProperty(IEventBroker.DATA)));
        }

        click(find(shell, Button.class).get(0));
        find(shell, Link.class).get(0).notifyListeners(SWT.Selection, new Event());

        waitFor(() -> received.size() == 2);
        assertTrue(received.get("ON_APPLICATION_REFRESH_BUTTON_PRESSED") instanceof Map);
        TestCloudUploadApplicationLinkSelected upload = (TestCloudUploadApplicationLinkSelected) received
                .get("ON_UPLOAD_APPLICATION_LINK_SELECTED");
        assertEquals("http://upload", MessageFormat.format(upload.getUrl(), "http://upload"));
    }

    /**
     * Chooses the combos in order because each one's items come from the choice before it; the
     * tunnel box is ticked before Run, and the dialog has to close with OK.
     */
    private static TestCloudConfigurationDialog runDesktop(String os, String browser, String version) {
        TestCloudConfigurationDialog dialog = open(null);
        selectTab(dialog, 0);
        List<Combo> combos = combos(dialog, 0);
        select(combos.get(0), os);
        select(combos.get(1), browser);
        select(combos.get(2), version);
        click(button(dialog, TUNNEL));
        click(button(dialog, "Run"));
        assertEquals(Window.OK, dialog.getReturnCode());
        return dialog;
    }

    /**
     * Makes the dialog as the host does, or injects a preset one, in a context of its own, and opens
     * it without blocking.
     */
    private static TestCloudConfigurationDialog open(TestCloudConfigurationDialog preset) {
        // A child context per dialog, so its injected values stay separate and can be disposed
        // with it in cleanUp.
        IEclipseContext context = hostContext.createChild();
        dialogContexts.add(context);
        TestCloudConfigurationDialog dialog = preset;
        if (preset == null) {
            // make builds a new dialog through injection; a preset that its constructor already
            // built only gets its injected members filled.
            dialog = ContextInjectionFactory.make(TestCloudConfigurationDialog.class, context);
        } else {
            ContextInjectionFactory.inject(preset, context);
        }
        // Without this, open would block in its event loop and the job could not reach the
        // widgets.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /**
     * The same store the dialog uses, since both resolve to the bundle that holds
     * TestCloudConfigurationDialog.
     */
    private static ScopedPreferenceStore preferences() {
        return PreferenceStoreManager.getPreferenceStore(TestCloudConfigurationDialog.class);
    }

    /**
     * Depth-first with each parent before its children, so get(0) is the first match in that
     * order; a matching Composite is also searched inside.
     */
    private static <T extends Control> List<T> find(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(find(composite, type));
            }
        }
        return found;
    }

    private static CTabFolder tabFolder(TestCloudConfigurationDialog dialog) {
        return find(dialog.getShell(), CTabFolder.class).get(0);
    }

    /**
     * Searches the tab's control rather than the shell, so combos on other tabs are not counted;
     * indexes follow widget order, with 0 being the OS combo.
     */
    private static List<Combo> combos(TestCloudConfigurationDialog dialog, int tab) {
        return find((Composite) tabFolder(dialog).getItem(tab).getControl(),
                Combo.class);
    }

    /**
     * The override box's grandparent holds the application selector, and its first Combo is the
     * application list.
     */
    private static Combo applicationCombo(TestCloudConfigurationDialog dialog) {
        return find(button(dialog, OVERRIDE).getParent().getParent(), Combo.class).get(0);
    }

    private static Button button(TestCloudConfigurationDialog dialog, String text) {
        return button(dialog.getShell(), text);
    }

    /**
     * Searches one tab only, so a button with the same label on an earlier tab is not the one
     * returned.
     */
    private static Button button(TestCloudConfigurationDialog dialog, String text, int tab) {
        return button(
                (Composite) tabFolder(dialog).getItem(tab).getControl(), text);
    }

    private static Button button(Composite root, String text) {
        // get throws NoSuchElementException when no button has that text.
        return find(root, Button.class).stream().filter(button -> text.equals(button.getText())).findFirst().get();
    }

    private static void selectTab(TestCloudConfigurationDialog dialog, int tab) {
        CTabFolder tabs = tabFolder(dialog);
        // setSelection fires no event, so the dialog's Selection listeners are called by hand.
        tabs.setSelection(tab);
        tabs.notifyListeners(SWT.Selection, new Event());
    }

    private static void select(Combo combo, String item) {
        // indexOf gives -1 for a missing item and select ignores that index, so the listener still
        // fires with the old selection.
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    private static void click(Button button) {
        // Only check boxes flip their state first, as a real click would; push buttons just get
        // the event.
        if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Runs pending UI work, such as results posted back by background loads, and sleeps 10
            // ms only when the queue is empty; fail ends the loop by throwing.
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Sets the flag again and keeps polling until the condition holds or the
                    // deadline passes.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
