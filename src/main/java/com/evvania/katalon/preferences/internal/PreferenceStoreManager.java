/*
 * Hands out one ScopedPreferenceStore per plug-in, keyed by the symbolic name of the bundle that
 * loaded the given class, and backs each with its own .testcloud/<id>.prefs file under the home
 * folder.
 */
package com.evvania.katalon.preferences.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.FrameworkUtil;

public class PreferenceStoreManager {

    private static final Map<String, ScopedPreferenceStore> STORES = new HashMap<>();

    /**
     * The store of the plug-in that holds the class, kept under the user's home so that the choices
     * survive a restart.
     */
    public static synchronized ScopedPreferenceStore getPreferenceStore(Class<?> clazz) {
        String pluginId = FrameworkUtil.getBundle(clazz).getSymbolicName();
        // Two classes from the same bundle get the same store object, so they share their
        // settings.
        return STORES.computeIfAbsent(pluginId, id -> new ScopedPreferenceStore(
                new File(System.getProperty("user.home"), ".testcloud/" + id + ".prefs")));
    }
}
