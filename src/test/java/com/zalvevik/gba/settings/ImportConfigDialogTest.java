/*
 * Robolectric tests for the config-import prompt that RomListActivity shows on a first start, and
 * for ConfigImportTask, which copies key-mapping profiles out of a picked document tree. Each test
 * writes files into TestDocumentsProvider. It then calls start(), which builds the activity and
 * pulls the AlertDialog out of its first fragment, and reads the dialog's buttons and message
 * through the two small helpers. A later start() returning null is how the tests prove that Done
 * or Skip dismissed the prompt for good.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import com.emulator.R;
import com.zalvevik.gba.RomListActivity;
import com.zalvevik.gba.TestDocumentsProvider;
import com.zalvevik.gba.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import storage.StorageUtil;
import util.ConfigImportTask;

@RunWith(RobolectricTestRunner.class)
public class ImportConfigDialogTest {
    /**
     * Set by every call to start(), so shadowOf(activity) and getString always refer to the newest
     * activity, the one whose dialog is being driven.
     */
    private RomListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test begins from a new install with the test documents
        // provider in place.
        TestUtil.newInstall();
        TestDocumentsProvider.install();
    }

    /**
     * Idling lets the activity's pending main-looper work add the dialog fragment. The result is
     * null when no fragment was added, which the tests use to show the prompt is gone.
     */
    private AlertDialog start() throws InterruptedException {
        activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
        TestUtil.idle();
        var fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : (AlertDialog) ((DialogFragment) fragments.get(0)).getDialog();
    }

    private static View button(AlertDialog dialog, int which) {
        return dialog.getButton(which);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartImportsTheProfilesOfAPickedFolderOnce() throws Exception {
        TestDocumentsProvider.write("old/readme.txt", "no profiles");
        TestDocumentsProvider.write("backup/keymappings/Default.xml", "<keys><key name=\"a\">8</key></keys>");
        TestDocumentsProvider.write("backup/keymappings/Fast.xml", "<keys><key name=\"a\">7</key></keys>");
        TestDocumentsProvider.write("backup/keymappings/profiles.list",
                "<profiles><profile name=\"Default\"/><profile name=\"Fast\"/></profiles>");
        // A local Default whose "a" slot (index 6) holds 9, against 8 in the backup, so the test
        // can tell whether the import overwrote it.
        Files.writeString(KeyMappingsFragment.getProfileFile("Default").toPath(), "<keys><key name=\"a\">9</key></keys>");
        AlertDialog dialog = start();
        // Before anything is picked, only Skip (negative) and the folder picker (neutral) are
        // offered; Done (positive) is hidden.
        assertEquals(View.GONE, button(dialog, DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, button(dialog, DialogInterface.BUTTON_NEGATIVE).getVisibility());

        button(dialog, DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // "old" has no keymappings folder. That gives the invalid-folder message, and the picker
        // button stays so the user can try again.
        TestUtil.pick(activity, TestDocumentsProvider.tree("old"));
        assertEquals(activity.getString(R.string.import_config_invalid_folder), message(dialog));
        assertEquals(View.VISIBLE, button(dialog, DialogInterface.BUTTON_NEUTRAL).getVisibility());

        button(dialog, DialogInterface.BUTTON_NEUTRAL).performClick();
        TestUtil.pick(activity, TestDocumentsProvider.tree("backup"));
        // The existing Default is kept.
        assertEquals(activity.getString(R.string.import_config_done, 2), message(dialog));
        assertEquals(View.VISIBLE, button(dialog, DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, button(dialog, DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Index 6 is the "a" key. 9 comes from the local file, not 8 from the backup, while Fast's
        // 7 comes from the backup.
        assertEquals(9, KeyMappingsFragment.loadProfileMappings("Default")[6]);
        assertEquals(7, KeyMappingsFragment.loadProfileMappings("Fast")[6]);
        // A freshly built profiles screen lists the imported Fast at row 1, after Default.
        ListView profiles = Robolectric.buildActivity(KeyProfilesActivity.class).setup().get().findViewById(R.id.profile_list);
        assertEquals("Fast", profiles.getItemAtPosition(1));

        // After Done is pressed, a rebuilt activity shows no prompt, so the dismissal outlives the
        // activity.
        button(dialog, DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idle();
        assertEquals(null, start());
    }

    @Test
    public void skipClosesThePromptForGood() throws Exception {
        button(start(), DialogInterface.BUTTON_NEGATIVE).performClick();
        TestUtil.idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(null, start());
    }

    @Test
    public void cancelStopsBeforeTheNextFile() throws Exception {
        TestDocumentsProvider.write("backup/keymappings/A.xml", "<keys/>");
        TestDocumentsProvider.write("backup/keymappings/B.xml", "<keys/>");
        var task = new ConfigImportTask(RuntimeEnvironment.getApplication(), TestDocumentsProvider.tree("backup"));
        // postValue is overridden to cancel the task on the first message, while the first file is
        // in progress. The observed value is therefore never set.
        task.observeMessage(new MutableLiveData<>() {
            @Override
            public void postValue(String name) {
                task.cancel();
            }
        });
        // Progress is posted, so its value is only readable after the idle below runs the main
        // looper.
        var count = new MutableLiveData<Integer>();
        task.observeProgress(count);
        task.run();
        TestUtil.idle();
        // One file was counted and one ended up in the keymappings folder, so the second file was
        // never started.
        assertEquals(Integer.valueOf(1), count.getValue());
        assertEquals(1, StorageUtil.getKeyMappingsDir().list().length);
    }
}
