/*
 * Loads the stored key layout setting into EmulatorSettings' static field once per process, before
 * any activity starts.
 */
package com.zalvevik.gba;

import android.app.Application;

import com.zalvevik.gba.settings.EmulatorSettings;

/**
 * Reads, when the process starts, the settings that static calls use without a Context.
 */
public class EmulatorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EmulatorSettings.readSettings(this);
    }
}
