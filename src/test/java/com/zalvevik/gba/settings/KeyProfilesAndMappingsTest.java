/*
 * Robolectric tests for the key-mapping profiles: the profile list screen, the per-profile mapping
 * editor, the settings pages reached from the ROM list, and how saved mappings reach
 * EmulatorActivity. Profiles live in files read through KeyMappingsFragment.loadProfileMappings.
 * The selected profile name sits in the default shared preferences, read by currentProfile(). The
 * static KeyMappingsFragment.mappingsChanged is reset before each test because it outlives any one
 * activity. newProfile() and contextItem() stand in for the dialog and long-press steps the real
 * UI would take.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.emulator.R;
import com.zalvevik.gba.EmulatorActivity;
import com.zalvevik.gba.RomListActivity;
import com.zalvevik.gba.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KeyProfilesAndMappingsTest {
    /**
     * Slot of the "a" key in the arrays from loadProfileMappings. The broken-file test also shows
     * A + 1 is "b", 2 is "up" and 1 is "right".
     */
    private static final int A = 6;

    @Before
    public void setUp() throws Exception {
        TestUtil.newInstall();
        // Static, so a value left by one test would reach the next; pressedKeyIsMapped... expects
        // it to be false after the emulator resumes.
        KeyMappingsFragment.mappingsChanged = false;
    }

    private static String currentProfile() {
        return KeyProfilesActivity.readProfileName(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void menuOpensSettingsAndWithSyncOffTheMiscPage() throws Exception {
        // With the import prompt turned off, RomListActivity starts without a dialog fragment on
        // top of the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showImportConfig", false).apply();
        var romList = Robolectric.buildActivity(RomListActivity.class).setup().get();
        shadowOf(romList).clickMenuItem(R.id.menu_settings);
        assertEquals(EmulatorSettings.class.getName(), shadowOf(romList).getNextStartedActivity().getComponent().getClassName());
        // The sync item starts EmulatorSettings with an intent that makes MiscFragment its first
        // page, where the sync switch is unchecked on a new install.
        shadowOf(romList).clickMenuItem(R.id.menu_sync);
        Intent intent = shadowOf(romList).getNextStartedActivity();

        var settings = Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
        var page = (EmulatorSettings.MiscFragment) settings.getSupportFragmentManager().getFragments().get(0);
        assertFalse(((SwitchPreferenceCompat) page.findPreference("sync")).isChecked());
    }

    @Test
    public void layoutSwitchChoosesTheDefaultsAlsoAfterRestart() throws Exception {
        var settings = Robolectric.buildActivity(EmulatorSettings.class).setup().get();
        var page = (EmulatorSettings.RootFragment) settings.getSupportFragmentManager().getFragments().get(0);
        Preference layoutSwitch = page.findPreference("alternateKeyLayout");
        // "New" is a profile no test writes, so these values are the defaults: BUTTON_A in the
        // standard layout and BACK in the alternate one.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, KeyMappingsFragment.loadProfileMappings("New")[A]);
        layoutSwitch.performClick();
        assertEquals(KeyEvent.KEYCODE_BACK, KeyMappingsFragment.loadProfileMappings("New")[A]);

        // Simulates a process restart: the alternate-layout choice is read back on the
        // application's onCreate, and a second click returns "a" to BUTTON_A.
        TestUtil.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(EmulatorSettings.isAlternateKeyLayout());
        layoutSwitch.performClick();
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, KeyMappingsFragment.loadProfileMappings("New")[A]);
    }

    /**
     * Clicks the add button, idles so the name dialog fragment is shown, enters the name and
     * confirms. This dialog is a framework android.app.AlertDialog, unlike the appcompat one in
     * the import prompt, so the cast must match.
     */
    private static void newProfile(KeyProfilesActivity activity, String name) throws InterruptedException {
        activity.findViewById(R.id.new_profile).performClick();
        TestUtil.idle();
        var dialog = (android.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idle();
    }

    /**
     * RoboMenuItem has no menu info of its own. The override supplies the AdapterContextMenuInfo a
     * long-press on the given row would give, with that row as both position and id and no view.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void profilesAreAddedPickedEditedAndDeleted() throws Exception {
        var activity = Robolectric.buildActivity(KeyProfilesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.profile_list);
        // A new install has one profile, Default, and it is checked.
        assertEquals(1, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());

        // Names are trimmed first: blanks are rejected as invalid, and " Default " clashes with
        // the existing Default.
        newProfile(activity, "  ");
        assertEquals(activity.getString(R.string.profile_name_invalid), ShadowToast.getTextOfLatestToast());
        newProfile(activity, " Default ");
        assertEquals(activity.getString(R.string.profile_name_duplicated), ShadowToast.getTextOfLatestToast());
        // A valid new profile is added, becomes current and checked, and the mapping editor is
        // opened for it through the "profile-name" extra.
        newProfile(activity, " Fast ");
        assertEquals(2, list.getCount());
        assertEquals("Fast", currentProfile());
        assertEquals(1, list.getCheckedItemPosition());
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("Fast", edit.getStringExtra("profile-name"));
        assertEquals(KeyMappingsActivity.class.getName(), edit.getComponent().getClassName());
        newProfile(activity, "Slow");
        newProfile(activity, "Turbo");
        // A new start reads the list back from its file.
        activity = Robolectric.buildActivity(KeyProfilesActivity.class).setup().get();
        list = activity.findViewById(R.id.profile_list);
        // After Slow and Turbo are added, four profiles are read back and the last one created,
        // Turbo at row 3, is still checked.
        assertEquals(4, list.getCount());
        assertEquals(3, list.getCheckedItemPosition());

        list.performItemClick(list, 0, 0);
        assertEquals("Default", currentProfile());
        // With no row given, the edit item opens the checked profile.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_edit_profile));
        assertEquals("Default", shadowOf(activity).getNextStartedActivity().getStringExtra("profile-name"));
        // The first row is never deleted.
        var menu = shadowOf(activity).getOptionsMenu();
        // Called directly so the menu's enabled state reflects Default being checked.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_delete_profile).isEnabled());

        // Gives Slow a file so the test can see that deleting the profile removes it.
        Files.writeString(KeyMappingsFragment.getProfileFile("Slow").toPath(), "<keys/>");
        // Turbo is checked at row 3 while Slow, at row 2, is deleted through the context menu, so
        // the checked profile is not the one deleted.
        list.performItemClick(list, 3, 3);
        activity.onContextItemSelected(contextItem(R.id.menu_delete_profile, 2));
        assertFalse(KeyMappingsFragment.getProfileFile("Slow").exists());
        // The checked row moves up with its profile.
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals("Turbo", currentProfile());
        // Deleting the checked profile from the options menu falls back to row 0, Default, leaving
        // Default and Fast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_delete_profile));
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("Default", currentProfile());
        assertEquals(2, list.getCount());
    }

    /**
     * The mapping editor's fragment is the one placed in the R.id.main container.
     */
    private static KeyMappingsFragment mappingsFragment(ActivityController<KeyMappingsActivity> controller) {
        return (KeyMappingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main);
    }

    @Test
    public void pressedKeyIsMappedSavedAndTakenByTheEmulator() throws Exception {
        // The emulator is built first and keeps running, so the test can check that it picks up
        // the change when it resumes.
        var emulator = Robolectric.buildActivity(EmulatorActivity.class).setup();
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, emulator.get().keyMappings[A]);

        var controller = Robolectric.buildActivity(KeyMappingsActivity.class,
                new Intent().putExtra("profile-name", "Default")).setup();
        {
            KeyMappingPreference a = mappingsFragment(controller).findPreference("a");
            assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A), a.getSummary().toString());
            a.performClick();
            TestUtil.idle();
            // Index 0 is the mappings fragment in R.id.main; the key-capture dialog is added after
            // it to the same manager.
            var dialog = (DialogFragment) controller.get().getSupportFragmentManager().getFragments().get(1);
            // The next key-down on the dialog becomes the new code, and the summary switches to
            // that code's name.
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
            assertEquals(KeyEvent.KEYCODE_X, a.getKeyCode());
            assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_X), a.getSummary().toString());
        }
        controller.pause().stop().destroy();
        // Tearing down the editor has saved the change to Default's file.
        assertEquals(KeyEvent.KEYCODE_X, KeyMappingsFragment.loadProfileMappings("Default")[A]);
        // A pause and resume is enough for the emulator to reload the mappings, and afterwards
        // mappingsChanged is false again.
        emulator.pause().resume();
        assertEquals(KeyEvent.KEYCODE_X, emulator.get().keyMappings[A]);
        assertFalse(KeyMappingsFragment.mappingsChanged);

        // Without the extra, the editor opens the current profile, which is still Default, so it
        // shows the saved X.
        controller = Robolectric.buildActivity(KeyMappingsActivity.class).setup();
        KeyMappingPreference a = mappingsFragment(controller).findPreference("a");
        assertEquals(KeyEvent.KEYCODE_X, a.getKeyCode());
        shadowOf(controller.get()).clickMenuItem(R.id.menu_reset_keymappings);
        TestUtil.idle();
        // Unlike the key dialog, the reset confirmation lives in the fragment's child manager.
        var reset = (DialogFragment) mappingsFragment(controller).getChildFragmentManager().getFragments().get(0);
        ((android.app.AlertDialog) reset.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idle();
        // Reset restores the default in the open preference at once, and pausing alone is enough
        // to save it.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, a.getKeyCode());
        controller.pause();
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, KeyMappingsFragment.loadProfileMappings("Default")[A]);
    }

    @Test
    public void profileIsWrittenOnlyAfterAChangeAndBrokenFilesKeepDefaults() throws Exception {
        // Opening and pausing without any change writes no file for Q.
        Robolectric.buildActivity(KeyMappingsActivity.class, new Intent().putExtra("profile-name", "Q"))
                .setup().pause();
        assertFalse(KeyMappingsFragment.getProfileFile("Q").exists());

        // A broken file: "a" is valid, "b" is not a number, "zz" is no known key, "up" is valid
        // and the input ends in a truncated tag. Loading keeps 7 for "a" and 5 for "up", gives "b"
        // its default, skips "zz" and the tail without failing, and gives "right", which is
        // absent, its default.
        Files.writeString(KeyMappingsFragment.getProfileFile("Q").toPath(),
                "<keys><key name=\"a\">7</key><key name=\"b\">x</key><key name=\"zz\">3</key><key name=\"up\">5</key><key");
        int[] codes = KeyMappingsFragment.loadProfileMappings("Q");
        assertEquals(7, codes[A]);
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, codes[A + 1]);
        assertEquals(5, codes[2]);
        assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, codes[1]);
    }
}
