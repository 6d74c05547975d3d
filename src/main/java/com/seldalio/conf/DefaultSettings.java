/*
 * Keeps one DefaultSettings for the current application object and rebuilds it when that object
 * changes, which drops the cached Settings. getSettings() reads settings.dat once and then returns
 * the cached object. update() overwrites the file with that object.
 */
package com.seldalio.conf;

import android.content.Context;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the one Settings of the running application, read from the app's private storage (the
 * defaults when nothing is stored yet) and written back by update().
 */
public class DefaultSettings {

    private static final String FILE_NAME = "settings.dat";
    private static DefaultSettings instance;
    private final Context context;
    private Settings settings;

    private DefaultSettings(Context context) {
        this.context = context;
    }

    public static synchronized DefaultSettings getInstance() {
        Context app = SeldalioSharedApplication.getInstance();
        // A new application, for example a fresh one for each Robolectric test, gets a fresh
        // instance, so its first getSettings() reads the file again.
        if (instance == null || instance.context != app)
            instance = new DefaultSettings(app);
        return instance;
    }

    public synchronized Settings getSettings() {
        if (settings == null) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME))) {
                settings = (Settings) in.readObject();
            } catch (Exception ex) {
                settings = new Settings();
            }
        }
        return settings;
    }

    public synchronized void update() {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            // Goes through getSettings(), so an update() before any read saves the loaded or
            // default Settings, never null.
            out.writeObject(getSettings());
        } catch (Exception ex) {
            // A failed save is only logged; the in-memory Settings keeps the changes anyway.
            LOG.e("BOOKER", "Settings not saved " + ex.getMessage());
        }
    }
}
