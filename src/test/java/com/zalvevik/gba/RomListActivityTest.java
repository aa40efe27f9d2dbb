/*
 * Robolectric tests of the ROM list screen, driven through its UI. They import ROMs from single
 * documents and from folders served by TestDocumentsProvider. They then check the list rows, the
 * count in the title, the stored Room rows, toasts, copied save files and patches, the launch of
 * the emulator screen and the long-press actions. Each test starts from a fresh install with the
 * import-config prompt off; newProcess followed by a second start checks what survives a restart.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.emulator.R;
import com.zalvevik.gba.db.RomDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import romdata.Rom;
import storage.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
    private RomListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestUtil.newInstall();
        TestDocumentsProvider.install();
        // The first-run prompt has its own tests.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showImportConfig", false).apply();
    }

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
        // Lets queued work finish before the list is read.
        TestUtil.idle();
        list = activity.findViewById(R.id.rom_list);
    }

    private List<String> rows() {
        var rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); ++i) {
            // Rom.toString gives the title, so each row is a title.
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    private void importFrom(String menuItem, Uri uri) throws InterruptedException {
        // Opens the import menu, picks the File or Folder entry by its text and answers the
        // document picker with the given uri.
        activity.findViewById(R.id.import_rom).performClick();
        TestUtil.idle();
        TestUtil.clickText(menuItem);
        TestUtil.pick(activity, uri);
    }

    /**
     * Room keeps its queries off the main thread.
     */
    private static List<Rom> storedRoms() throws InterruptedException {
        var roms = new ArrayList<Rom>();
        // getAll runs on a new thread and join waits for it, so the list is complete when
        // returned.
        var thread = new Thread(() -> roms.addAll(RomDatabase.getInstance(RuntimeEnvironment.getApplication()).romDao().getAll()));
        thread.start();
        thread.join();
        return roms;
    }

    /**
     * Checks the rows and taps an item of the long-press menu.
     */
    private void longPressAction(int itemId, int... positions) throws Exception {
        for (int position : positions) {
            // Checking rows starts the list's action mode, which is read below.
            list.setItemChecked(position, true);
        }
        // The action mode is private to AbsListView, so reflection is used to reach its menu.
        var field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(list)).getMenu().performIdentifierAction(itemId, 0);
        TestUtil.idle();
    }

    @Test
    public void importedFilesAreListedSortedAndStayAfterRestart() throws Exception {
        start();
        // A fresh install has no ROMs, so the count is 0.
        assertEquals("ROMs (0)", activity.getTitle().toString());
        importFrom("File", TestDocumentsProvider.write("zelda.gba", "Z"));
        // Only the last extension is dropped, so Metroid.v2.gba is listed as Metroid.v2.
        importFrom("File", TestDocumentsProvider.write("Metroid.v2.gba", "M"));
        // The same title again replaces the uri and adds no row.
        Uri newer = TestDocumentsProvider.write("new/zelda.gba", "Z2");
        importFrom("File", newer);
        // Two rows, not three, because the second zelda import replaced the first.
        assertEquals(List.of("Metroid.v2", "zelda"), rows());
        assertEquals("ROMs (2)", activity.getTitle().toString());

        TestUtil.newProcess();
        start();
        assertEquals(List.of("Metroid.v2", "zelda"), rows());
        // Row 1 is zelda, whose uri is now the newer document's.
        assertEquals(newer, ((Rom) list.getItemAtPosition(1)).uri);
        assertEquals(2, storedRoms().size());
    }

    @Test
    public void unreadableDocumentsChangeNothing() throws Exception {
        start();
        // A uri the provider cannot find makes the import show the invalid ROM toast.
        importFrom("File", Uri.parse("content://" + TestDocumentsProvider.AUTHORITY + "/document/missing.gba"));
        assertEquals(activity.getString(R.string.invalid_rom_file), ShadowToast.getTextOfLatestToast());
        importFrom("File", TestDocumentsProvider.write("secret.gba", "S"));
        // Importing secret.gba opens the all-files access dialog instead of adding a row.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof RomListActivity.AllFilesAccessDialog);
        assertEquals(List.of(), rows());
        assertEquals(List.of(), storedRoms());
    }

    @Test
    public void folderImportTakesRomsSavesAndPatches() throws Exception {
        File saves = StorageUtil.getSaveDirectory();
        // A local save that must survive the folder import.
        Files.writeString(new File(saves, "Zelda.sav").toPath(), "kept");
        TestDocumentsProvider.write("games/Zelda.gba", "Z");
        // A nested folder and an upper-case extension; Pokemon.GBA must still be found.
        TestDocumentsProvider.write("games/gba/Pokemon.GBA", "P");
        TestDocumentsProvider.write("games/saves/Zelda.sav", "remote");
        TestDocumentsProvider.write("games/saves/Pokemon.sav", "save");
        // A save whose name holds a backslash; the folder listing checked below shows it is not
        // copied.
        TestDocumentsProvider.write("games/saves/bad\\name.sav", "outside");
        TestDocumentsProvider.write("games/patches/Pokemon.ips", "patch");
        start();
        importFrom("Folder", TestDocumentsProvider.tree("games"));

        // Both ROMs are found, the nested one included.
        assertEquals(List.of("Pokemon", "Zelda"), rows());
        assertEquals(2, storedRoms().size());
        // Only ROMs are counted.
        assertEquals(activity.getString(R.string.import_rom_folder_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("save", Files.readString(new File(saves, "Pokemon.sav").toPath()));
        // The local Zelda.sav keeps its text, so the remote copy did not overwrite it.
        assertEquals("kept", Files.readString(new File(saves, "Zelda.sav").toPath()));
        assertEquals(List.of("Pokemon.sav", "Zelda.sav"), List.of(saves.list()).stream().sorted().toList());
        // Read with raw SQL, since PatchDao has only insert.
        try (var cursor = RomDatabase.getInstance(activity).getOpenHelper().getReadableDatabase()
                .query("SELECT name, uri FROM patches")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Pokemon", cursor.getString(0));
            assertTrue(cursor.getString(1).endsWith("Pokemon.ips"));
        }
    }

    @Test
    public void rowPlaysTheRom() throws Exception {
        Uri rom = TestDocumentsProvider.write("Golden Sun.gba", "ROMDATA");
        start();
        importFrom("File", rom);
        // Row 0 is the only ROM; the click starts the emulator with the ROM uri as the intent
        // data.
        list.performItemClick(list, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(rom, intent.getData());

        var emulator = Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get();
        var text = (TextView) ((ViewGroup) emulator.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Golden Sun", emulator.getTitle().toString());
        // ROMDATA is 7 bytes, counted by reading the document.
        assertEquals("Golden Sun.gba (7 bytes)", text.getText().toString());
    }

    @Test
    public void longPressDeletesRomsAndSavesAndPinsShortcut() throws Exception {
        for (String name : new String[]{"a.gba", "b.gba", "c.gba"}) {
            TestDocumentsProvider.write("roms/" + name, name);
        }
        start();
        importFrom("Folder", TestDocumentsProvider.tree("roms"));
        // b is row 1 after sorting a, b and c.
        File save = new File(StorageUtil.getSaveDirectory(), "b.sav");
        Files.writeString(save.toPath(), "save");

        // Deleting the battery save of row 1 removes b.sav but keeps every ROM.
        longPressAction(R.id.delete_battery_save, 1);
        assertFalse(save.exists());
        assertEquals(List.of("a", "b", "c"), rows());

        // With rows 2 and 1 checked, the first pinned shortcut is b, and it opens the emulator on
        // b.gba.
        longPressAction(R.id.create_shortcut, 2, 1);
        var pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("b", pinned.get(0).getShortLabel().toString());
        assertEquals(EmulatorActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertTrue(pinned.get(0).getIntent().getData().toString().endsWith("b.gba"));

        // Deleting rows 0 and 2 removes a and c from the list, the title count and the database.
        longPressAction(R.id.delete_rom, 0, 2);
        assertEquals(List.of("b"), rows());
        assertEquals("ROMs (1)", activity.getTitle().toString());
        assertEquals(1, storedRoms().size());
    }

    @Test
    public void helpShowsAbout() throws Exception {
        start();
        // Help is another entry of the import menu.
        activity.findViewById(R.id.import_rom).performClick();
        TestUtil.idle();
        TestUtil.clickText("Help");
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof RomListActivity.AboutDialog);
    }
}
