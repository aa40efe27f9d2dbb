/*
 * A settings activity that shows one preference page at a time and keeps two switches. The
 * alternate key layout switch is mirrored into a static field, and the sync switch asks the sync
 * service to enable or disable. onCreate opens the page named by the initialPage extra, or
 * RootFragment when there is none, and each preference that names a fragment replaces the page and
 * adds a back stack entry. readSettings must run before isAlternateKeyLayout is trusted, and
 * EmulatorApplication calls it at process start. Turning sync on launches an account chooser and
 * sends the chosen account to the service before the switch is checked.
 */
package com.zalvevik.gba.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.emulator.R;
import com.zalvevik.gba.sync.FileSyncAdapter;

import savefiles.SaveManager;

/**
 * The settings screen. Its pages are preference fragments; the extra "initialPage" names the
 * fragment class to open first.
 */
public class EmulatorSettings extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Key of a boolean in the default SharedPreferences; the page's switch must use the same key,
     * or findPreference finds nothing.
     */
    private static final String PREF_ALTERNATE_KEY_LAYOUT = "alternateKeyLayout";
    private static final String PREF_SYNC = "sync";

    /**
     * Read when the process starts and kept current by the switch, since profile files are read
     * in static calls without a Context.
     */
    private static boolean alternateKeyLayout;

    /**
     * Copies the stored value into the static field; the value is false when it was never set.
     */
    public static void readSettings(Context context) {
        alternateKeyLayout = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ALTERNATE_KEY_LAYOUT, false);
    }

    public static boolean isAlternateKeyLayout() {
        return alternateKeyLayout;
    }

    /**
     * Read from storage on each call rather than cached, unlike the key layout flag.
     */
    public static boolean isSyncEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SYNC, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the page that was already
        // shown.
        if (savedInstanceState == null) {
            // A fully qualified fragment class name; without it the root page opens.
            String page = getIntent().getStringExtra("initialPage");
            var fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), page != null ? page : RootFragment.class.getName());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        // Returning true tells the preference library that the navigation is handled here.
        return true;
    }

    /**
     * The first page: the key layout, the key profiles and the way to the misc page.
     */
    public static class RootFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            findPreference(PREF_ALTERNATE_KEY_LAYOUT).setOnPreferenceChangeListener((preference, value) -> {
                // Updates the static copy before the preference library stores the value;
                // returning true lets the change persist.
                alternateKeyLayout = (Boolean) value;
                return true;
            });
        }
    }

    /**
     * The misc page, with the sync switch. Turning sync on first picks a Google account.
     */
    public static class MiscFragment extends PreferenceFragmentCompat {
        /**
         * Registered in a field initializer, so it is in place before the fragment is created, as
         * the activity result API requires.
         */
        private final ActivityResultLauncher<Intent> accountPicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onAccountPicked);

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_misc, rootKey);
            findPreference(PREF_SYNC).setOnPreferenceChangeListener(this::onSyncChanged);
        }

        private boolean onSyncChanged(Preference preference, Object value) {
            if ((Boolean) value) {
                // The switch turns on only once an account is picked.
                accountPicker.launch(FileSyncAdapter.getCredential(requireContext()).newChooseAccountIntent());
                // Returning false keeps the switch off and leaves the stored value unchanged;
                // onAccountPicked checks the switch after an account is chosen.
                return false;
            }
            sendToSyncService(Message.obtain(null, FileSyncAdapter.MSG_CLIENT_DISABLE));
            return true;
        }

        private void onAccountPicked(ActivityResult result) {
            // A cancelled chooser leaves sync off and sends nothing.
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                return;
            }
            String account = result.getData().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            var message = Message.obtain(null, FileSyncAdapter.MSG_CLIENT_ENABLE);
            message.getData().putString("account", account);
            sendToSyncService(message);
            ((SwitchPreferenceCompat) findPreference(PREF_SYNC)).setChecked(true);
        }

        private void sendToSyncService(Message message) {
            // Uses a short-lived binding per message; close unbinds once the queued message has
            // gone.
            var saveManager = new SaveManager(requireContext());
            saveManager.send(message);
            saveManager.close();
        }
    }
}
