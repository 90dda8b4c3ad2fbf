/*
 * Shows a tab with a cascade of three read-only combos (mobile OS, then OS version, then device)
 * and a check box that limits the choices to high-availability devices. Picking an entry at one
 * level reloads the items of every level below it. Each level's items are built in the same order
 * as the current model list, so a combo's selection index is also the index into that list. Each
 * reload reselects a remembered name, or falls back to the first item. Callers restore a saved
 * device with loadSelectedTestCloudMobileOptions and read the chosen values through the getters.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.integration.testcloud.constants.IntegrationTestCloudComposerMessageConstants;
import com.evvania.katalon.composer.integration.testcloud.utils.TestCloudMobileUtils;
import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileAvailability;
import com.evvania.katalon.testcloud.core.model.TestCloudMobileOS;
import com.evvania.katalon.testcloud.core.model.TestCloudOSVersion;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A tab item whose control is a three-column grid holding the three combos and the
 * high-availability check box.
 */
public class TestCloudMobileBrowsersTab extends CTabItem {

    public static final int DEFAULT_HORIZONTAL_INDENT = 10;

    public static final int BUTTON_HORIZONTAL_INDENT = 7;

    /**
     * Base width unit for the combos: the OS and version combos get three units and the device
     * combo gets four.
     */
    public static final int CBB_WIDTH = 30;

    private Combo cbbMobileBrowserOS;

    private Combo cbbMobileBrowserOSVersion;

    private Combo cbbMobileBrowserDeviceName;

    private Button btnHighAvailableDevice;

    /**
     * The list the combos are built from: either the high-availability subset or the full list.
     * Listener indices are looked up in this list.
     */
    private List<TestCloudMobileOS> mobileDeviceList;
    
    /**
     * The unfiltered list passed to the constructor. Both filter states are recomputed from it.
     */
    private List<TestCloudMobileOS> originalMobileDeviceList;
    
    /**
     * Remembered names used by the load methods to reselect the same OS, version and device after
     * their items are replaced; null means take the first item.
     */
    private String latestSelectionOs;
    
    private String latestSelectionOsVersion;
    
    private String latestSelectionDeviceName;

    /**
     * The model list is kept first and filtered before any widget exists, so the first load
     * already uses the high-availability subset.
     */
    public TestCloudMobileBrowsersTab(CTabFolder parent, List<TestCloudMobileOS> mobileDeviceList) {
        super(parent, SWT.NONE);
        this.originalMobileDeviceList = mobileDeviceList;
        this.mobileDeviceList = TestCloudMobileUtils.filteredMobileDeviceList(mobileDeviceList, TestCloudMobileAvailability.HIGH);
        createMobileBrowserTab(parent);
        registerControlListeners();

        // Checked to match the filtered list that the first load uses.
        btnHighAvailableDevice.setSelection(true);
        
        // No selection is remembered yet, so this fills every combo with its first entry.
        loadDataForCbbMobileBrowserOs(this.mobileDeviceList);
    }

    private void createMobileBrowserTab(CTabFolder tabFolder) {
        setText("Mobile Browsers");

        // Three columns for four controls, so the check box wraps to the start of a second row.
        Composite tabContent = ComponentBuilder.gridContainer(tabFolder, 3).fill().margin(DEFAULT_HORIZONTAL_INDENT, DEFAULT_HORIZONTAL_INDENT).center().build();

        cbbMobileBrowserOS = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .horizontalIndent(DEFAULT_HORIZONTAL_INDENT)
                .autoWidth(CBB_WIDTH * 3)
                .fillHorizontal()
                .build();
        cbbMobileBrowserOSVersion = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .autoWidth(CBB_WIDTH * 3)
                .fillHorizontal()
                .horizontalIndent(BUTTON_HORIZONTAL_INDENT)
                .build();
        cbbMobileBrowserDeviceName = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .autoWidth(CBB_WIDTH * 4)
                .fillHorizontal()
                .horizontalIndent(BUTTON_HORIZONTAL_INDENT)
                .build();
        btnHighAvailableDevice = ComponentBuilder.button(tabContent, SWT.CHECK)
                .text(IntegrationTestCloudComposerMessageConstants.DIA_BTN_HIGH_AVAILABILITY_DEVICES)
                .horizontalIndent(BUTTON_HORIZONTAL_INDENT)
                .build();

        setControl(tabContent);
    }

