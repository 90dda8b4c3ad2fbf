/*
 * Owns a row of a combo, a Refresh button and an upload link, with an optional leading label,
 * together with the list of applications behind the combo. render must run before any other
 * method, since they all use its widgets. setTestCloudApplications keeps only the given platform's
 * applications, in their given order, so combo index i always names applications.get(i); the
 * getters and setSelectionApplication rely on that pairing. Refresh and the upload link only post
 * events through EventBrokerSingleton, which must hold a broker by the time they are clicked.
 */
package com.evvania.katalon.composer.mobile.objectspy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.mobile.objectspy.interfaces.ITestCloudApplicationSelectorComposite;
import com.evvania.katalon.testcloud.core.event.TestCloudUploadApplicationLinkSelected;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;

/**
 * A read-only combo of the applications of one platform, a Refresh button that asks for the list
 * again and a link to upload another application. Both ask through events on the platform's
 * broker, for the part that owns the service to answer.
 */
public class TestCloudApplicationSelectorComposite implements ITestCloudApplicationSelectorComposite {

    /**
     * A MessageFormat pattern: {0} receives the service's upload page.
     */
    private static final String UPLOAD_APPLICATION_URL = "{0}";

    private Combo cbbApplication;

    private Button btnRefresh;

    private Link lnkUploadApplication;

    private List<TestCloudApplication> applications = new ArrayList<>();

    @Override
    public void render(Composite parent, int style, boolean showLabel) {
        Composite composite = new Composite(parent, style);
        // Four columns when the label is shown and three otherwise, so the row stays on one line
        // either way; zero margins let it line up with its parent's other rows.
        GridLayout layout = new GridLayout(showLabel ? 4 : 3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (showLabel) {
            ComponentBuilder.label(composite).text("Application").build();
        }
        // Read-only, so the user can only pick a listed file name and never type one.
        cbbApplication = ComponentBuilder.comboBox(composite, SWT.READ_ONLY).fillHorizontal().build();
        // Posts the topic with an empty map; whatever listens to the topic answers, and this class
        // does nothing else on a click.
        btnRefresh = ComponentBuilder.button(composite).text("Refresh")
                .onSelection(event -> EventBrokerSingleton.getInstance().getEventBroker()
                        .post("ON_APPLICATION_REFRESH_BUTTON_PRESSED", new HashMap<String, Object>()))
                .build();
        // The a tags make the text clickable; the event carries UPLOAD_APPLICATION_URL as it
        // stands.
        lnkUploadApplication = ComponentBuilder.link(composite).text("<a>Upload application</a>")
                .onSelection(event -> EventBrokerSingleton.getInstance().getEventBroker().post(
                        "ON_UPLOAD_APPLICATION_LINK_SELECTED",
                        new TestCloudUploadApplicationLinkSelected(UPLOAD_APPLICATION_URL)))
                .build();
    }

    @Override
    public void setTestCloudApplications(List<TestCloudApplication> testCloudApplications, String platformName) {
        applications = new ArrayList<>();
        for (TestCloudApplication application : testCloudApplications) {
            // Platform names are matched ignoring case, so ANDROID and Android count as the same
            // platform.
            if (application.getPlatform().equalsIgnoreCase(platformName)) {
                applications.add(application);
            }
        }
        cbbApplication.setItems(applications.stream().map(TestCloudApplication::getFileName).toArray(String[]::new));
        // Selects the first application; with none, select(0) is out of range and the combo stays
        // unselected, so getSelectionApplication returns null.
        cbbApplication.select(0);
    }

    @Override
    public TestCloudApplication getSelectionApplication() {
        int index = cbbApplication.getSelectionIndex();
        // An index of -1 means no selection and is returned as null.
        return index < 0 ? null : applications.get(index);
    }

    @Override
    public void setSelectionApplication(String applicationId) {
        // The loop does not stop at the first match, so the last application with that id wins; an
        // unknown id leaves the selection as it was.
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i).getId().equals(applicationId)) {
                cbbApplication.select(i);
            }
        }
    }

    @Override
    public void reset() {
        // The list and the combo are emptied together so that their indexes stay paired.
        applications = new ArrayList<>();
        cbbApplication.removeAll();
    }

    @Override
    public void setEnableComposite(boolean enabled) {
        // The whole row is switched at once, so no click can post an event while it is disabled.
        cbbApplication.setEnabled(enabled);
        btnRefresh.setEnabled(enabled);
        lnkUploadApplication.setEnabled(enabled);
    }
}
