/*
 * Declares the widget that lists the cloud service's uploaded applications and reports which one
 * is picked; render has to come first, since the setters fill, select, clear or enable the widgets
 * it builds.
 */
package com.evvania.katalon.composer.mobile.objectspy.interfaces;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import com.evvania.katalon.testcloud.core.model.TestCloudApplication;

/**
 * Lets the user pick one of the applications uploaded to the cloud service.
 */
public interface ITestCloudApplicationSelectorComposite {

    void render(Composite parent, int style, boolean showLabel);

    /**
     * Shows the applications of the given platform and selects the first.
     */
    void setTestCloudApplications(List<TestCloudApplication> applications, String platformName);

    TestCloudApplication getSelectionApplication();

    /**
     * Picks the listed application whose id matches the given one.
     */
    void setSelectionApplication(String applicationId);

    void reset();

    void setEnableComposite(boolean enabled);
}
