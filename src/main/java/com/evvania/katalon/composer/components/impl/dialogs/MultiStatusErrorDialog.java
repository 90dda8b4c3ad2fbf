/*
 * Wraps the throwable in a MultiStatus whose message is the throwable's toString and adds one
 * ERROR child per stack frame, so ErrorDialog's details list shows the trace frame by frame. It
 * must run on the UI thread. The parent is whichever shell is active, and there may be none.
 */
package com.evvania.katalon.composer.components.impl.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * An error dialog whose details show the stack trace of the failure.
 */
public class MultiStatusErrorDialog {

    private static final String PLUGIN_ID = "com.evvania.katalon.composer.integration.testcloud";

    public static void showErrorDialog(Throwable throwable, String title, String message) {
        MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, throwable.toString(), throwable);
        for (StackTraceElement element : throwable.getStackTrace()) {
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, element.toString()));
        }
        ErrorDialog.openError(Display.getDefault().getActiveShell(), title, message, status);
    }
}
