/*
 * Builds a tab with three cascading read-only combos for an OS, a browser on that OS and a version
 * of that browser, filled from a list of TestCloudOS. Loading the OS combo loads the browsers of
 * the selected OS, which in turn loads that browser's versions, and the two selection listeners
 * rerun the same chain from the level the user changed. Combo positions map straight to list
 * positions, so each combo index doubles as a list index. Callers restore a saved environment
 * through loadSelectedTestCloudEnvironmentOptions and read the choice back through the getters.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.core.util.TestCloudPropertyUtil;
import com.evvania.katalon.testcloud.core.model.TestCloudBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudBrowserVersion;
import com.evvania.katalon.testcloud.core.model.TestCloudDesktopBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudOS;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class TestCloudWindowsBrowsersTab extends CTabItem {

    /**
     * Source for all three combos; item i of the OS combo is element i here, and browser items
     * follow getBrowsers() of the selected OS the same way.
     */
    private List<TestCloudOS> environmentList;

    public static final int DEFAULT_HORIZONTAL_INDENT = 10;

    public static final int BUTTON_HORIZONTAL_INDENT = 7;

    /**
     * Width unit: the OS and browser combos ask autoWidth for 90, the version combo for 120.
     */
    public static final int CBB_WIDTH = 30;

    private Combo cbbOs;

    private Combo cbbBrowser;

    private Combo cbbBrowserVersion;

    public TestCloudWindowsBrowsersTab(CTabFolder parent, List<TestCloudOS> environmentList) {
        super(parent, SWT.NONE);
        this.environmentList = environmentList;

        // Controls must exist before the listeners are attached and the data loaded.
        createDesktopBrowserTab(parent);

        registerControlListeners();
        loadDataForCbbOs(environmentList);
    }

    @SuppressWarnings("restriction")
    private void createDesktopBrowserTab(CTabFolder tabFolder) {
        setText("Desktop Browsers");
        Composite tabContent = ComponentBuilder.gridContainer(tabFolder, 3).fill().margin(DEFAULT_HORIZONTAL_INDENT, DEFAULT_HORIZONTAL_INDENT)
                .center().build();
        cbbOs = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY).horizontalIndent(DEFAULT_HORIZONTAL_INDENT)
                .fillHorizontal().autoWidth(CBB_WIDTH * 3).build();
        cbbBrowser = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .autoWidth(CBB_WIDTH * 3).fillHorizontal().horizontalIndent(BUTTON_HORIZONTAL_INDENT).build();
        cbbBrowserVersion = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .autoWidth(CBB_WIDTH * 4).fillHorizontal()
                .horizontalIndent(BUTTON_HORIZONTAL_INDENT).build();
        setControl(tabContent);
    }

    private void registerControlListeners() {
        cbbOs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A selection made by the user always has an index, so there is no -1 check here,
                // unlike in selectOS.
                TestCloudOS selectedOS = environmentList.get(cbbOs.getSelectionIndex());
                loadDataForCbbBrowser(selectedOS.getBrowsers());
            }
        });

        cbbBrowser.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Both the OS and the browser index are needed because browsers are reached only
                // through their OS.
                TestCloudBrowser selectedBrowser = environmentList.get(cbbOs.getSelectionIndex()).getBrowsers()
                        .get(cbbBrowser.getSelectionIndex());
                loadDataForCbbBrowserVersion(selectedBrowser.getVersions());
            }
        });

    }

    /**
     * Nothing is remembered between reloads: every load selects the first item at each level. With
     * an empty list there is no index 0, so the browser combo is not reloaded.
     */
    private void loadDataForCbbOs(List<TestCloudOS> oses) {
        String[] osList = new String[oses.size()];
        for (int i = 0; i < oses.size(); i++) {
            osList[i] = oses.get(i).getOsDisplayName();
        }
        cbbOs.setItems(osList);
        cbbOs.select(0);

        if (!oses.isEmpty()) {
            loadDataForCbbBrowser(oses.get(0).getBrowsers());
        }
    }

    private void loadDataForCbbBrowser(List<TestCloudBrowser> browsers) {
        String[] browserNameList = new String[browsers.size()];
        for (int i = 0; i < browsers.size(); i++) {
            browserNameList[i] = browsers.get(i).getBrowserDisplayName();
        }
        cbbBrowser.setItems(browserNameList);
        cbbBrowser.select(0);

        if (!browsers.isEmpty()) {
            loadDataForCbbBrowserVersion(browsers.get(0).getVersions());
        }
    }

    /**
     * Bottom of the chain; each item is the full version text built from the version and its type,
     * and that full text is what selectBrowserVersion and the restore method compare against.
     */
    private void loadDataForCbbBrowserVersion(List<TestCloudBrowserVersion> versions) {
        String[] browserVersionList = new String[versions.size()];
        for (int i = 0; i < versions.size(); i++) {
            browserVersionList[i] = TestCloudPropertyUtil.getInstance().buildBrowserFullVersion(
                    versions.get(i).getBrowserVersion(),
                    versions.get(i).getBrowserVersionType());
        }
        cbbBrowserVersion.setItems(browserVersionList);
        cbbBrowserVersion.select(0);
    }

    public void selectOS(String os) {
        // setText raises no selection event, so the browser combo is reloaded by hand. The reload
        // uses the index that setText selected, and there is none with no OS to select.
        cbbOs.setText(os);
        if (cbbOs.getSelectionIndex() != -1) {
            TestCloudOS selectedOS = environmentList.get(cbbOs.getSelectionIndex());
            loadDataForCbbBrowser(selectedOS.getBrowsers());
        }
    }

    /**
     * Same as selectOS one level down: versions are reloaded by hand since setText fires no event,
     * and skipped when no browser is selected.
     */
    public void selectBrowserName(String browserName) {
        cbbBrowser.setText(browserName);
        if (cbbBrowser.getSelectionIndex() != -1) {
            TestCloudBrowser selectedBrowser = environmentList.get(cbbOs.getSelectionIndex()).getBrowsers()
                    .get(cbbBrowser.getSelectionIndex());
            loadDataForCbbBrowserVersion(selectedBrowser.getVersions());
        }
    }

    /**
     * Last level, so there is nothing below it to reload.
     */
    public void selectBrowserVersion(String browserVersion) {
        cbbBrowserVersion.setText(browserVersion);
    }

    /**
     * Restores a saved environment in the order OS, browser, version; each level's items are read
     * only after the step before has reloaded them. Matching ignores case, and an unmatched level
     * is set with an empty text.
     */
    public void loadSelectedTestCloudEnvironmentOptions(TestCloudDesktopBrowser environment) {
        String[] osList = cbbOs.getItems();
        boolean foundOS = false;
        for (int i = 0; i < osList.length; i++) {
            // Matching ignores case, so the combo's own item is passed on to selectOS.
            if (osList[i].equalsIgnoreCase(environment.getOsDisplayName())) {
                selectOS(osList[i]);
                foundOS = true;
                break;
            }
        }
        if (!foundOS) {
            selectOS("");
        }

        String[] browserNameList = cbbBrowser.getItems();
        boolean foundBrowserName = false;
        for (int i = 0; i < browserNameList.length; i++) {
            if (browserNameList[i].equalsIgnoreCase(environment.getBrowserDisplayName())) {
                selectBrowserName(browserNameList[i]);
                foundBrowserName = true;
                break;
            }
        }
        if (!foundBrowserName) {
            selectBrowserName("");
        }

        String[] browserVersionList = cbbBrowserVersion.getItems();
        for (int i = 0; i < browserVersionList.length; i++) {
            // The saved version must be in the same full form built in
            // loadDataForCbbBrowserVersion to match.
            if (browserVersionList[i].equalsIgnoreCase(environment.getBrowserVersion())) {
                selectBrowserVersion(browserVersionList[i]);
                return;
            }
        }
        selectBrowserVersion("");
    }
    
    public String getOS() {
        return cbbOs.getText();
    }

    public String getBrowserName() {
        return cbbBrowser.getText();
    }

    public String getBrowserVersion() {
        return cbbBrowserVersion.getText();
    }
    
    /**
     * Index getters return -1 when their combo has no selection.
     */
    public int getOSIndex() {
        return cbbOs.getSelectionIndex();
    }
    
    public int getBrowserNameIndex() {
        return cbbBrowser.getSelectionIndex();
    }
    
    public int getBrowserVersionIndex() {
        return cbbBrowserVersion.getSelectionIndex();
    }

}
