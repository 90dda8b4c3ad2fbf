/*
 * A static shortcut to the default Display's syncExec, for code that has no Display or
 * UISynchronize at hand.
 */
package com.evvania.katalon.composer.components.services;

import org.eclipse.swt.widgets.Display;

public class UISynchronizeService {

    /**
     * Runs the code on the UI thread and waits for it; on the UI thread it runs at once.
     */
    public static void syncExec(Runnable runnable) {
        Display.getDefault().syncExec(runnable);
    }
}
