/*
 * Checks that a ScopedPreferenceStore saves a string and a boolean to its file and that a new
 * store over the same file reads them back.
 */
package com.evvania.katalon.preferences.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ScopedPreferenceStoreTest {

    @Test
    public void aSavedValueSurvivesANewStore() throws Exception {
        // The folder not-yet does not exist, so save has to create it before plugin.prefs can be
        // written.
        File file = new File(Files.createTempDirectory("prefs").toFile(), "not-yet/plugin.prefs");
        ScopedPreferenceStore store = new ScopedPreferenceStore(file);
        store.setValue("platform.testcloud.os", "macOS Sonoma");
        store.setValue("platform.testcloud.usingTunnel", true);
        store.save();

        ScopedPreferenceStore restarted = new ScopedPreferenceStore(file);

        assertEquals("macOS Sonoma", restarted.getString("platform.testcloud.os"));
        assertTrue(restarted.getBoolean("platform.testcloud.usingTunnel"));
    }
}
