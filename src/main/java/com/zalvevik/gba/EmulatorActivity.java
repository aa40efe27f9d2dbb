/*
 * Opens the ROM document named by the launching intent's data and reads it end to end to count its
 * bytes. It shows the file name and byte count in a single TextView, with the name less its
 * extension as the title. A failed lookup, a failed read or a denied permission shows the invalid
 * ROM text instead. On each resume it reloads the current profile's key mappings when none are
 * loaded yet or when KeyMappingsFragment.mappingsChanged reports an edited profile.
 */
package com.zalvevik.gba;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.emulator.R;
import com.zalvevik.gba.settings.KeyMappingsFragment;
import com.zalvevik.gba.settings.KeyProfilesActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the emulator core's screen, which is an engine and is not rebuilt here. It opens the
 * ROM from the intent's uri and shows its name and size, and keeps the current key profile's
 * mappings where the core would take them.
 */
public class EmulatorActivity extends AppCompatActivity {

    /**
     * The current key profile's codes, in KeyMappingsFragment.keyBitMasks order.
     */
    public int[] keyMappings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var text = new TextView(this);
        try {
            var rom = Documents.fromUri(getContentResolver(), getIntent().getData());
            // Counted from the bytes actually read rather than taken from DocumentInfo.size, so a
            // 7-byte document gives 7.
            long size = 0;
            try (InputStream in = Documents.openStream(getContentResolver(), rom)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    size += len;
                }
            }
            setTitle(RomListActivity.stripExtension(rom.displayName));
            text.setText(getString(R.string.emulator_rom_loaded, rom.displayName, size));
        } catch (IOException | SecurityException err) {
            text.setText(R.string.invalid_rom_file);
        }
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read when the screen starts, and again whenever a profile was edited meanwhile.
        if (keyMappings == null || KeyMappingsFragment.mappingsChanged) {
            // Cleared before loading, so the next resume skips the reload unless another edit sets
            // the flag again.
            KeyMappingsFragment.mappingsChanged = false;
            var prefs = PreferenceManager.getDefaultSharedPreferences(this);
            keyMappings = KeyMappingsFragment.loadProfileMappings(KeyProfilesActivity.readProfileName(prefs));
        }
    }
}
