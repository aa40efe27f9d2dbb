/*
 * The list of key mapping profiles, built on ProfilesActivity, with the list stored as
 * profiles.list in the key mappings folder. The chosen profile name is kept in the default
 * SharedPreferences. Editing a profile opens KeyMappingsActivity with the name as the profile-name
 * extra, and deleting a profile also deletes its mappings file.
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;

import storage.StorageUtil;

/**
 * The list of key mapping profiles; each profile's mappings are in its own file beside the list.
 */
public class KeyProfilesActivity extends ProfilesActivity {

    private static final String PREF_KEY_PROFILE = "keyProfile";

    public KeyProfilesActivity() {
        // No profile file, always named Uri.encode(name) + ".xml", can take this name.
        super(new File(StorageUtil.getKeyMappingsDir(), "profiles.list"));
    }

    /**
     * The current key profile, "Default" when none was chosen.
     */
    public static String readProfileName(SharedPreferences prefs) {
        // Static so that EmulatorActivity can read the same key without an instance.
        return prefs.getString(PREF_KEY_PROFILE, "Default");
    }

    @Override
    protected void selectProfile(String name) {
        // apply writes in the background, but the in-memory preferences change at once, so
        // getCurrentProfileName sees the new name right away.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_KEY_PROFILE, name).apply();
    }

    @Override
    protected String getCurrentProfileName() {
        return readProfileName(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected void editProfile(String name) {
        startActivity(new Intent(this, KeyMappingsActivity.class).putExtra("profile-name", name));
    }

    @Override
    protected void onProfileDeleting(String name) {
        KeyMappingsFragment.getProfileFile(name).delete();
    }
}