    private void registerControlListeners() {
        cbbMobileBrowserOS.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Choosing a new OS clears the remembered version and device, so the lower combos
                // start at their first items.
                latestSelectionOs = cbbMobileBrowserOS.getText();
                latestSelectionOsVersion = null;
                latestSelectionDeviceName = null;
                if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
                    // Works because the OS combo items were built from mobileDeviceList in the
                    // same order.
                    TestCloudMobileOS selectedOS = mobileDeviceList.get(cbbMobileBrowserOS.getSelectionIndex());
                    loadDataForCbbMobileBrowserOsVersion(selectedOS.getOsVersions());
                }
            }
        });
        
        cbbMobileBrowserOSVersion.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                latestSelectionOsVersion = cbbMobileBrowserOSVersion.getText();
                if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
                    // Both indices point into the current list: first the OS, then that OS's
                    // version.
                    TestCloudOSVersion selectedOSVersion = mobileDeviceList
                            .get(cbbMobileBrowserOS.getSelectionIndex()).getOsVersions()
                            .get(cbbMobileBrowserOSVersion.getSelectionIndex());
                    loadDataForCbbMobileBrowserDevice(selectedOSVersion.getDeviceList());
                }
            }
        });
        
        cbbMobileBrowserDeviceName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                latestSelectionDeviceName = cbbMobileBrowserDeviceName.getText();
                // The tooltip repeats the chosen device name.
                cbbMobileBrowserDeviceName.setToolTipText(cbbMobileBrowserDeviceName.getText());
            }
        });
        
        btnHighAvailableDevice.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The current texts are captured before the list is swapped, so the reload below
                // can find the same OS, version and device by name.
                latestSelectionOs = cbbMobileBrowserOS.getText();
                latestSelectionOsVersion = cbbMobileBrowserOSVersion.getText();
                latestSelectionDeviceName = cbbMobileBrowserDeviceName.getText();
                selectHighAvailableDevice(btnHighAvailableDevice.getSelection());
            }
        });
    }

    /**
     * Fills the OS combo, selects the remembered OS or index 0, then cascades into versions and
     * devices for that OS.
     */
    private void loadDataForCbbMobileBrowserOs(List<TestCloudMobileOS> mobileOs) {
        String[] osList = new String[mobileOs.size()];
        for (int i = 0; i < mobileOs.size(); i++) {
            osList[i] = mobileOs.get(i).getOs();
        }
        cbbMobileBrowserOS.setItems(osList);
        int indexSelectedOs = 0;
        if (latestSelectionOs != null) {
            // For example, with latestSelectionOs "Android" and new items ["iOS", "Android"],
            // index 1 is selected; if the name is absent, index 0 is kept.
            int foundIndex = Arrays.asList(osList).indexOf(latestSelectionOs);
            if (foundIndex != -1) {
                indexSelectedOs = foundIndex;
            }
        }
        cbbMobileBrowserOS.select(indexSelectedOs);
        // With an empty list the version and device combos are not reloaded.
        if (!mobileOs.isEmpty()) {
            loadDataForCbbMobileBrowserOsVersion(mobileOs.get(indexSelectedOs).getOsVersions());
        }
    }

    /**
     * Same pattern one level down: remembered version or first version, then the device list of
     * that version.
     */
    private void loadDataForCbbMobileBrowserOsVersion(List<TestCloudOSVersion> osVersions) {
        String[] osVersionList = new String[osVersions.size()];
        for (int i = 0; i < osVersions.size(); i++) {
            osVersionList[i] = osVersions.get(i).getOsVersion();
        }
        cbbMobileBrowserOSVersion.setItems(osVersionList);
        int indexSelectedOsVersion = 0;
        if (latestSelectionOsVersion != null) {
            int foundIndex = Arrays.asList(osVersionList).indexOf(latestSelectionOsVersion);
            if (foundIndex != -1) {
                indexSelectedOsVersion = foundIndex;
            }
        }
        cbbMobileBrowserOSVersion.select(indexSelectedOsVersion);
        if (!osVersions.isEmpty()) {
            loadDataForCbbMobileBrowserDevice(osVersions.get(indexSelectedOsVersion).getDeviceList());
        }
    }

    /**
     * Last level of the cascade; nothing is loaded below it.
     */
    private void loadDataForCbbMobileBrowserDevice(List<TestCloudDevice> listDevice) {
        // Sorts the model's own list in place, with private devices first. The stored device list
        // therefore keeps this order, and combo indices match it.
        listDevice.sort(TestCloudMobileUtils.sortPrivateDevicesFirst());
        String[] deviceNameList = new String[listDevice.size()];
        for (int i = 0; i < listDevice.size(); i++) {
            // Items are display names, not raw names. loadSelectedTestCloudMobileOptions compares
            // saved devices through the same helper.
            deviceNameList[i] = TestCloudMobileUtils.getDeviceDisplayName(listDevice.get(i));
        }
        cbbMobileBrowserDeviceName.setItems(deviceNameList);
        int indexDevice = 0;
        if (latestSelectionDeviceName != null) {
            int foundIndex = Arrays.asList(deviceNameList).indexOf(latestSelectionDeviceName);
            if (foundIndex != -1) {
                indexDevice = foundIndex;
            }
        }
        cbbMobileBrowserDeviceName.select(indexDevice);
        cbbMobileBrowserDeviceName.setToolTipText(cbbMobileBrowserDeviceName.getText());
    }

    /**
     * On a read-only combo, setText only takes effect when the text matches an item. The resulting
     * selection index then picks the versions to load.
     */
    public void selectMobileBrowserOS(String browserOS) {
        cbbMobileBrowserOS.setText(browserOS);
        if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
            TestCloudMobileOS selectedOS = mobileDeviceList.get(cbbMobileBrowserOS.getSelectionIndex());
            loadDataForCbbMobileBrowserOsVersion(selectedOS.getOsVersions());
        }
    }

    /**
     * Reloads devices for the OS and version currently selected in their combos.
     */
    public void selectMobileBrowserOSVersion(String browserOSVersion) {
        cbbMobileBrowserOSVersion.setText(browserOSVersion);
        if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
            loadDataForCbbMobileBrowserDevice(mobileDeviceList.get(cbbMobileBrowserOS.getSelectionIndex()).getOsVersions()
                    .get(cbbMobileBrowserOSVersion.getSelectionIndex()).getDeviceList());
        }
    }

    public void selectMobileBrowserDevice(String mobileBrowserDevice) {
        cbbMobileBrowserDeviceName.setText(mobileBrowserDevice);
        cbbMobileBrowserDeviceName.setToolTipText(cbbMobileBrowserDeviceName.getText());
    }

    /**
     * Swaps the model list, rebuilds the whole cascade using the remembered names, and sets the
     * check box so its state matches the list when this is called from outside the listener.
     */
    public void selectHighAvailableDevice(boolean isHighAvailableDevice) {
        if (isHighAvailableDevice) {
            mobileDeviceList = TestCloudMobileUtils.filteredMobileDeviceList(originalMobileDeviceList, TestCloudMobileAvailability.HIGH);
        } else {
            mobileDeviceList = originalMobileDeviceList;
        }
        loadDataForCbbMobileBrowserOs(mobileDeviceList);
        btnHighAvailableDevice.setSelection(isHighAvailableDevice);
    }

    /**
     * Order matters: the list is switched first, and each select call reloads the combo below it.
     * Every getItems call therefore reads items that belong to the level just chosen.
     */
    public void loadSelectedTestCloudMobileOptions(TestCloudDevice mobile) {
        // This reload still uses whatever names were remembered before. The matches below then
        // select the saved device's own values.
        selectHighAvailableDevice(mobile.isHighAvailableDevice());

        String[] mobileOsList = cbbMobileBrowserOS.getItems();
        boolean foundOS = false;
        for (int i = 0; i < mobileOsList.length; i++) {
            // Case-insensitive match, so the combo's own item is what gets passed on to setText.
            if (mobileOsList[i].equalsIgnoreCase(mobile.getOs())) {
                selectMobileBrowserOS(mobileOsList[i]);
                foundOS = true;
                break;
            }
        }
        
        if (!foundOS) {
            selectMobileBrowserOS("");
        }

        // Read only after the OS selection above has reloaded the version items.
        String[] mobileOsVersionList = cbbMobileBrowserOSVersion.getItems();
        boolean foundMobileOsVersion = false;
        for (int i = 0; i < mobileOsVersionList.length; i++) {
            if (mobileOsVersionList[i].equalsIgnoreCase(mobile.getOsVersion())) {
                selectMobileBrowserOSVersion(mobileOsVersionList[i]);
                foundMobileOsVersion = true;
                break;
            }
        }
        
        if (!foundMobileOsVersion) {
            selectMobileBrowserOSVersion("");
        }

        // Read only after the version selection above has reloaded the device items.
        String[] deviceNameList = cbbMobileBrowserDeviceName.getItems();

        for (int i = 0; i < deviceNameList.length; i++) {
            // Matched against the device's display name, as the device combo items are built that
            // way; returns on the first case-insensitive match.
            if (deviceNameList[i].equalsIgnoreCase(TestCloudMobileUtils.getDeviceDisplayName(mobile))) {
                selectMobileBrowserDevice(deviceNameList[i]);
                return;
            }
        }
        
        selectMobileBrowserDevice("");

    }

    /**
     * The OS name currently shown, as picked by the user or restored.
     */
    public String getMobileBrowserOS() {
        return cbbMobileBrowserOS.getText();
    }

    public String getMobileBrowserOSVersion() {
        return cbbMobileBrowserOSVersion.getText();
    }

    public String getMobileBrowserDeviceName() {
        return cbbMobileBrowserDeviceName.getText();
    }

    /**
     * Index into the current list (filtered or full), not into the original list.
     */
    public int getMobileBrowserOSIndex() {
        return cbbMobileBrowserOS.getSelectionIndex();
    }

    public int getMobileBrowserOSVersionIndex() {
        return cbbMobileBrowserOSVersion.getSelectionIndex();
    }

    public int getMobileBrowserDeviceNameIndex() {
        return cbbMobileBrowserDeviceName.getSelectionIndex();
    }

    /**
     * True when the combos show only high-availability devices.
     */
    public boolean getBtnHighAvailableDevice() {
        return btnHighAvailableDevice.getSelection();
    }
}
