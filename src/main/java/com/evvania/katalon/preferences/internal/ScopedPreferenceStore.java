/*
 * Loads a plug-in's preferences from its file at construction when the file exists, logs a failed
 * read instead of throwing, and creates the parent folders before each save.
 */
package com.evvania.katalon.preferences.internal;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.PreferenceStore;

import com.evvania.katalon.composer.components.log.LoggerSingleton;

/**
 * The preferences of one plug-in, kept in a file of their own.
 */
public class ScopedPreferenceStore extends PreferenceStore {

    private final File file;

    public ScopedPreferenceStore(File file) {
        super(file.getPath());
        this.file = file;
        if (file.exists()) {
            try {
                load();
            } catch (IOException e) {
                LoggerSingleton.logError(e);
            }
        }
    }

    @Override
    public void save() throws IOException {
        // Needed on the first save, when the .testcloud folder may not exist yet; mkdirs returns
        // false without failing if it is already there.
        file.getParentFile().mkdirs();
        super.save();
    }
}
