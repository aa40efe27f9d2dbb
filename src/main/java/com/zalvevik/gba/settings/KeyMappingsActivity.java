package com.zalvevik.gba.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.emulator.R;

public class KeyMappingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_mappings_activity);

        String profileName = getIntent().getStringExtra("profile-name");
        setTitle(profileName);

        // On recreation the fragment is restored by the fragment manager, so adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            // Show the only fragment in this activity
            var args = new Bundle(1);
            args.putString("profile-name", profileName);

            getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.main, KeyMappingsFragment.class, args)
                .commit();
        }
    }
}
