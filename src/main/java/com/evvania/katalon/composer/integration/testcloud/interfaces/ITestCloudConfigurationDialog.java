/*
 * The dialog's contract with the host. The getters report the chosen entity, the optional mobile
 * application and the session type once a run is configured; setExecutionTarget hands in an entity
 * of the host's model, and reset clears the dialog's state.
 */
package com.evvania.katalon.composer.integration.testcloud.interfaces;

import com.evvania.katalon.entity.Entity;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudEntity;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;

/**
 * What the host reads from the cloud environment dialog after a run is configured.
 */
public interface ITestCloudConfigurationDialog {

    TestCloudEntity getSelectingEntity();

    TestCloudApplication getSelectingMobileApplication();

    TestCloudSessionType getSelectingSessionType();

    void setExecutionTarget(Entity executionTarget);

    void reset();
}
