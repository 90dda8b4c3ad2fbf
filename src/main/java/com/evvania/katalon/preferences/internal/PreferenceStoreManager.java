package com.evvania.katalon.preferences.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class PreferenceStoreManager {

    private static final Map<String, ScopedPreferenceStore> STORES = new HashMap<>();

    /**
     * The store of the plug-in that holds the class (outside OSGi, of its package), kept under the
     * user's home so that the choices survive a restart.
     */
    public static synchronized ScopedPreferenceStore getPreferenceStore(Class<?> clazz) {
        Bundle bundle = FrameworkUtil.getBundle(clazz);
        String pluginId = bundle != null ? bundle.getSymbolicName() : clazz.getPackageName();
        return STORES.computeIfAbsent(pluginId, id -> new ScopedPreferenceStore(
                new File(System.getProperty("user.home"), ".testcloud/" + id + ".prefs")));
    }
}
