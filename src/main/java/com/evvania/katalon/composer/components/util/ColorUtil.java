/*
 * Colour helpers over SWT: the system dark theme flag, parsing of hex colours and the widget text
 * colour.
 */
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorUtil {

    public static boolean isDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    /**
     * @param hex a colour as "#RRGGBB"
     */
    public static Color getColor(String hex) {
        // Drops the leading # and parses six hex digits; for #1E90FF, rgb is 0x1E90FF, giving red
        // 30, green 144 and blue 255.
        int rgb = Integer.parseInt(hex.substring(1), 16);
        return new Color(new RGB(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF));
    }

    public static Color getTextColor() {
        return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
    }
}
