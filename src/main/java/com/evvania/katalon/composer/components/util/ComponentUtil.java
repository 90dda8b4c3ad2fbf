/*
 * Visibility, layout and status-message helpers for controls laid out by GridLayout. setVisible
 * ties visibility to GridData.exclude so that hidden controls free their space, which
 * ComponentBuilder.hide relies on. showError and showSuccess colour a Link, restore its natural
 * height and lay it out again through requestLayout.
 */
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public class ComponentUtil {

    public static void show(Control control) {
        setVisible(control, true);
    }

    public static void hide(Control control) {
        setVisible(control, false);
    }

    /**
     * A hidden control is also left out of its GridLayout, so it takes no room.
     */
    public static void setVisible(Control control, boolean visible) {
        control.setVisible(visible);
        // A control without GridData only changes its visibility and keeps its room.
        if (control.getLayoutData() instanceof GridData layoutData) {
            layoutData.exclude = !visible;
        }
    }

    /**
     * Lays the control's parent out again; with pack, the shell is resized to fit its content.
     */
    public static void requestLayout(Control control, boolean pack) {
        control.requestLayout();
        if (pack) {
            // Packing resizes the shell to its preferred size, which can also shrink it.
            control.getShell().pack();
        }
    }

    public static String wrapLink(String text, String href) {
        // Neither text nor href is escaped; both go into the Link markup as given.
        return "<a href=\"" + href + "\">" + text + "</a>";
    }

    public static void showError(Link link, String message, boolean pack) {
        showMessage(link, message, SWT.COLOR_RED, pack);
    }

    public static void showSuccess(Link link, String message, boolean pack) {
        showMessage(link, message, SWT.COLOR_DARK_GREEN, pack);
    }

    /**
     * The link may have been built at height 0: it gets the height its message needs, and with
     * pack the shell grows to show it.
     */
    private static void showMessage(Link link, String message, int color, boolean pack) {
        link.setText(message);
        // The colour is a system colour, which the Display owns, so it is never disposed here.
        link.setForeground(link.getDisplay().getSystemColor(color));
        ((GridData) link.getLayoutData()).heightHint = SWT.DEFAULT;
        requestLayout(link, pack);
    }
}
