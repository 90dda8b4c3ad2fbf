/*
 * Lets the user pick a cloud test environment (a desktop browser, a mobile browser or a mobile
 * native device), an optional tunnel and, for native apps, an override application. open() first
 * fills the environment, device and trial-note data through blocking progress dialogs.
 * createDialogArea then builds three tab pages over those lists, restores either a preset entity
 * or the choices last saved in a preference store, and wires the listeners. Tab captions ("Desktop
 * Browsers", "Mobile Browsers", "Mobile Native Apps") drive each branch: which panels show, how an
 * entity is resolved from the tab's selected indices, and which preference keys are read and
 * written. Run resolves the entity, fills in tunnel and timeout, saves the choices and closes with
 * OK, and callers then read the getSelecting* results. Tunnel status is checked on a worker thread
 * and posted back through the UI thread, and a request counter keeps only the latest check.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.dialogs.MultiStatusErrorDialog;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.integration.testcloud.constants.IntegrationTestCloudComposerMessageConstants;
import com.evvania.katalon.composer.integration.testcloud.interfaces.ITestCloudConfigurationDialog;
import com.evvania.katalon.composer.integration.testcloud.utils.TestCloudMobileUtils;
import com.evvania.katalon.composer.mobile.objectspy.interfaces.ITestCloudApplicationSelectorComposite;
import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.entity.Entity;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;
import com.evvania.katalon.testcloud.core.event.TestCloudUploadApplicationLinkSelected;
import com.evvania.katalon.testcloud.core.model.APITestCloudMobileDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudDesktopBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudEntity;
import com.evvania.katalon.testcloud.core.model.TestCloudEnvironment;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileAvailability;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOS;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;
import com.evvania.katalon.testcloud.core.model.TestCloudTunnel;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudAPIException;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudException;
import com.evvania.katalon.testcloud.core.service.ITestCloudController;
import com.evvania.katalon.tracking.service.Trackings;

import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.EventHandler;

@Creatable
public class TestCloudConfigurationDialog extends Dialog implements ITestCloudConfigurationDialog {
    public static final int CONTAINER_MARGIN = 15;

    public static final int BTN_WIDTH = 95;

    public static final int CBB_WIDTH = 30;

    /**
     * Width hint for the main container: 600 on Windows, 800 elsewhere, passed to autoWidth in
     * createDialogArea.
     */
    public static final int DIA_WIDTH = SystemUtils.IS_OS_WINDOWS ? 600 : 800;

    public static final int DEFAULT_HORIZONTAL_INDENT = 10;

    public static final int BUTTON_BAR_VERTICAL_INDENT = 20;

    public static final int BUTTON_BAR_MARGIN_BOTTOM = 10;

    public static final int DIALOG_MARGIN_WIDTH = 15;

    public static final int DIALOG_MARGIN_HEIGHT = 20;

    public static final int BUTTON_HORIZONTAL_INDENT = 7;

    /**
     * Holds the selected tab's caption, which loadLastWorkingTestCloudOptions switches on, so
     * these stored values must match the case labels used throughout.
     */
    private static final String TESTCLOUD_DEVICE_OPTION = "platform.testcloud.deviceOS";

    private static final String TESTCLOUD_USING_TUNNEL_OPTION = "platform.testcloud.usingTunnel";

    private static final String TESTCLOUD_OS_NAME_OPTION = "platform.testcloud.os";

    private static final String TESTCLOUD_BROWSER_NAME_OPTION = "platform.testcloud.browsername";

    private static final String TESTCLOUD_BROWSER_VERSION_OPTION = "platform.testcloud.browserversion";

    /**
     * The mobile browser and mobile native keys are kept apart, so each mobile tab restores its
     * own OS, version, device and high-availability choice.
     */
    private static final String TESTCLOUD_MOBILE_BROWSER_OS_NAME_OPTION = "platform.testcloud.mobile.browser.os";

    private static final String TESTCLOUD_MOBILE_BROWSER_OS_VERSION_OPTION = "platform.testcloud.mobile.browser.osVersion";

    private static final String TESTCLOUD_MOBILE_BROWSER_DEVICE_NAME_OPTION = "platform.testcloud.mobile.browser.deviceName";

    private static final String TESTCLOUD_MOBILE_BROWSER_HIGH_AVAILABLE_DEVICE_OPTION = "platform.testcloud.mobile.browser.highAvailableDevice";

    private static final String TESTCLOUD_MOBILE_NATIVE_OS_NAME_OPTION = "platform.testcloud.mobile.nativeApp.os";

    private static final String TESTCLOUD_MOBILE_NATIVE_OS_VERSION_OPTION = "platform.testcloud.mobile.nativeApp.osVersion";

    private static final String TESTCLOUD_MOBILE_NATIVE_DEVICE_NAME_OPTION = "platform.testcloud.mobile.nativeApp.deviceName";

    private static final String TESTCLOUD_MOBILE_NATIVE_HIGH_AVAILABLE_DEVICE_OPTION = "platform.testcloud.mobile.nativeApp.highAvailableDevice";

    /**
     * The override flag and application id are written only from the native tab; the id keeps its
     * earlier value when no application is chosen at save time.
     */
    private static final String TESTCLOUD_MOBILE_NATIVE_OVERRIDE_APPLICATION = "platform.testcloud.mobile.nativeApp.overrideApplication";

    private static final String TESTCLOUD_MOBILE_NATIVE_APPLICATION_ID = "platform.testcloud.mobile.nativeApp.applicationId";

    /**
     * Positions passed to environmentTab.setSelection(int); they follow the order in which
     * createTabComposite constructs the three tabs.
     */
    private static final int WINDOWS_BROWSERS_TAB = 0;

    private static final int MOBILE_BROWSERS_TAB = 1;

    private static final int MOBILE_NATIVE_APPS_TAB = 2;

    /**
     * Rendered into cbbApplicationComposite; its current selection is read by
     * validateApplicationName, the Run listener and saveUserInputTestCloudOptions.
     */
    @Inject
    private ITestCloudApplicationSelectorComposite testcloudApplicationSelectorComposite;

    /**
     * Incremented on every reloadTunnelStatus call; a background check compares its own id with
     * this value to tell whether a newer check has replaced it.
     */
    private int latestReloadTunnelRequestId = 0;

    /**
     * While this stays null, getPreferenceStore falls back to the store PreferenceStoreManager
     * keeps for this class.
     */
    private ScopedPreferenceStore preferenceStore = null;

    private CTabFolder environmentTab;

    private Composite tunnelComposite;

    private Composite applicationComposite;

    private Composite cbbApplicationComposite;

    private Button overrideApplicationCheckBox;

    private Button executeWithTunnelForPrivateDomainTesting;

    private Link lblTunnelStatus;

    private Button btnRefresh;

    private Button btnCancel;

    protected Button btnRun;

    private Label devicesWithLimitedAvailabilityMessage;

    private TestCloudWindowsBrowsersTab windowsBrowsersTab;

    private TestCloudMobileBrowsersTab mobileBrowsersTab;

    private TestCloudMobileNativesTab mobileNativesTab;

    /**
     * Cleared and refilled in place by fetchDesktopBrower rather than reassigned, because this
     * same list object is handed to the Windows browsers tab.
     */
    private List<TestCloudOS> environmentList = new ArrayList<TestCloudOS>();

    /**
     * Shared in the same way by both mobile tabs; fetchMobileDevice clears and refills it so the
     * references those tabs hold stay current.
     */
    private List<TestCloudMobileOS> mobileDeviceList = new ArrayList<TestCloudMobileOS>();

    /**
     * Replaced wholesale by each fetchMobileApplication call, so it is passed to the selector
     * composite explicitly each time it changes.
     */
    private List<TestCloudApplication> testcloudApplicationList = new ArrayList<>();

    /**
     * The result callers read through getSelectingEntity. It can be preset by the constructor,
     * resolved in createDialogArea or by Run, and stays null when no environment or device is
     * available.
     */
    private TestCloudEntity selectingTestCloudEntity;

    /**
     * Preset by the constructor; getSelectingSessionType overwrites it from the current tab name.
     */
    private TestCloudSessionType selectingTestCloudSessionType;

    private String trialMessage;

    /**
     * Caption of the current tab. The show/hide logic and the entity lookups branch on it, so it
     * is re-read after any step that can change the tab.
     */
    private String selectingTabName;

    private TestCloudApplication selectingMobileApplication;

    private Entity executionTarget;

    /**
     * Mirrors overrideApplicationCheckBox so that getSelectingMobileApplication and the Run-enable
     * rule do not need the widget.
     */
    private boolean isOverrideApplication;

    /**
     * Application id given to the constructor; when it is non-empty and the session type is
     * native, loadSelectedTestCloudOptions ticks override and preselects it.
     */
    private String selectingMobileApplicationId;

    @Inject
    private ITestCloudController testCloudController;

    /**
     * The parent is the active shell of the current display, so the dialog must be built on the UI
     * thread. With no preset entity, saved preferences are restored.
     */
    public TestCloudConfigurationDialog() {
        super(Display.getCurrent().getActiveShell());
    }

    /**
     * Preset constructor: loadSelectedTestCloudOptions uses the entity and session type to pick
     * the tab and its values instead of the saved preferences.
     */
    public TestCloudConfigurationDialog(TestCloudEntity testCloudEntity, String applicationId,
            TestCloudSessionType sessionType) {
        super(Display.getCurrent().getActiveShell());
        selectingTestCloudEntity = testCloudEntity;
        selectingTestCloudSessionType = sessionType;
        selectingMobileApplicationId = applicationId;
    }

    /**
     * Injected topic handler. The event's URL is used as a MessageFormat pattern whose {0} is
     * filled with the controller's upload URL, and the result is launched with the system's
     * default program.
     */
    @Inject
    @Optional
    private void subscribeUploadApplicationLinkSelected(
            @UIEventTopic("ON_UPLOAD_APPLICATION_LINK_SELECTED") TestCloudUploadApplicationLinkSelected event) {
        String url = MessageFormat.format(event.getUrl(), testCloudController.getUploadApplicationUrl());
        Program.launch(url);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(IntegrationTestCloudComposerMessageConstants.DIA_TESTCLOUD_CONFIGURATION_TITLE);
    }

    /**
     * Builds the application group for native sessions: an override checkbox, an info icon and the
     * injected selector. The selector is enabled only while override is ticked.
     */
    private void createApplicationComposite(Composite parent) {
        applicationComposite = ComponentBuilder.gridContainer(parent).fill().marginTop(20).build();
        ComponentBuilder.label(applicationComposite).text("Application").build();

        Group applicationGroup = ComponentBuilder.group(applicationComposite).border(1).margin(0)
                .fillHorizontal().build();

        Composite overrideComposite = ComponentBuilder.gridContainer(applicationGroup, 2).build();

        overrideApplicationCheckBox = ComponentBuilder.checkBox(overrideComposite)
                .text(IntegrationTestCloudComposerMessageConstants.LBL_OVERRIDE_APPLICATION).fillHorizontal().left()
                .onSelection(event -> {
                    // Any earlier pick is dropped each time the box toggles, so Run never carries
                    // an application over from a previous state.
                    selectingMobileApplication = null;
                    isOverrideApplication = overrideApplicationCheckBox.getSelection();
                    if (isOverrideApplication) {
                        try {
                            // The entity is resolved first so the selector can be given its
                            // platform name; with no devices it is null, and the selector then
                            // gets null.
                            selectingTestCloudEntity = getSelectedTestCloudEntity(selectingTabName);
                            // Blocks the dialog behind a progress dialog while the application
                            // list is fetched.
                            fetchMobileApplication();
                            testcloudApplicationSelectorComposite.setTestCloudApplications(testcloudApplicationList,
                                    Objects.isNull(selectingTestCloudEntity) ? null
                                            : selectingTestCloudEntity.getPlatformName());
                        } catch (InvocationTargetException | InterruptedException e) {
                            LoggerSingleton.logError(e);
                        }
                    } else {
                        // Unticking clears the selector's list and selection.
                        testcloudApplicationSelectorComposite.reset();
                    }

                    testcloudApplicationSelectorComposite.setEnableComposite(isOverrideApplication);
                    // Run is enabled unless override is on without a valid application; for
                    // example, override on with the "Application Name" entry selected disables it.
                    if (isOverrideApplication && validateApplicationName()) {
                        btnRun.setEnabled(true);
                    } else if (!isOverrideApplication) {
                        btnRun.setEnabled(true);
                    } else {
                        btnRun.setEnabled(false);
                    }

                }).build();

        // Info icon whose tooltip explains the override option.
        Label tooltipsButton = new Label(overrideComposite, SWT.NONE);
        tooltipsButton.setImage(ImageManager.getImage("info_16.png"));
        tooltipsButton.setToolTipText(IntegrationTestCloudComposerMessageConstants.LBL_OVERRIDE_APPLICATION_TOOLTIP);

        cbbApplicationComposite = ComponentBuilder.gridContainer(applicationGroup, 1).marginLeft(CONTAINER_MARGIN)
                .marginBottom(BUTTON_BAR_MARGIN_BOTTOM).fillHorizontal().build();

        // The selector starts disabled; only ticking override, or restoring a saved or preset
        // override, enables it.
        testcloudApplicationSelectorComposite.render(cbbApplicationComposite, SWT.NONE, false);
        testcloudApplicationSelectorComposite.setEnableComposite(false);
        // At creation selectingTabName holds the first tab's caption set by createTabComposite, so
        // the group starts hidden; the loaders or the tab listener show it later.
        if (!selectingTabName.equalsIgnoreCase("Mobile Native Apps")) {
            ComponentUtil.setVisible(applicationComposite, false);
        }
    }

    /**
     * No standard OK/Cancel bar is built, because Run, Cancel and Refresh live in the dialog area.
     * JFace creates that area before the button bar, so btnRun already exists when it is made the
     * default button.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        getShell().setDefaultButton(btnRun);
        return buttonBar;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = ComponentBuilder.gridContainer(parent).autoWidth(DIA_WIDTH).fill()
                .margin(BUTTON_BAR_VERTICAL_INDENT, CONTAINER_MARGIN).build();
        // Tabs are built first because createTabComposite sets selectingTabName, which the
        // following steps read.
        createTabComposite(container);
        devicesWithLimitedAvailabilityMessage = ComponentBuilder.label(container)
                .text(IntegrationTestCloudComposerMessageConstants.MSG_DEVICE_WITH_LIMITED_AVAILABILITY).italic()
                .build();
        ComponentUtil.setVisible(devicesWithLimitedAvailabilityMessage,
                selectingTabName.equalsIgnoreCase("Mobile Native Apps"));
        ComponentUtil.setVisible(devicesWithLimitedAvailabilityMessage,
                selectingTabName.equalsIgnoreCase("Mobile Browsers"));
        // The tunnel panel and the application group are both created; hideComponentBasedOnDevice
        // later shows the one that fits the tab.
        createTunnelComposite(container);
        createApplicationComposite(container);
        Composite btnBarComposite = ComponentBuilder.gridContainer(container, 3).fillHorizontal().right()
                .verticalIndent(BUTTON_BAR_VERTICAL_INDENT).build();

        // Refresh starts hidden; it is shown only when a tunnel is ticked and the native tab is
        // not current.
        btnRefresh = ComponentBuilder.button(btnBarComposite).text(IntegrationTestCloudComposerMessageConstants.DIA_REFRESH_BTN).autoWidth(BTN_WIDTH).hide().build();

        btnCancel = ComponentBuilder.button(btnBarComposite).text(IntegrationTestCloudComposerMessageConstants.DIA_CANCEL_BTN).autoWidth(BTN_WIDTH).build();
        
        btnRun = ComponentBuilder.button(btnBarComposite).autoWidth(BTN_WIDTH).build();

        // Kept in an overridable method so a subclass can change the Run caption.
        setTextForRunButton();

        ComponentBuilder.separator(container).colSpan(4).verticalIndent(DEFAULT_HORIZONTAL_INDENT).build();

        Composite statusLine = ComponentBuilder.gridContainer(container, 2).colSpan(4).fillHorizontal().build();
        ComponentBuilder.label(statusLine).text("Notes: ").top().bold().build();
        // trialMessage was fetched by open before any widget was built.
        ComponentBuilder.link(statusLine).text(trialMessage).fillHorizontal().build();
        
        // Restoring needs the widgets built above (Run button, override box, tunnel box, tabs), so
        // it comes after them; listeners are added only afterwards.
        setInput();
        registerControlListeners();
        
        // Re-read because setInput may have switched tabs.
        selectingTabName = environmentTab.getSelection().getText();
        // Without a preset or restored entity, one is resolved from the current combos. It can
        // still be null when no environments or devices exist.
        if (Objects.isNull(selectingTestCloudEntity)) {
            selectingTestCloudEntity = getSelectedTestCloudEntity(selectingTabName);
        }

        return container;
    }

    /**
     * Creates the tab folder and its three pages over the lists that open has already filled,
     * styles them for the dark theme, and selects the first page.
     */
    private void createTabComposite(Composite parent) {
        Composite labelComposite = ComponentBuilder.gridContainer(parent).fillHorizontal().build();
        ComponentBuilder.label(labelComposite).text("Environment").build();
        environmentTab = ComponentBuilder.tabFolder(parent).border().build();
        
        environmentTab.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
        // Each page receives the shared list object itself, so later refills of environmentList or
        // mobileDeviceList are what the pages read.
        windowsBrowsersTab = new TestCloudWindowsBrowsersTab(environmentTab, environmentList);
        mobileBrowsersTab = new TestCloudMobileBrowsersTab(environmentTab, mobileDeviceList);
        mobileNativesTab = new TestCloudMobileNativesTab(environmentTab, mobileDeviceList);

        if (ColorUtil.isDarkTheme()) {
            windowsBrowsersTab.setForeground(ColorUtil.getColor("#BBBBBB"));
            mobileBrowsersTab.setForeground(ColorUtil.getColor("#BBBBBB"));
            mobileNativesTab.setForeground(ColorUtil.getColor("#BBBBBB"));
            windowsBrowsersTab.setSelectionForeground(ColorUtil.getTextColor());
            mobileBrowsersTab.setSelectionForeground(ColorUtil.getTextColor());
            mobileNativesTab.setSelectionForeground(ColorUtil.getTextColor());
        }

        // Defaults to the first tab; restoring a preset or saved choice may switch it.
        environmentTab.setSelection(WINDOWS_BROWSERS_TAB);
        selectingTabName = environmentTab.getSelection().getText();
    }

    /**
     * Builds the tunnel checkbox, its help button and the status link below them.
     */
    private void createTunnelComposite(Composite parent) {
        tunnelComposite = ComponentBuilder.gridContainer(parent, 2).fill().build();

        executeWithTunnelForPrivateDomainTesting = ComponentBuilder.checkBox(tunnelComposite)
                .text(IntegrationTestCloudComposerMessageConstants.DIA_EXECUTE_TUNNEL_LBL_V2)
                .build();

        ComponentBuilder.helpButton(tunnelComposite, IntegrationTestCloudComposerMessageConstants.DIA_TUNNEL_INFO_LINK)
                .fillHorizontal().left().build();

        // Status link filled by setTunnelProgressMessage. A click opens the tunnel setup
        // instructions, with the dialog injected from the workbench's Eclipse context.
        lblTunnelStatus = ComponentBuilder.link(tunnelComposite).horizontalIndent(DEFAULT_HORIZONTAL_INDENT)
                .fillHorizontal().height(0).colSpan(4).onSelection(event -> {
                    SetupTunnelInstructionDialog instructionDialog = new SetupTunnelInstructionDialog(getShell());
                    IEclipseContext context = PlatformUI.getWorkbench().getService(IEclipseContext.class);
                    ContextInjectionFactory.inject(instructionDialog, context);
                    instructionDialog.open();
                }).build();
    }

    /**
     * Loads the desktop environments and parses them into OS entries. Unlike the other fetchers it
     * rethrows API failures, so open shows an error and cancels.
     */
    private void fetchDesktopBrower() throws InvocationTargetException, InterruptedException {
        // Cleared first so entries from an earlier fetch are not kept alongside the new ones.
        environmentList.clear();
        // run(true, false) forks a non-cancelable worker and blocks the dialog until it returns.
        // An API error, like any other worker exception, arrives wrapped in
        // InvocationTargetException, for open to show.
        new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(true, false, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                try {
                    // Two units of work: one for the request and one for parsing.
                    monitor.beginTask(IntegrationTestCloudComposerMessageConstants.JOB_LOADING_ENVIRONMENTS, 2);
                    TestCloudEnvironment[] rawData = testCloudController.getEnvironments();

                    monitor.worked(1);
                    environmentList.addAll(testCloudController.parseEnvironmentsToOSForDialog(rawData));
                    monitor.worked(1);
                } catch (TestCloudAPIException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        });

    }

    /**
     * Loads the trial note shown after "Notes:"; a failure is only logged, which leaves
     * trialMessage unchanged.
     */
    private void fetchExtraInfo() throws InvocationTargetException, InterruptedException {
        new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(true, false, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                try {
                    monitor.beginTask(IntegrationTestCloudComposerMessageConstants.JOB_LOADING_TRIAL_INFORMATION, 1);
                    trialMessage = testCloudController.getGATrialMessage();

                    monitor.worked(1);
                } catch (TestCloudAPIException e) {
                    LoggerSingleton.logError(e);
                } finally {
                    monitor.done();
                }
            }
        });
    }

    /**
     * Replaces testcloudApplicationList with the controller's applications. It must be called on
     * the UI thread, since the progress dialog takes its shell from the current display.
     */
    private void fetchMobileApplication() throws InvocationTargetException, InterruptedException {
        new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(true, false, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                // On failure the previous application list is kept.
                monitor.beginTask(IntegrationTestCloudComposerMessageConstants.JOB_LOADING_MOBILE_APPLICATIONS,
                        IProgressMonitor.UNKNOWN);
                // The task has no fixed size, so the monitor shows indeterminate progress.
                try {
                    testcloudApplicationList = testCloudController.requestTestCloudApplication();
                } catch (TestCloudException e) {
                    LoggerSingleton.logError(e);
                } finally {
                    monitor.done();
                }
            }
        });

    }

    /**
     * Loads the mobile devices shared by both mobile tabs. Failures are logged, not thrown, so the
     * dialog still opens; the mobile lookups then return null for an empty list.
     */
    private void fetchMobileDevice() throws InvocationTargetException, InterruptedException {
        mobileDeviceList.clear();
        new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(true, false, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                try {
                    monitor.beginTask(IntegrationTestCloudComposerMessageConstants.JOB_LOADING_MOBILE_DEVICES, 2);
                    APITestCloudMobileDevice[] mobileData = testCloudController.getMobileDevices();

                    monitor.worked(1);
                    mobileDeviceList.addAll(testCloudController.parseMobileDevicesForDialog(mobileData));
                    monitor.worked(1);
                } catch (TestCloudAPIException e) {
                    LoggerSingleton.logError(e);
                } finally {
                    monitor.done();
                }
            }
        });
    }

    /**
     * Both the load and save paths go through here, so they read and write the same store.
     */
    private ScopedPreferenceStore getPreferenceStore() {
        if (preferenceStore != null) {
            return preferenceStore;
        }
        return PreferenceStoreManager.getPreferenceStore(TestCloudConfigurationDialog.class);
    }

    /**
     * Turns the given tab's selected indices into an entity, or null. For desktop it walks
     * environmentList[OS].browsers[name].versions[version].environment; for example, indices 1, 0,
     * 2 pick the third version of the first browser of the second OS. The mobile tabs walk OS, OS
     * version and device list in the same way.
     */
    private TestCloudEntity getSelectedTestCloudEntity(String selectedTab) {
        TestCloudEntity entity = null;
        
        switch (selectedTab) {
            case "Desktop Browsers":
                if (environmentList.isEmpty()) {
                    return null;
                }
                entity = environmentList.get(windowsBrowsersTab.getOSIndex()).getBrowsers()
                        .get(windowsBrowsersTab.getBrowserNameIndex()).getVersions()
                        .get(windowsBrowsersTab.getBrowserVersionIndex()).getEnvironment();
                break;
            case "Mobile Browsers":
                List<TestCloudMobileOS> deviceBrowserList = mobileDeviceList;
                // With the high-availability box ticked, the OS, version and device indices are
                // applied to the filtered list, not the full one.
                if (mobileBrowsersTab != null && mobileBrowsersTab.getBtnHighAvailableDevice()) {
                    deviceBrowserList = TestCloudMobileUtils.filteredMobileDeviceList(mobileDeviceList,
                            TestCloudMobileAvailability.HIGH);
                }
                if (deviceBrowserList != null && !deviceBrowserList.isEmpty()) {
                    entity = deviceBrowserList.get(mobileBrowsersTab.getMobileBrowserOSIndex())
                            .getOsVersions().get(mobileBrowsersTab.getMobileBrowserOSVersionIndex()).getDeviceList()
                            .get(mobileBrowsersTab.getMobileBrowserDeviceNameIndex());
                    if (mobileBrowsersTab != null) {
                        // The availability choice is copied onto the entity, so it travels with
                        // the selection.
                        entity.setHighAvailableDevice(mobileBrowsersTab.getBtnHighAvailableDevice());
                    }
                } else {
                    // An empty list is logged and yields null; Run then returns early and the
                    // dialog stays open.
                    LogUtil.logError("No devices are currently available at this time.");
                    return null;
                }

                break;
            case "Mobile Native Apps":
                List<TestCloudMobileOS> deviceNativeList = mobileDeviceList;
                if (mobileNativesTab != null && mobileNativesTab.getBtnHighAvailableDevice()) {
                    deviceNativeList = TestCloudMobileUtils.filteredMobileDeviceList(mobileDeviceList,
                            TestCloudMobileAvailability.HIGH);
                }
                if (deviceNativeList != null && !deviceNativeList.isEmpty()) {
                    entity = deviceNativeList.get(mobileNativesTab.getMobileNativeOSIndex())
                            .getOsVersions().get(mobileNativesTab.getMobileNativeOSVersionIndex()).getDeviceList()
                            .get(mobileNativesTab.getMobileNativeDeviceNameIndex());
                    if (mobileNativesTab != null) {
                        entity.setHighAvailableDevice(mobileNativesTab.getBtnHighAvailableDevice());
                    }
                } else {
                    LogUtil.logError("No devices are currently available at this time.");
                    return null;
                }

                break;
            // Any other caption, including the empty string, yields null.
            default:
                break;
        }

        return entity;
    }

    /**
     * Can be non-null even after Cancel, because createDialogArea resolves an entity as soon as
     * the dialog is built.
     */
    @Override
    public TestCloudEntity getSelectingEntity() {
        return selectingTestCloudEntity;
    }

    /**
     * Non-null only for a native session with override on; otherwise any stored application is
     * ignored.
     */
    @Override
    public TestCloudApplication getSelectingMobileApplication() {
        TestCloudSessionType testCloudSessionType = getSelectingSessionType();
        if (testCloudSessionType == TestCloudSessionType.MOBILE_NATIVE && isOverrideApplication) {
            return this.selectingMobileApplication;
        }
        return null;
    }

    /**
     * Derives the type from selectingTabName and stores it. For an unmatched name, such as the
     * empty string set by reset, it returns the previous value, which is null right after reset.
     */
    @Override
    public TestCloudSessionType getSelectingSessionType() {
        if (selectingTabName.equalsIgnoreCase("Desktop Browsers")) {
            selectingTestCloudSessionType = TestCloudSessionType.DESKTOP_BROWSER;
        } else if (selectingTabName.equalsIgnoreCase("Mobile Browsers")) {
            selectingTestCloudSessionType = TestCloudSessionType.MOBILE_BROWSER;
        } else if (selectingTabName.equalsIgnoreCase("Mobile Native Apps")) {
            selectingTestCloudSessionType = TestCloudSessionType.MOBILE_NATIVE;
        }
        return selectingTestCloudSessionType;
    }

    /**
     * Shows or hides the tunnel, application and availability panels for the given caption and
     * recomputes Run. Any caption other than the two mobile names, including "Desktop Browsers"
     * and "", takes the default desktop layout. isPack is passed through to
     * ComponentUtil.requestLayout.
     */
    private void hideComponentBasedOnDevice(String name, boolean isPack) {
        // Run is enabled by default; only the native case can disable it again.
        btnRun.setEnabled(true);
        switch (name) {
            default:
                ComponentUtil.show(tunnelComposite);
                ComponentUtil.hide(applicationComposite);
                ComponentUtil.hide(devicesWithLimitedAvailabilityMessage);
                // On non-native tabs, Refresh follows the tunnel checkbox.
                ComponentUtil.setVisible(btnRefresh, executeWithTunnelForPrivateDomainTesting.getSelection());
                ComponentUtil.requestLayout(applicationComposite, isPack);
                ComponentUtil.requestLayout(devicesWithLimitedAvailabilityMessage, isPack);
                break;
            case "Mobile Browsers":
                ComponentUtil.show(devicesWithLimitedAvailabilityMessage);
                ComponentUtil.show(tunnelComposite);
                ComponentUtil.hide(applicationComposite);
                ComponentUtil.setVisible(btnRefresh, executeWithTunnelForPrivateDomainTesting.getSelection());
                ComponentUtil.requestLayout(applicationComposite, isPack);
                ComponentUtil.requestLayout(devicesWithLimitedAvailabilityMessage, isPack);
                break;
            case "Mobile Native Apps":
                ComponentUtil.hide(tunnelComposite);
                ComponentUtil.show(applicationComposite);
                ComponentUtil.show(devicesWithLimitedAvailabilityMessage);
                // This is false while the native tab is current, so Refresh is hidden there along
                // with the tunnel panel.
                ComponentUtil.setVisible(btnRefresh, !isMobileNativeTab());
                if (isOverrideApplication && validateApplicationName()) {
                    btnRun.setEnabled(true);
                } else if (!isOverrideApplication) {
                    btnRun.setEnabled(true);
                } else {
                    btnRun.setEnabled(false);
                }
                // Re-enables the selector when the user returns to the native tab with override
                // still on.
                if (isOverrideApplication) {
                    testcloudApplicationSelectorComposite.setEnableComposite(true);
                }
                ComponentUtil.requestLayout(applicationComposite, isPack);
                ComponentUtil.requestLayout(devicesWithLimitedAvailabilityMessage, isPack);
                break;
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Restores the tab and its choices from preferences when no entity is preset. Each missing key
     * falls back to "" or false. An empty or unknown device value matches no case, so the first
     * tab stays selected and the desktop layout applies.
     */
    private void loadLastWorkingTestCloudOptions() {
        IPreferenceStore prefStore = getPreferenceStore();

        final String testCloudDevice = prefStore.contains(TESTCLOUD_DEVICE_OPTION)
                ? prefStore.getString(TESTCLOUD_DEVICE_OPTION)
                : "";

        switch (testCloudDevice) {
            case "Desktop Browsers":
                if (windowsBrowsersTab != null) {
                    String osNameOption = prefStore.contains(TESTCLOUD_OS_NAME_OPTION)
                            ? prefStore.getString(TESTCLOUD_OS_NAME_OPTION)
                            : "";
                    String browserNameOption = prefStore.contains(TESTCLOUD_BROWSER_NAME_OPTION)
                            ? prefStore.getString(TESTCLOUD_BROWSER_NAME_OPTION)
                            : "";
                    String browserVersionOption = prefStore.contains(TESTCLOUD_BROWSER_VERSION_OPTION)
                            ? prefStore.getString(TESTCLOUD_BROWSER_VERSION_OPTION)
                            : "";

                    // Restored in the order OS, browser, version, which is the nesting
                    // getSelectedTestCloudEntity walks.
                    windowsBrowsersTab.selectOS(osNameOption);
                    windowsBrowsersTab.selectBrowserName(browserNameOption);
                    windowsBrowsersTab.selectBrowserVersion(browserVersionOption);

                    environmentTab.setSelection(WINDOWS_BROWSERS_TAB);
                }
                break;
            case "Mobile Browsers":
                if (mobileBrowsersTab != null) {
                    boolean highAvailableDevice = prefStore.contains(TESTCLOUD_MOBILE_BROWSER_HIGH_AVAILABLE_DEVICE_OPTION)
                            ? prefStore.getBoolean(TESTCLOUD_MOBILE_BROWSER_HIGH_AVAILABLE_DEVICE_OPTION)
                            : false;
                    // The availability filter is restored before OS, version and device, because
                    // with it on, getSelectedTestCloudEntity reads those indices against the
                    // filtered list.
                    mobileBrowsersTab.selectHighAvailableDevice(highAvailableDevice);

                    String mobileBrowserOsOption = prefStore.contains(TESTCLOUD_MOBILE_BROWSER_OS_NAME_OPTION)
                            ? prefStore.getString(TESTCLOUD_MOBILE_BROWSER_OS_NAME_OPTION)
                            : "";
                    mobileBrowsersTab.selectMobileBrowserOS(mobileBrowserOsOption);

                    String mobileBrowserOsVersion = prefStore.contains(TESTCLOUD_MOBILE_BROWSER_OS_VERSION_OPTION)
                            ? prefStore.getString(TESTCLOUD_MOBILE_BROWSER_OS_VERSION_OPTION)
                            : "";
                    mobileBrowsersTab.selectMobileBrowserOSVersion(mobileBrowserOsVersion);

                    String mobileBrowserDevice = prefStore.contains(TESTCLOUD_MOBILE_BROWSER_DEVICE_NAME_OPTION)
                            ? prefStore.getString(TESTCLOUD_MOBILE_BROWSER_DEVICE_NAME_OPTION)
                            : "";
                    mobileBrowsersTab.selectMobileBrowserDevice(mobileBrowserDevice);

                    environmentTab.setSelection(MOBILE_BROWSERS_TAB);
                }
                break;
            case "Mobile Native Apps":
                if (mobileNativesTab != null) {
                    boolean highAvailableDevice = prefStore.contains(TESTCLOUD_MOBILE_NATIVE_HIGH_AVAILABLE_DEVICE_OPTION)
                            ? prefStore.getBoolean(TESTCLOUD_MOBILE_NATIVE_HIGH_AVAILABLE_DEVICE_OPTION)
                            : false;
                    mobileNativesTab.selectHighAvailableDevice(highAvailableDevice);
                    String mobileNativeOsOption = prefStore.contains(TESTCLOUD_MOBILE_NATIVE_OS_NAME_OPTION)
                            ? prefStore.getString(TESTCLOUD_MOBILE_NATIVE_OS_NAME_OPTION)
                            : "";
                    mobileNativesTab.selectMobileNativeOS(mobileNativeOsOption);

                    String mobileNativeOsVersion = prefStore.contains(TESTCLOUD_MOBILE_NATIVE_OS_VERSION_OPTION)
                            ? prefStore.getString(TESTCLOUD_MOBILE_NATIVE_OS_VERSION_OPTION)
                            : "";
                    mobileNativesTab.selectMobileNativeOSVersion(mobileNativeOsVersion);

                    String mobileNativeDevice = prefStore.contains(TESTCLOUD_MOBILE_NATIVE_DEVICE_NAME_OPTION)
                            ? prefStore.getString(TESTCLOUD_MOBILE_NATIVE_DEVICE_NAME_OPTION)
                            : "";
                    mobileNativesTab.selectMobileNativeDevice(mobileNativeDevice);

                    isOverrideApplication = prefStore.contains(TESTCLOUD_MOBILE_NATIVE_OVERRIDE_APPLICATION)
                            ? prefStore.getBoolean(TESTCLOUD_MOBILE_NATIVE_OVERRIDE_APPLICATION)
                            : false;
                    // Setting a checkbox in code fires no SWT selection event, so the steps the
                    // override listener would run are repeated below.
                    overrideApplicationCheckBox.setSelection(isOverrideApplication);
                    if (isOverrideApplication) {
                        try {
                            // Applications are fetched before the entity is resolved and the saved
                            // id selected, so the selector has a list to select from.
                            fetchMobileApplication();
                            selectingTestCloudEntity = getSelectedTestCloudEntity("Mobile Native Apps");
                            testcloudApplicationSelectorComposite.setTestCloudApplications(testcloudApplicationList,
                                    Objects.isNull(selectingTestCloudEntity) ? null
                                            : selectingTestCloudEntity.getPlatformName());
                            testcloudApplicationSelectorComposite.setEnableComposite(isOverrideApplication);
                        } catch (InvocationTargetException | InterruptedException e) {
                            LogUtil.logError(e);
                        }
                        String applicationId = prefStore.contains(TESTCLOUD_MOBILE_NATIVE_APPLICATION_ID)
                                ? prefStore.getString(TESTCLOUD_MOBILE_NATIVE_APPLICATION_ID)
                                : "";
                        testcloudApplicationSelectorComposite.setSelectionApplication(applicationId);
                    }
                    // Same Run rule as the override listener: a restored override with no valid
                    // saved application leaves Run disabled.
                    if (isOverrideApplication && validateApplicationName()) {
                        btnRun.setEnabled(true);
                    } else if (!isOverrideApplication) {
                        btnRun.setEnabled(true);
                    } else {
                        btnRun.setEnabled(false);
                    }
                    environmentTab.setSelection(MOBILE_NATIVE_APPS_TAB);
                }
        }

        // Called with the saved caption; a missing key gives "", which takes the desktop layout.
        // isPack is false here because the dialog is still being built.
        hideComponentBasedOnDevice(testCloudDevice, false);

        final boolean usingTunnelOption = prefStore.contains(TESTCLOUD_USING_TUNNEL_OPTION)
                ? prefStore.getBoolean(TESTCLOUD_USING_TUNNEL_OPTION)
                : false;

        executeWithTunnelForPrivateDomainTesting.setSelection(usingTunnelOption);

        // The tunnel check starts only when the saved tunnel flag is true.
        if (usingTunnelOption) {
            reloadTunnelStatus();
        }
        ComponentUtil.setVisible(btnRefresh, usingTunnelOption && !isMobileNativeTab());

        // The entity is null at this point unless the native override branch above resolved one.
        if (selectingTestCloudEntity != null) {
            selectingTestCloudEntity.setUsingTunnel(usingTunnelOption);
        }
        // Re-read because the cases above may have switched tabs.
        selectingTabName = environmentTab.getSelection().getText();
    }

    /**
     * Applies a preset entity. When a session type is given, it selects the tab, and the entity's
     * class decides whether that tab's values are loaded; with no session type, the class alone
     * decides. A null entity changes nothing.
     */
    private void loadSelectedTestCloudOptions(TestCloudEntity entity) {

        if (entity == null) {
            return;
        }

        if (Objects.nonNull(selectingTestCloudSessionType)) {

            if (selectingTestCloudSessionType == TestCloudSessionType.DESKTOP_BROWSER) {
                if (entity instanceof TestCloudDesktopBrowser) {
                    TestCloudDesktopBrowser desktopBrowser = (TestCloudDesktopBrowser) entity;
                    windowsBrowsersTab.loadSelectedTestCloudEnvironmentOptions(desktopBrowser);

                }
                // The desktop tab is selected even when the entity is not a desktop browser; its
                // values are then simply not loaded.
                environmentTab.setSelection(windowsBrowsersTab);
            }

            if (selectingTestCloudSessionType == TestCloudSessionType.MOBILE_BROWSER) {
                if (entity instanceof TestCloudDevice) {
                    TestCloudDevice mobileDevice = (TestCloudDevice) entity;
                    mobileBrowsersTab.loadSelectedTestCloudMobileOptions(mobileDevice);
                }
                environmentTab.setSelection(mobileBrowsersTab);
                ComponentUtil.show(devicesWithLimitedAvailabilityMessage);
            }

            if (selectingTestCloudSessionType == TestCloudSessionType.MOBILE_NATIVE) {
                if (entity instanceof TestCloudDevice) {
                    TestCloudDevice mobileDevice = (TestCloudDevice) entity;
                    mobileNativesTab.loadSelectedTestCloudMobileNativeOptions(mobileDevice);
                }
                environmentTab.setSelection(mobileNativesTab);
                // A preset application id ticks override, fetches the applications and preselects
                // that id in the selector.
                if (StringUtils.isNotEmpty(selectingMobileApplicationId)) {
                    overrideApplicationCheckBox.setSelection(true);
                    isOverrideApplication = overrideApplicationCheckBox.getSelection();
                    try {
                        fetchMobileApplication();
                    } catch (InvocationTargetException | InterruptedException e) {
                        LoggerSingleton.logError(e);
                    }
                    testcloudApplicationSelectorComposite.setTestCloudApplications(testcloudApplicationList,
                            selectingTestCloudEntity.getPlatformName());
                    testcloudApplicationSelectorComposite.setEnableComposite(true);
                    testcloudApplicationSelectorComposite.setSelectionApplication(selectingMobileApplicationId);
                }
                ComponentUtil.hide(tunnelComposite);
                ComponentUtil.show(applicationComposite);
                ComponentUtil.show(devicesWithLimitedAvailabilityMessage);
            }
        } else {
            if (entity instanceof TestCloudDesktopBrowser) {
                TestCloudDesktopBrowser desktop = (TestCloudDesktopBrowser) entity;
                windowsBrowsersTab.loadSelectedTestCloudEnvironmentOptions(desktop);
                environmentTab.setSelection(windowsBrowsersTab);
            }

            // Without a session type, a TestCloudDevice always lands on the mobile browsers tab,
            // never the native one.
            if (entity instanceof TestCloudDevice) {
                TestCloudDevice mobileBrowser = (TestCloudDevice) entity;
                mobileBrowsersTab.loadSelectedTestCloudMobileOptions(mobileBrowser);
                environmentTab.setSelection(mobileBrowsersTab);
            }
        }

        // The tunnel box, status check and Refresh follow the entity's own tunnel flag.
        executeWithTunnelForPrivateDomainTesting.setSelection(entity.isUsingTunnel());

        if (entity.isUsingTunnel()) {
            reloadTunnelStatus();
        }
        ComponentUtil.setVisible(btnRefresh, entity.isUsingTunnel() && !isMobileNativeTab());

        selectingTabName = environmentTab.getSelection().getText();
    }

    /**
     * Fetches all dialog data before any widget exists, so createDialogArea builds the tabs over
     * filled lists. Only an API failure rethrown by fetchDesktopBrower brings up the error dialog.
     * Any wrapped failure or interruption returns CANCEL without opening the dialog.
     */
    @Override
    public int open() {
        try {
            fetchDesktopBrower();
            fetchMobileDevice();
            fetchExtraInfo();
        } catch (InvocationTargetException invocationTargetException) {
            Throwable cause = invocationTargetException.getCause();
            if (cause instanceof TestCloudAPIException) {
                MultiStatusErrorDialog.showErrorDialog(cause,
                        IntegrationTestCloudComposerMessageConstants.TITLE_ERR_FETCH_TESTCLOUD_ENVIRONMENTS,
                        IntegrationTestCloudComposerMessageConstants.MSG_ERR_FETCH_TESTCLOUD_ENVIRONMENTS);
                this.close();
            }
            // The cause's stack trace is logged for every wrapped failure, whether or not an error
            // dialog was shown.
            LoggerSingleton.logError(Arrays.toString(cause.getStackTrace()));
            return CANCEL;
        } catch (InterruptedException interruptedException) {
            LogUtil.logError(interruptedException);
            return CANCEL;
        }
        return super.open();
    }

    /**
     * Wires the tab, Run, tunnel, Refresh and Cancel widgets, and subscribes to the native OS
     * topic for as long as the tab folder lives.
     */
    private void registerControlListeners() {
        environmentTab.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Keeps selectingTabName in step with the tab and lays the panels out again.
                selectingTabName = environmentTab.getSelection().getText();
                hideComponentBasedOnDevice(selectingTabName, true);

            }
        });

        btnRun.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String selectedTab = environmentTab.getSelection().getText();
                // Resolved from the combos now rather than from the entity computed earlier, so
                // the latest choices win; null keeps the dialog open.
                selectingTestCloudEntity = getSelectedTestCloudEntity(selectedTab);
                if (selectingTestCloudEntity == null) {
                    return;
                }
                // Native sessions keep the entity's existing tunnel flag, since the tunnel panel
                // is hidden on that tab.
                if (!selectedTab.equalsIgnoreCase("Mobile Native Apps")) {
                    selectingTestCloudEntity
                            .setUsingTunnel(executeWithTunnelForPrivateDomainTesting.getSelection());
                }
                try {
                    // The timeout is looked up per OS; on failure it is logged and the entity
                    // keeps the timeout it already had.
                    selectingTestCloudEntity.setTimeout(testCloudController.getOSTimeout(selectingTestCloudEntity.getOs()));
                } catch (TestCloudAPIException exception) {
                    LoggerSingleton.logError(exception);
                }
                TestCloudApplication testCloudApplication = testcloudApplicationSelectorComposite
                        .getSelectionApplication();
                // A null selection keeps the previously stored application.
                if (Objects.nonNull(testCloudApplication)) {
                    selectingMobileApplication = testCloudApplication;
                }
                // Saving and tracking come before okPressed, because closing the dialog disposes
                // the widgets they read.
                saveUserInputTestCloudOptions();
                trackOnConfiguredSuccessfully();
                TestCloudConfigurationDialog.this.okPressed();
            }
        });

        executeWithTunnelForPrivateDomainTesting.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                reloadTunnelStatus();
            }
        });

        btnRefresh.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                reloadTunnelStatus();
            }
        });

        btnCancel.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelPressed();
            }
        });

        EventHandler selectMobileNativeOsHandler = new EventHandler() {

            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                // The disposed check skips events that arrive after this dialog's widgets are
                // gone. The selector was last filled for the previous entity's platform name, so
                // the override and its application are cleared and Run is re-enabled.
                if (overrideApplicationCheckBox != null && !overrideApplicationCheckBox.isDisposed()) {
                    overrideApplicationCheckBox.setSelection(false);
                    isOverrideApplication = overrideApplicationCheckBox.getSelection();
                    testcloudApplicationSelectorComposite.setEnableComposite(false);
                    selectingTestCloudEntity = getSelectedTestCloudEntity(selectingTabName);
                    testcloudApplicationSelectorComposite.reset();
                    selectingMobileApplication = null;
                    btnRun.setEnabled(true);
                }
            }
        };
        EventBrokerSingleton.getInstance().getEventBroker().subscribe("TESTCLOUD/SELECT_MOBILE_NATIVE_OS",
                selectMobileNativeOsHandler);
        // Each opening subscribes anew, so the handler leaves the broker with this opening's widgets.
        environmentTab.addDisposeListener(
                event -> EventBrokerSingleton.getInstance().getEventBroker().unsubscribe(selectMobileNativeOsHandler));
    }

    /**
     * Each call takes a new request id, even when the tunnel is unchecked. A fetch still in flight
     * then finds a newer id and reports neither "available" nor its failure, so unchecking or
     * refreshing again drops its result.
     */
    private void reloadTunnelStatus() {
        boolean useTunnel = executeWithTunnelForPrivateDomainTesting.getSelection();
        // Refresh visibility tracks the checkbox on each call, including the calls that only clear
        // the status.
        ComponentUtil.setVisible(btnRefresh, useTunnel && !isMobileNativeTab());
        // The id is taken on the UI thread before the worker starts.
        int requestId = latestReloadTunnelRequestId + 1;
        latestReloadTunnelRequestId = requestId;
        if (useTunnel) {
            // A single-thread executor per check; shutdown right after submit lets the submitted
            // task finish and then lets the thread end.
            ExecutorService tunnelExecutor = Executors.newFixedThreadPool(1);
            tunnelExecutor.submit(() -> {
                try {
                    // setTunnelProgressMessage marshals through syncExec, because this runs off
                    // the UI thread.
                    setTunnelProgressMessage(IntegrationTestCloudComposerMessageConstants.MSG_LOADING);
                    TestCloudTunnel[] tunnels = testCloudController.getTunnels();
                    // An empty tunnel list is turned into an exception so it takes the same
                    // not-available path as an API error.
                    if (tunnels.length <= 0) {
                        throw new NullPointerException(IntegrationTestCloudComposerMessageConstants.MSG_ERR_NO_TUNNEL);
                    }
                    // Stale check: with ids 1 and 2 issued, request 1 returning after request 2
                    // began finds 1 < 2 and exits without touching the label.
                    if (requestId < latestReloadTunnelRequestId) {
                        return;
                    }
                    setTunnelProgressMessage(IntegrationTestCloudComposerMessageConstants.MSG_STATUS_AVAILABLE);
                } catch (TestCloudAPIException | NullPointerException fetchTunnelException) {
                    LoggerSingleton.logError(fetchTunnelException);
                    if (requestId < latestReloadTunnelRequestId) {
                        return;
                    }
                    // The error text embeds a setup-helper link; clicking the status link opens
                    // the tunnel instructions dialog.
                    UISynchronizeService.syncExec(() -> setTunnelErrorMessage(
                            MessageFormat.format(IntegrationTestCloudComposerMessageConstants.MSG_TUNNEL_NOT_AVAILABLE,
                                    ComponentUtil.wrapLink(
                                            IntegrationTestCloudComposerMessageConstants.LNK_TUNNEL_SETUP_HELPER, ""))));
                }
            });
            tunnelExecutor.shutdown();
        } else {
            // Unticked: the status label is cleared.
            setTunnelProgressMessage("");
        }
    }

    /**
     * Writes the current tab caption, the tunnel flag and that tab's choices, then saves. Keys
     * belonging to other tabs keep their values, so switching back later restores their last
     * choices.
     */
    private void saveUserInputTestCloudOptions() {
        ScopedPreferenceStore prefStore = getPreferenceStore();

        String testCloudDevice = environmentTab.getSelection().getText();
        prefStore.setValue(TESTCLOUD_DEVICE_OPTION, testCloudDevice);
        prefStore.setValue(TESTCLOUD_USING_TUNNEL_OPTION, executeWithTunnelForPrivateDomainTesting.getSelection());

        switch (testCloudDevice) {
            case "Desktop Browsers":
                prefStore.setValue(TESTCLOUD_OS_NAME_OPTION, windowsBrowsersTab.getOS());
                prefStore.setValue(TESTCLOUD_BROWSER_NAME_OPTION, windowsBrowsersTab.getBrowserName());
                prefStore.setValue(TESTCLOUD_BROWSER_VERSION_OPTION, windowsBrowsersTab.getBrowserVersion());
                break;
            case "Mobile Browsers":
                prefStore.setValue(TESTCLOUD_MOBILE_BROWSER_OS_NAME_OPTION, mobileBrowsersTab.getMobileBrowserOS());
                prefStore.setValue(TESTCLOUD_MOBILE_BROWSER_OS_VERSION_OPTION,
                        mobileBrowsersTab.getMobileBrowserOSVersion());
                prefStore.setValue(TESTCLOUD_MOBILE_BROWSER_DEVICE_NAME_OPTION,
                        mobileBrowsersTab.getMobileBrowserDeviceName());
                prefStore.setValue(TESTCLOUD_MOBILE_BROWSER_HIGH_AVAILABLE_DEVICE_OPTION,
                        mobileBrowsersTab.getBtnHighAvailableDevice());
                break;
            case "Mobile Native Apps":
                prefStore.setValue(TESTCLOUD_MOBILE_NATIVE_OS_NAME_OPTION, mobileNativesTab.getMobileNativeOS());
                prefStore.setValue(TESTCLOUD_MOBILE_NATIVE_OS_VERSION_OPTION,
                        mobileNativesTab.getMobileNativeOSVersion());
                prefStore.setValue(TESTCLOUD_MOBILE_NATIVE_DEVICE_NAME_OPTION,
                        mobileNativesTab.getMobileNativeDeviceName());
                prefStore.setValue(TESTCLOUD_MOBILE_NATIVE_OVERRIDE_APPLICATION,
                        overrideApplicationCheckBox.getSelection());
                prefStore.setValue(TESTCLOUD_MOBILE_NATIVE_HIGH_AVAILABLE_DEVICE_OPTION,
                        mobileNativesTab.getBtnHighAvailableDevice());
                // The application id is written only when one is selected; otherwise the earlier
                // saved id stays.
                if (testcloudApplicationSelectorComposite.getSelectionApplication() != null) {
                    prefStore.setValue(TESTCLOUD_MOBILE_NATIVE_APPLICATION_ID,
                            testcloudApplicationSelectorComposite.getSelectionApplication().getId());
                }
                break;
        }

        try {
            // A save failure is only logged; Run still closes the dialog.
            prefStore.save();
        } catch (IOException e) {
            LoggerSingleton.logError(e);
        }
    }

    @Override
    public void setExecutionTarget(Entity executionTarget) {
        this.executionTarget = executionTarget;
    }

    /**
     * Clears the selection state so the next open restores from preferences.
     * getSelectingSessionType returns null until a tab caption is set again.
     */
    @Override
    public void reset() {
        selectingTestCloudEntity = null;
        selectingTestCloudSessionType = null;
        selectingTabName = "";
        isOverrideApplication = false;

    }

    /**
     * With both lists empty, nothing is restored and the entity is cleared; otherwise a preset
     * entity takes priority over saved preferences.
     */
    private void setInput() {

        if (environmentList.isEmpty() && mobileDeviceList.isEmpty()) {
            selectingTestCloudEntity = null;
            return;
        }
        if (Objects.isNull(selectingTestCloudEntity)) {
            loadLastWorkingTestCloudOptions();
        } else {
            loadSelectedTestCloudOptions(selectingTestCloudEntity);
        }
    }

    protected void setTextForRunButton() {
        btnRun.setText(IntegrationTestCloudComposerMessageConstants.DIA_RUN_BTN);
    }

    private void setTunnelErrorMessage(String message) {
        setTunnelProgressMessage(message, true);
    }

    private void setTunnelProgressMessage(final String message) {
        setTunnelProgressMessage(message, false);
    }

    /**
     * Each label update runs through syncExec, so this can be called from the tunnel worker
     * thread.
     */
    private void setTunnelProgressMessage(final String message, boolean isError) {
        UISynchronizeService.syncExec(() -> {
            if (isError) {
                ComponentUtil.showError(lblTunnelStatus, message, true);
            } else {
                ComponentUtil.showSuccess(lblTunnelStatus, message, true);
            }
        });
    }

    /**
     * Topic handler for the selector's refresh button. It refetches the applications, resolves the
     * entity again, then refills the selector and recomputes Run. The disposed check skips events
     * that arrive after this dialog's widgets are gone.
     */
    @Inject
    @Optional
    private void subscribeApplicationRefreshButtonSelected(
            @UIEventTopic("ON_APPLICATION_REFRESH_BUTTON_PRESSED") Map data) {
        try {
            if (cbbApplicationComposite != null && !cbbApplicationComposite.isDisposed()) {
                fetchMobileApplication();
                selectingTestCloudEntity = getSelectedTestCloudEntity(selectingTabName);
                UISynchronizeService.syncExec(new Runnable() {
                    public void run() {
                        testcloudApplicationSelectorComposite.setTestCloudApplications(testcloudApplicationList,
                                Objects.isNull(selectingTestCloudEntity) ? null
                                        : selectingTestCloudEntity.getPlatformName());
                        // Here Run follows the application check alone, without looking at the
                        // override flag.
                        if (validateApplicationName()) {
                            btnRun.setEnabled(true);
                        } else {
                            btnRun.setEnabled(false);
                        }
                    }
                });
            }
        } catch (InvocationTargetException | InterruptedException e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * Overridable hook, called only after a successful Run just before the dialog closes.
     */
    protected void trackOnConfiguredSuccessfully() {
        Trackings.trackClickExecuteTestSuiteWithTestCloud();
    }

    /**
     * No selection, or one whose file name equals "Application Name" ignoring case, counts as no
     * valid choice.
     */
    private boolean validateApplicationName() {
        if (testcloudApplicationSelectorComposite.getSelectionApplication() == null) {
            return false;
        }
        TestCloudApplication selectingApplication = testcloudApplicationSelectorComposite.getSelectionApplication();
        if ("Application Name".equalsIgnoreCase(selectingApplication.getFileName())) {
            return false;
        }
        return true;
    }

    /**
     * Reads the widget rather than selectingTabName, so the result reflects the tab at the moment
     * of the call.
     */
    private boolean isMobileNativeTab() {
        return "Mobile Native Apps".equalsIgnoreCase(environmentTab.getSelection().getText());
    }
}
