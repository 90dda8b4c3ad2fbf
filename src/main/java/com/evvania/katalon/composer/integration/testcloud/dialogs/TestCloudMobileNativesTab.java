/*
 * Builds a tab with three cascading read-only combos (OS, OS version, device) and a
 * high-availability checkbox, filled from a list of TestCloudMobileOS. The combos reload as a
 * chain: the OS load calls the version load, which calls the device load, so one call at the top
 * refreshes all three. The checkbox swaps between the full list handed to the constructor and the
 * list that TestCloudMobileUtils derives from it for TestCloudMobileAvailability.HIGH. Three
 * remembered texts, shared by the listeners and the load methods, let a rebuilt combo keep the
 * item that was shown before. Callers restore a saved device through
 * loadSelectedTestCloudMobileNativeOptions and read the choice back through the getters.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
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

public class TestCloudMobileNativesTab extends CTabItem {
    public static final int DEFAULT_HORIZONTAL_INDENT = 10;
    
    public static final int BUTTON_HORIZONTAL_INDENT = 7;

    /**
     * Base width unit: the OS and version combos ask autoWidth for three times it (90) and the
     * device combo for four times it (120).
     */
    public static final int CBB_WIDTH = 30;

    private Combo cbbMobileNativeOS;

    private Combo cbbMobileNativeOSVersion;

    private Combo cbbMobileNativeDeviceName;

    private Button btnHighAvailableDevice;

    /**
     * List behind the combos at present; item i of the OS combo is element i of this list, which
     * is what lets the listeners index it with getSelectionIndex.
     */
    private List<TestCloudMobileOS> mobileDeviceList;

    /**
     * Unfiltered list from the constructor, kept so that unchecking the checkbox can bring back
     * every entry after a filtered view.
     */
    private List<TestCloudMobileOS> originalMobileDeviceList;

    /**
     * The load methods try to reselect these texts by exact match after rebuilding a combo; null,
     * or a text no longer among the items, falls back to index 0.
     */
    private String latestSelectionOs;

    private String latestSelectionOsVersion;

    private String latestSelectionDeviceName;

    public TestCloudMobileNativesTab(CTabFolder parent, List<TestCloudMobileOS> mobileDeviceList) {
        super(parent, SWT.NONE);
        this.originalMobileDeviceList = mobileDeviceList;
        this.mobileDeviceList = TestCloudMobileUtils.filteredMobileDeviceList(mobileDeviceList,
                TestCloudMobileAvailability.HIGH);

        // Controls are built first because setting the checkbox and registering listeners both use
        // the fields created there; the checkbox starts checked to match the filtered list stored
        // above.
        createMobileNativeTab(parent);
        btnHighAvailableDevice.setSelection(true);

        registerControlListeners();
        // All remembered texts are still null here, so each combo starts at its first item.
        loadDataForCbbMobileNativeOs(this.mobileDeviceList);
    }

    @SuppressWarnings("restriction")
    private void createMobileNativeTab(CTabFolder tabFolder) {
        setText("Mobile Native Apps");
        Composite tabContent = ComponentBuilder.gridContainer(tabFolder, 3).fill().margin(DEFAULT_HORIZONTAL_INDENT, DEFAULT_HORIZONTAL_INDENT)
                .center().build();
        cbbMobileNativeOS = ComponentBuilder.comboBox(tabContent,
                SWT.READ_ONLY).horizontalIndent(DEFAULT_HORIZONTAL_INDENT)
                .autoWidth(CBB_WIDTH * 3).fillHorizontal().build();
        cbbMobileNativeOSVersion = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .autoWidth(CBB_WIDTH * 3).fillHorizontal().horizontalIndent(BUTTON_HORIZONTAL_INDENT)
                .build();
        cbbMobileNativeDeviceName = ComponentBuilder.comboBox(tabContent, SWT.READ_ONLY)
                .autoWidth(CBB_WIDTH * 4).fillHorizontal()
                .horizontalIndent(BUTTON_HORIZONTAL_INDENT).build();
        btnHighAvailableDevice = ComponentBuilder.button(tabContent, SWT.CHECK)
                .text(IntegrationTestCloudComposerMessageConstants.DIA_BTN_HIGH_AVAILABILITY_DEVICES).fillHorizontal()
                .horizontalIndent(BUTTON_HORIZONTAL_INDENT).build();
        setControl(tabContent);
    }

    private void registerControlListeners() {

        cbbMobileNativeOS.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A new OS clears the remembered version and device, so the cascade below selects
                // the first version and the first device of that OS.
                latestSelectionOs = cbbMobileNativeOS.getText();
                latestSelectionOsVersion = null;
                latestSelectionDeviceName = null;
                if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
                    // The selection index addresses mobileDeviceList directly, relying on the OS
                    // items having been built from that same list in the same order.
                    TestCloudMobileOS selectedOS = mobileDeviceList.get(cbbMobileNativeOS.getSelectionIndex());
                    loadDataForCbbMobileNativeOsVersion(selectedOS.getOsVersions());
                    // The event carries no data; subscribers learn only that the OS changed and
                    // must read the new state through the getters.
                    EventBrokerSingleton.getInstance().getEventBroker()
                            .post("TESTCLOUD/SELECT_MOBILE_NATIVE_OS", null);
                }
            }
        });

        cbbMobileNativeOSVersion.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The remembered device name is kept, so if the new version has a device with the
                // same display name it stays selected; otherwise the device load falls back to
                // index 0.
                latestSelectionOsVersion = cbbMobileNativeOSVersion.getText();
                if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
                    TestCloudOSVersion selectedOSVersion = mobileDeviceList
                            .get(cbbMobileNativeOS.getSelectionIndex())
                            .getOsVersions()
                            .get(cbbMobileNativeOSVersion.getSelectionIndex());
                    loadDataForCbbMobileNativeDevice(selectedOSVersion.getDeviceList());
                }
            }
        });

        cbbMobileNativeDeviceName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                latestSelectionDeviceName = cbbMobileNativeDeviceName.getText();
                // The tooltip repeats the full name so it can be read on hover.
                cbbMobileNativeDeviceName.setToolTipText(cbbMobileNativeDeviceName.getText());
            }
        });

        btnHighAvailableDevice.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // All three current texts are captured before the list is swapped, so the rebuilt
                // combos can reselect them.
                latestSelectionOs = cbbMobileNativeOS.getText();
                latestSelectionOsVersion = cbbMobileNativeOSVersion.getText();
                latestSelectionDeviceName = cbbMobileNativeDeviceName.getText();

                // The new checkbox state picks the list, and the rebuild reselects the captured
                // texts where they survive; for example a device present only in the full list
                // falls back to the first device once the filter is back on.
                selectHighAvailableDevice(btnHighAvailableDevice.getSelection());
            }
        });

    }

    /**
     * Rebuilds the OS items from mobileOs and cascades into the version combo for the chosen OS.
     * Example: remembered OS "B" with items [A, B] selects index 1; a remembered OS absent from
     * the new items selects index 0.
     */
    private void loadDataForCbbMobileNativeOs(List<TestCloudMobileOS> mobileOs) {
        String[] osList = new String[mobileOs.size()];
        for (int i = 0; i < mobileOs.size(); i++) {
            osList[i] = mobileOs.get(i).getOs();
        }
        cbbMobileNativeOS.setItems(osList);

        int indexSelectedOs = 0;
        if (latestSelectionOs != null) {
            int foundIndex = Arrays.asList(osList).indexOf(latestSelectionOs);
            if (foundIndex != -1) {
                indexSelectedOs = foundIndex;
            }
        }
        cbbMobileNativeOS.select(indexSelectedOs);

        // With an empty mobileOs there is no item at index 0, so the version and device combos are
        // not reloaded.
        if (!mobileOs.isEmpty()) {
            loadDataForCbbMobileNativeOsVersion(mobileOs.get(indexSelectedOs).getOsVersions());
        }
    }

    /**
     * Same scheme one level down: rebuild, reselect the remembered version or fall back to 0, then
     * reload the device combo for the version chosen.
     */
    private void loadDataForCbbMobileNativeOsVersion(List<TestCloudOSVersion> osVersions) {
        String[] osVersionList = new String[osVersions.size()];
        for (int i = 0; i < osVersions.size(); i++) {
            osVersionList[i] = osVersions.get(i).getOsVersion();
        }
        cbbMobileNativeOSVersion.setItems(osVersionList);

        int indexSelectedOsVersion = 0;
        if (latestSelectionOsVersion != null) {
            int foundIndex = Arrays.asList(osVersionList).indexOf(latestSelectionOsVersion);
            if (foundIndex != -1) {
                indexSelectedOsVersion = foundIndex;
            }
        }
        cbbMobileNativeOSVersion.select(indexSelectedOsVersion);

        if (!osVersions.isEmpty()) {
            loadDataForCbbMobileNativeDevice(osVersions.get(indexSelectedOsVersion).getDeviceList());
        }
    }

    private void loadDataForCbbMobileNativeDevice(List<TestCloudDevice> listDevice) {
        //Sort the device list by putting private devices first.
        listDevice.sort(TestCloudMobileUtils.sortPrivateDevicesFirst());

        String[] deviceNameList = new String[listDevice.size()];
        for (int i = 0; i < listDevice.size(); i++) {
            // Items are display names, so remembered names and the names compared in
            // loadSelectedTestCloudMobileNativeOptions are in this same form.
            deviceNameList[i] = TestCloudMobileUtils.getDeviceDisplayName(listDevice.get(i));
        }
        cbbMobileNativeDeviceName.setItems(deviceNameList);

        int indexDevice = 0;
        if (latestSelectionDeviceName != null) {
            int foundIndex = Arrays.asList(deviceNameList).indexOf(latestSelectionDeviceName);
            if (foundIndex != -1) {
                indexDevice = foundIndex;
            }
        }
        cbbMobileNativeDeviceName.select(indexDevice);
        // The tooltip is refreshed here too, because a programmatic select does not run the
        // selection listener that would otherwise set it.
        cbbMobileNativeDeviceName.setToolTipText(cbbMobileNativeDeviceName.getText());
    }

    /**
     * setText on this read-only combo picks the matching item and fires no selection event, so the
     * version combo is reloaded by hand; the remembered texts are left as they are, so that reload
     * still reselects the last remembered version.
     */
    public void selectMobileNativeOS(String nativeOS) {
        cbbMobileNativeOS.setText(nativeOS);

        if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
            TestCloudMobileOS selectedOS = mobileDeviceList.get(cbbMobileNativeOS.getSelectionIndex());
            loadDataForCbbMobileNativeOsVersion(selectedOS.getOsVersions());
        }
    }

    public void selectMobileNativeOSVersion(String nativeOSVersion) {
        cbbMobileNativeOSVersion.setText(nativeOSVersion);

        if (mobileDeviceList != null && !mobileDeviceList.isEmpty()) {
            // Both indexes are used together, so the OS combo must already show the OS whose
            // versions fill the version combo.
            TestCloudOSVersion selectedOSVersion = mobileDeviceList.get(cbbMobileNativeOS.getSelectionIndex())
                    .getOsVersions()
                    .get(cbbMobileNativeOSVersion.getSelectionIndex());
            loadDataForCbbMobileNativeDevice(selectedOSVersion.getDeviceList());
        }
    }

    /**
     * Last level of the chain: nothing below it to reload, only the tooltip to update.
     */
    public void selectMobileNativeDevice(String mobileNativeDevice) {
        cbbMobileNativeDeviceName.setText(mobileNativeDevice);
        cbbMobileNativeDeviceName.setToolTipText(cbbMobileNativeDeviceName.getText());
    }

    /**
     * This rebuilds the OS combo, restoring the remembered
     * selections where they still exist.
     */
    public void selectHighAvailableDevice(boolean isHighAvailableDevice) {
        // Each call derives the filtered list afresh from the original list, not from the list
        // shown now.
        if (isHighAvailableDevice) {
            mobileDeviceList = TestCloudMobileUtils.filteredMobileDeviceList(originalMobileDeviceList,
                    TestCloudMobileAvailability.HIGH);
        } else {
            mobileDeviceList = originalMobileDeviceList;
        }
        loadDataForCbbMobileNativeOs(mobileDeviceList);
        // Setting the checkbox keeps it in step when this method is called from outside;
        // setSelection fires no selection event, so this does not re-enter the checkbox listener.
        btnHighAvailableDevice.setSelection(isHighAvailableDevice);
    }

    /**
     * Restores a saved device level by level, each level reading the items the step before just
     * loaded; matching ignores case and an unmatched level is set with an empty text.
     */
    public void loadSelectedTestCloudMobileNativeOptions(TestCloudDevice mobile) {
        // The filter goes first because it decides which OSes exist; a device whose
        // isHighAvailableDevice is false is looked up in the full list.
        selectHighAvailableDevice(mobile.isHighAvailableDevice());

        String[] mobileOsList = cbbMobileNativeOS.getItems();
        boolean foundOS = false;
        for (int i = 0; i < mobileOsList.length; i++) {
            // The comparison ignores case, so the combo's own item is what gets passed to
            // setText.
            if (mobileOsList[i].equalsIgnoreCase(mobile.getOs())) {
                selectMobileNativeOS(mobileOsList[i]);
                foundOS = true;
                break;
            }
        }
        if (!foundOS) {
            this.selectMobileNativeOS("");
        }

        // Items are read only now, after the OS step has reloaded the version combo for the chosen
        // OS.
        String[] mobileOsVersionList = cbbMobileNativeOSVersion.getItems();
        boolean foundMobileOsVersion = false;
        for (int i = 0; i < mobileOsVersionList.length; i++) {
            if (mobileOsVersionList[i].equalsIgnoreCase(mobile.getOsVersion())) {
                selectMobileNativeOSVersion(mobileOsVersionList[i]);
                foundMobileOsVersion = true;
                break;
            }
        }
        if (!foundMobileOsVersion) {
            this.selectMobileNativeOSVersion("");
        }

        String[] deviceNameList = cbbMobileNativeDeviceName.getItems();
        for (int i = 0; i < deviceNameList.length; i++) {
            // Both sides go through getDeviceDisplayName, so the saved device and the items are
            // compared in the same form.
            if (deviceNameList[i].equalsIgnoreCase(TestCloudMobileUtils.getDeviceDisplayName(mobile))) {
                selectMobileNativeDevice(deviceNameList[i]);
                return;
            }
        }
        this.selectMobileNativeDevice("");
    }

    public String getMobileNativeOS() {
        return cbbMobileNativeOS.getText();
    }

    public String getMobileNativeOSVersion() {
        return cbbMobileNativeOSVersion.getText();
    }

    public String getMobileNativeDeviceName() {
        return cbbMobileNativeDeviceName.getText();
    }
    
    /**
     * Index getters return -1 when their combo has no selection.
     */
    public int getMobileNativeOSIndex() {
        return cbbMobileNativeOS.getSelectionIndex();
    }
    
    public int getMobileNativeOSVersionIndex() {
        return cbbMobileNativeOSVersion.getSelectionIndex();
    }
    
    public int getMobileNativeDeviceNameIndex() {
        return cbbMobileNativeDeviceName.getSelectionIndex();
    }

    /**
     * Returns whether the high-availability filter is on, not the button itself.
     */
    public boolean getBtnHighAvailableDevice() {
        return btnHighAvailableDevice.getSelection();
    }
}
