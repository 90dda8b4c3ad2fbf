/*
 * Plays the host inside the OSGi framework. run makes a Display on the calling thread, which
 * thereby becomes the UI thread, and builds an e4 context with createContext. The injector then
 * makes and opens the configuration dialog, describe's summary is printed on OK, and the context
 * and display are disposed in that order. createContext fills the context with a UISynchronize
 * bound to the Display, the controller for the given service address and the application selector,
 * and hands the context's event broker to EventBrokerSingleton. describe reads only the dialog's
 * getters after it has closed.
 */
package com.evvania.katalon.composer.integration.testcloud.example;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.integration.testcloud.dialogs.TestCloudConfigurationDialog;
import com.evvania.katalon.composer.mobile.objectspy.TestCloudApplicationSelectorComposite;
import com.evvania.katalon.composer.mobile.objectspy.interfaces.ITestCloudApplicationSelectorComposite;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudDesktopBrowser;
import com.evvania.katalon.testcloud.core.model.TestCloudDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudEntity;
import com.evvania.katalon.testcloud.core.service.ITestCloudController;
import com.evvania.katalon.testcloud.core.service.TestCloudController;

/**
 * The host studio's part, as an example: the UI thread's Display, an e4 context holding what the
 * dialog is injected with, the dialog itself and the user's choice printed after Run.
 */
public class TestCloudHost {

    /**
     * Must be called on the thread that is to own the Display, and from a class loaded by the
     * project's bundle, since createContext looks the bundle up through this class.
     */
    public static void run() {
        Display display = new Display();
        // The service address comes from the testcloud.url system property; when it is unset, the
        // controller receives null.
        IEclipseContext context = createContext(display, System.getProperty("testcloud.url"));
        // make runs constructor and field injection from the context, so every type the dialog
        // asks for must already be in it.
        TestCloudConfigurationDialog dialog = ContextInjectionFactory.make(TestCloudConfigurationDialog.class,
                context);
        // open blocks on the Display's event loop until the dialog closes; any return other than
        // OK, such as closing the window, counts as a cancel.
        System.out.println(dialog.open() == Window.OK ? describe(dialog) : "Cancelled: no run.");
        // The context is disposed before the Display, so nothing released with the context can
        // reach a disposed Display.
        context.dispose();
        display.dispose();
    }

    /**
     * The context must hold the UISynchronize before the broker is asked from it and before the
     * dialog is made, so that events reach the dialog on the UI thread.
     */
    public static IEclipseContext createContext(Display display, String serviceUrl) {
        // The context is a child of the OSGi service context, so OSGi services such as the event
        // broker are found through it, while values set here stay local to this run.
        IEclipseContext context = EclipseContextFactory
                .getServiceContext(FrameworkUtil.getBundle(TestCloudHost.class).getBundleContext())
                .createChild("cloud test environment host");
        // Every method goes to the Display given here, not to Display.getDefault(), so work posted
        // from other threads lands on the thread that made this Display.
        context.set(UISynchronize.class, new UISynchronize() {
            @Override
            public void syncExec(Runnable runnable) {
                display.syncExec(runnable);
            }

            @Override
            public void asyncExec(Runnable runnable) {
                display.asyncExec(runnable);
            }

            @Override
            protected boolean isUIThread(Thread thread) {
                // A thread is the UI thread only when it is the Display's own thread, compared by
                // identity.
                return display.getThread() == thread;
            }

            @Override
            protected void showBusyWhile(Runnable runnable) {
                BusyIndicator.showWhile(display, runnable);
            }

            @Override
            protected boolean dispatchEvents() {
                return display.readAndDispatch();
            }
        });
        ContextInjectionFactory.setDefault(context);
        // The broker is read after UISynchronize is in place.
        // TestCloudApplicationSelectorComposite posts its events through this singleton.
        EventBrokerSingleton.getInstance().setEventBroker(context.get(IEventBroker.class));
        // Stored under their interface types, so that the dialog's injection finds them by those
        // types.
        context.set(ITestCloudController.class, new TestCloudController(serviceUrl));
        context.set(ITestCloudApplicationSelectorComposite.class, new TestCloudApplicationSelectorComposite());
        return context;
    }

    /**
     * Builds one line per fact, joined by newlines. For a device with OS Android, version 13 and
     * name Pixel 7, no tunnel, timeout 30 and no application, the lines after the session type
     * read OS: Android 13, Device: Pixel 7, Tunnel: false, Timeout: 30 minutes and Application:
     * none.
     */
    public static String describe(TestCloudConfigurationDialog dialog) {
        TestCloudEntity entity = dialog.getSelectingEntity();
        StringBuilder choice = new StringBuilder("Session type: " + dialog.getSelectingSessionType());
        // Only browsers and devices add OS lines; any other entity type goes straight to tunnel
        // and timeout.
        if (entity instanceof TestCloudDesktopBrowser browser) {
            choice.append("\nOS: " + browser.getOsDisplayName() + "\nBrowser: " + browser.getBrowserDisplayName()
                    + " " + browser.getBrowserVersion());
        } else if (entity instanceof TestCloudDevice device) {
            choice.append("\nOS: " + device.getOs() + " " + device.getOsVersion() + "\nDevice: " + device.getName());
        }
        choice.append("\nTunnel: " + entity.isUsingTunnel() + "\nTimeout: " + entity.getTimeout() + " minutes");
        TestCloudApplication application = dialog.getSelectingMobileApplication();
        // Prints none when no application is selected; otherwise it prints the file name and the
        // id.
        choice.append("\nApplication: " + (application == null ? "none"
                : application.getFileName() + " (id " + application.getId() + ")"));
        return choice.toString();
    }
}
