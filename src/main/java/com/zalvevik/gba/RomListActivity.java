/*
 * Lists the emulator's ROMs, imports new ROMs, saves and patches, and starts the emulator for a
 * tapped ROM. A view model loads the ROM rows from the database once and queues every later write
 * on one background thread, so the writes run in the order they were made. The activity wraps the
 * loaded list in a title-sorted adapter, and imports insert into that list at the position a
 * binary search finds. A folder import walks the chosen tree on a worker thread, runs each ROM
 * insert on the main thread, and reports progress and the final count through live data that the
 * activity observes.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;
import com.emulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import romdata.Patch;
import romdata.PatchDao;
import romdata.Rom;
import romdata.RomDao;
import savefiles.SaveManager;
import storage.StorageUtil;

public class RomListActivity extends AppCompatActivity {
    /**
     * Drives the contextual action bar that CHOICE_MODE_MULTIPLE_MODAL opens on a long press; each
     * action works on the rows getCheckedRoms reports.
     */
    private final AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.delete_rom) {
                // Notification is off during the loop so each remove doesn't refresh the list; one
                // notifyDataSetChanged follows. getCheckedRoms resolves every position before the
                // first removal, so shifting rows can't change which ROMs are deleted.
                romAdapter.setNotifyOnChange(false);
                for (Rom rom : getCheckedRoms()) {
                    deleteRom(rom);
                }
                romAdapter.setNotifyOnChange(true);
                romAdapter.notifyDataSetChanged();
                mode.finish();
                // The title shows the ROM count, which has just gone down.
                updateTitle();
                return true;
            } else if (id == R.id.delete_battery_save) {
                // Null while sync is off, and deleteBatterySave then deletes only the local file.
                SaveManager saveManager = getSaveManager();
                for (Rom rom : getCheckedRoms()) {
                    deleteBatterySave(rom, saveManager);
                }
                mode.finish();
                return true;
            } else if (id == R.id.create_shortcut) {
                // Only the first checked ROM, the one with the lowest position, gets a shortcut;
                // with none checked nothing is pinned.
                Rom[] roms = getCheckedRoms();
                if (roms.length > 0) {
                    createShortcut(roms[0]);
                }
                mode.finish();
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        // Called when an item is checked/unchecked during selection mode
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The action bar title is the number of rows checked at the moment.
            mode.setTitle(Integer.toString(romList.getCheckedItemCount()));
        }
    };

    /**
     * Created lazily by getSaveManager and kept from then on.
     */
    private SaveManager saveManager;
    /**
     * Null until the first list arrives; showImportMenu checks this so no import runs before the
     * existing ROMs are known.
     */
    private ArrayAdapter<Rom> romAdapter;
    private RomListViewModel viewModel;
    private ListView romList;

    /**
     * Runs each time the view model's live data delivers its list, including again for a recreated
     * activity. The adapter is built over that list and sorted, so the binary search in importRom
     * and the adapter's indexes refer to the same order.
     */
    private void onRomsLoaded(List<Rom> roms) {
        romAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, roms);
        romAdapter.sort(romComparator);
        romList.setAdapter(romAdapter);
        updateTitle();
    }

    /**
     * Opening and closing the stream first makes an unreadable document fail with an exception
     * before anything changes. The title is the display name without its last extension. A match
     * reuses the listed ROM and only replaces its uri; otherwise the new ROM goes in at the
     * insertion point. Example: titles [Alpha, Delta] and "Charlie.gba" give binarySearch -2, so
     * it is inserted at -(-2 + 1) = 1. Returns the row to scroll to. Must run on the main thread
     * since it changes the adapter.
     */
    private int importRom(ContentResolver contentResolver, Documents.DocumentInfo documentInfo) throws IOException {
        Documents.openStream(contentResolver, documentInfo).close();
        Rom newRom = new Rom(stripExtension(documentInfo.displayName));
        // The search runs on the live data list while the hit is read from the adapter at the same
        // index, which holds only while both share one sorted order.
        int at = Collections.binarySearch(viewModel.romsLiveData.getValue(), newRom, RomListActivity::compareRomNames);
        Rom rom = at >= 0 ? romAdapter.getItem(at) : newRom;
        rom.uri = documentInfo.uri;
        // Queued on the view model's executor, so the database write happens after this returns.
        viewModel.updateRom(rom);
        if (at < 0) {
            romAdapter.insert(rom, at = -(at + 1));
        }
        return at;
    }

    /**
     * Copies a save file into the save directory under its own display name. Names that aren't
     * plain file names are rejected, and a save already present is kept as it is.
     */
    private void importSave(ContentResolver contentResolver, Documents.DocumentInfo documentInfo) throws IOException {
        if (!isPlainFileName(documentInfo.displayName)) {
            throw new IOException("Invalid save file name: " + documentInfo.displayName);
        }
        File saveFile = new File(StorageUtil.getSaveDirectory(), documentInfo.displayName);
        if (saveFile.exists()) {
            // Existing saves are left untouched.
            return;
        }
        // Both streams close before the catch runs, so the partial file is deleted only after its
        // stream is closed.
        try (InputStream saveStream = contentResolver.openInputStream(documentInfo.uri);
             FileOutputStream outputStream = new FileOutputStream(saveFile)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = saveStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException err) {
            // A failed copy leaves no partial save behind, and the error still reaches the caller.
            saveFile.delete();
            throw err;
        }
        // Keeps the document's modification time on the copy; this is reached only after a
        // complete copy.
        saveFile.setLastModified(documentInfo.lastModified);
    }

    /**
     * Accepts only a single name segment, so the file stays inside the save directory: null,
     * empty, "." and ".." fail, as does any slash or backslash, so "../a.sav" is refused while
     * "a.sav" passes. The last check also rejects names that File would reduce to a different last
     * part.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.equals(new File(name).getName());
    }

    /**
     * Patch title is the name without its extension; the row is stored in the background.
     */
    private void importPatch(Documents.DocumentInfo documentInfo) {
        Patch patch = new Patch(stripExtension(documentInfo.displayName), documentInfo.uri);
        viewModel.addPatch(patch);
    }

    /**
     * Same case-insensitive title order as romComparator; the two must agree or the binary search
     * in importRom returns wrong positions. Titles must not be null.
     */
    private static int compareRomNames(Rom r1, Rom r2) {
        return r1.title.compareToIgnoreCase(r2.title);
    }

    private final Comparator<Rom> romComparator = (r1, r2) -> compareRomTitles(r1, r2);

    private static int compareRomTitles(Rom r1, Rom r2) {
        return r1.title.compareToIgnoreCase(r2.title);
    }

    /**
     * Both launchers are registered as fields, during construction, since the result API needs
     * registration before the activity starts.
     */
    private final ActivityResultLauncher<Intent> importFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImportFileResult);
    private final ActivityResultLauncher<Intent> importFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImportFolderResult);

    /**
     * Cancelled pickers and results without data are ignored. The read permission is made
     * persistable only after the import succeeds, so the stored uri still opens after a restart.
     * An IOException shows a toast. A SecurityException shows the all-files-access dialog on
     * Android 11 and later and is only logged before that.
     */
    private void onImportFileResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri documentUri = result.getData().getData();
            ContentResolver contentResolver = getContentResolver();
            try {
                Documents.DocumentInfo documentInfo = Documents.fromUri(contentResolver, documentUri);
                romList.setSelection(importRom(contentResolver, documentInfo));
                contentResolver.takePersistableUriPermission(documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                updateTitle();
            } catch (IOException err) {
                err.printStackTrace();
                Toast.makeText(this, R.string.invalid_rom_file, Toast.LENGTH_SHORT).show();
            } catch (SecurityException err) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    showDialogFragment(new AllFilesAccessDialog());
                } else {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the count from importFolderContents, or -1 when permission was refused. The adapter
     * is attached again in both cases; only a success turns notification back on, refreshes once,
     * hides the progress bar and reports the number of ROMs.
     */
    private void onFolderImportDone(ProgressBar progressBar, Integer count) {
        romList.setAdapter(romAdapter);
        if (count < 0) {
            // Permission denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                showDialogFragment(new AllFilesAccessDialog());
            }
        } else {
            romAdapter.setNotifyOnChange(true);
            romAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            updateTitle();

            String message = getString(R.string.import_rom_folder_done, count);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void onImportFolderResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri treeUri = result.getData().getData();
            ContentResolver contentResolver = getContentResolver();
            // The tree grant also covers the child document uris that listDocuments builds under
            // this tree, so those ROMs stay readable later.
            contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Inserts from the scan don't refresh the list one by one. onFolderImportDone
            // turns notification back on and refreshes once. The list lets go of the adapter
            // meanwhile, since a layout pass would find it changed without a notification.
            romAdapter.setNotifyOnChange(false);
            romList.setAdapter(null);
            ProgressBar progressBar = findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            // Both observers follow the activity's lifecycle. postValue from the worker hands
            // values to the main thread and may merge several progress values into the latest one,
            // which is all the bar needs.
            MutableLiveData<Integer> progress = new MutableLiveData<>();
            progress.observe(this, value -> progressBar.setProgress(value));
            MutableLiveData<Integer> done = new MutableLiveData<>();
            done.observe(this, count -> onFolderImportDone(progressBar, count));
            // The folder is scanned off the main thread; results come back through the live data.
            ExecutorService scan = Executors.newSingleThreadExecutor();
            scan.execute(() -> importFolderContents(contentResolver, treeUri, progress, done));
            // The thread ends once the scan is done.
            scan.shutdown();
        }
    }

    /**
     * Walks the tree breadth-first: a queue of child-listing uris starts with the tree root,
     * folders found in a listing are appended, and every other entry becomes a DocumentInfo. The
     * result is a flat list of files from all depths, and an empty tree gives an empty list.
     */
    private static List<Documents.DocumentInfo> listDocuments(ContentResolver contentResolver, Uri containerUri) {
        Uri containerDocumentUri = DocumentsContract.buildChildDocumentsUriUsingTree(containerUri, DocumentsContract.getTreeDocumentId(containerUri));
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
        };
        List<Documents.DocumentInfo> documents = new ArrayList<>();
        LinkedList<Uri> toBeExplored = new LinkedList<>();
        toBeExplored.addLast(containerDocumentUri);
        while (!toBeExplored.isEmpty()) {
            Uri documentUri = toBeExplored.removeFirst();
            // Cursor columns follow the projection order, which is why the reads below use indexes
            // 0 to 4.
            try (Cursor cursor = contentResolver.query(documentUri, projection, null, null, null)) {
                while (cursor.moveToNext()) {
                    String documentId = cursor.getString(0);
                    String documentMime = cursor.getString(1);
                    String documentName = cursor.getString(2);
                    long documentSize = cursor.getLong(3);
                    long lastModified = cursor.getLong(4);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(documentMime)) {
                        // Child listings are built under the original tree uri so they fall under
                        // the same grant.
                        toBeExplored.addLast(DocumentsContract.buildChildDocumentsUriUsingTree(containerUri, documentId));
                        continue;
                    }
                    Uri uri = DocumentsContract.buildDocumentUriUsingTree(containerUri, documentId);
                    Documents.DocumentInfo documentInfo = new Documents.DocumentInfo(uri);
                    documentInfo.mimeType = documentMime;
                    documentInfo.displayName = documentName;
                    documentInfo.size = documentSize;
                    documentInfo.lastModified = lastModified;
                    documents.add(documentInfo);
                }
            }
        }
        return documents;
    }

    /**
     * Runs on the worker thread. Each document is sorted by its lowercase extension: .sav goes to
     * importSave, .ips and .ups to importPatch, and everything else is imported as a ROM.
     */
    private void importFolderContents(ContentResolver contentResolver, Uri documentUri,
                                      // Progress percentage.
                                      MutableLiveData<Integer> onProgress,
                                      // Number of ROMs imported, or -1 for SecurityException.
                                      MutableLiveData<Integer> onDone) {
        List<Documents.DocumentInfo> documents = listDocuments(contentResolver, documentUri);
        int imported = 0;
        int progress = 0;
        for (Documents.DocumentInfo document : documents) {
            try {
                String toLower = document.displayName.toLowerCase();
                if (toLower.endsWith(".sav")) {
                    importSave(contentResolver, document);
                } else if (toLower.endsWith(".ips") || toLower.endsWith(".ups")) {
                    importPatch(document);
                } else {
                    // Only ROMs count toward the reported total. Saves and patches are imported
                    // but not counted. The adapter's list belongs to the main thread, so the ROM
                    // is added there while the scan waits, and importRom's exception comes back.
                    FutureTask<Integer> romImport = new FutureTask<>(() -> importRom(contentResolver, document));
                    runOnUiThread(romImport);
                    try {
                        // Blocks until the main thread has run the task. An IOException from
                        // importRom is rethrown to skip this document. A SecurityException is a
                        // RuntimeException, so the second rethrow carries it to the handler below.
                        romImport.get();
                    } catch (ExecutionException err) {
                        if (err.getCause() instanceof IOException) {
                            throw (IOException) err.getCause();
                        }
                        throw (RuntimeException) err.getCause();
                    }
                    // Reached only when the ROM import returned normally.
                    imported++;
                }
            } catch (SecurityException err) {
                // Missing permission; report it so the all files access dialog is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    onDone.postValue(-1);
                    return;
                }
            } catch (IOException | InterruptedException ignored) {
            }
            // Skipped and failed documents still advance the bar. Example: with 4 documents the
            // posted values are 25, 50, 75 and 100. The loop body never runs on an empty list, so
            // the division is never by zero.
            progress += 100;
            onProgress.postValue(progress / documents.size());
        }
        // An empty folder reports 0 here.
        onDone.postValue(imported);
    }

    /**
     * The title is both the shortcut id and its label. The shortcut's intent is the same one a tap
     * on the row starts, so opening the shortcut launches the emulator on the ROM's uri.
     */
    void createShortcut(Rom rom) {
        Intent emulatorIntent = createEmulatorIntent(rom.uri);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, rom.title)
                .setShortLabel(rom.title)
                .setIcon(IconCompat.createWithResource(this, R.drawable.app_icon))
                .setIntent(emulatorIntent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
    }

    /**
     * The database delete is queued, while the adapter row goes at once; this must run on the main
     * thread.
     */
    void deleteRom(Rom rom) {
        viewModel.removeRom(rom);
        romAdapter.remove(rom);
    }

    /**
     * The save name is the ROM title plus ".sav", e.g. "game.gba" gives title "game" and
     * "game.sav". The local file is deleted only for a plain name, while the sync manager, when
     * present, is asked to delete it either way.
     */
    void deleteBatterySave(Rom rom, SaveManager saveManager) {
        String fileName = rom.title + ".sav";
        if (isPlainFileName(fileName)) {
            new File(StorageUtil.getSaveDirectory(), fileName).delete();
        }
        if (saveManager != null) {
            saveManager.delete(fileName);
        }
    }

    /**
     * Returns null while sync is off; once created the manager is reused even if sync is later
     * turned off.
     */
    SaveManager getSaveManager() {
        if (saveManager == null && EmulatorSettings.isSyncEnabled(this)) {
            saveManager = new SaveManager(this);
        }
        return saveManager;
    }

    private void onRomItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(createEmulatorIntent(romAdapter.getItem(position).uri));
    }

    /**
     * An explicit intent for EmulatorActivity with ACTION_VIEW and the ROM uri as its data.
     */
    private Intent createEmulatorIntent(Uri gbaUri) {
        return new Intent(Intent.ACTION_VIEW, gbaUri, this, EmulatorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rom_list);
        // Volume keys adjust the media stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The list is set up before the view model is observed because onRomsLoaded uses romList.
        romList = findViewById(R.id.rom_list);
        romList.setOnItemClickListener((parent, view, position, id) -> onRomItemClick(parent, view, position, id));
        romList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        romList.setMultiChoiceModeListener(multiChoiceListener);

        viewModel = new ViewModelProvider(this).get(RomListViewModel.class);
        viewModel.romsLiveData.observe(this, this::onRomsLoaded);

        findViewById(R.id.import_rom).setOnClickListener(view -> showImportMenu(view));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The setup dialog shows while the preference is unset or true.
        if (prefs.getBoolean("showImportConfig", true)) {
            showDialogFragment(new ImportConfigDialog());
        }
    }

    /**
     * The file picker accepts any type of openable document; both pickers ask for local documents
     * only. Returns false for items this menu doesn't handle.
     */
    private boolean onImportMenuItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.import_rom_file) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            importFileLauncher.launch(intent);
        } else if (id == R.id.import_rom_folder) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            importFolderLauncher.launch(intent);
        } else if (id == R.id.import_rom_help) {
            showDialogFragment(new AboutDialog());
        } else {
            return false;
        }
        return true;
    }

    private void showImportMenu(View anchor) {
        if (romAdapter == null) {
            // Don't import ROM until we know the existing list.
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.inflate(R.menu.romlist_import);
        popupMenu.setOnMenuItemClickListener(item -> onImportMenuItemSelected(item));
        popupMenu.show();
    }

    private void showDialogFragment(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Needs romAdapter; every caller runs after onRomsLoaded has created it.
     */
    private void updateTitle() {
        setTitle(getString(R.string.romlist_title, romAdapter.getCount()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, EmulatorSettings.class));
        } else if (id == R.id.menu_sync) {
            if (EmulatorSettings.isSyncEnabled(this)) {
                showDialogFragment(new SyncDialog());
            } else {
                Intent intent = new Intent(this, EmulatorSettings.class);
                intent.putExtra("initialPage", EmulatorSettings.MiscFragment.class.getName());
                startActivity(intent);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Cuts at the last dot only: "game.v2.gba" gives "game.v2", a name without a dot is returned
     * whole and ".gba" gives "".
     */
    public static String stripExtension(String name) {
        int at = name.lastIndexOf('.');
        return at >= 0 ? name.substring(0, at) : name;
    }

    /**
     * Keys in the sparse array are list positions in ascending order, so the array comes out in
     * row order.
     */
    private Rom[] getCheckedRoms() {
        SparseBooleanArray checked = romList.getCheckedItemPositions();
        int count = checked.size();
        List<Rom> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Positions that were unchecked again stay in the array with a false value.
            if (checked.valueAt(i)) {
                result.add(romAdapter.getItem(checked.keyAt(i)));
            }
        }
        return result.toArray(new Rom[0]);
    }

    /**
     * An information dialog with only an OK button.
     */
    public static class AboutDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setIcon(R.drawable.app_icon)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.app_intro)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

    /**
     * Shown when reading a document throws SecurityException on Android 11 and later; its positive
     * button opens the system access screen.
     */
    public static class AllFilesAccessDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.all_files_access_title)
                    .setMessage(R.string.all_files_access_message)
                    .setPositiveButton(R.string.all_files_access_settings, this::openAllFilesSettings)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        /**
         * Targets the all-files-access screen at the external storage package; a device without
         * that screen only logs the error.
         */
        private void openAllFilesSettings(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:com.android.externalstorage"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Outlives configuration changes, so one load serves every recreated activity. Each database
     * call runs on its single executor, so the load and later writes run in the order they were
     * queued.
     */
    public static class RomListViewModel extends AndroidViewModel {
        public final MutableLiveData<List<Rom>> romsLiveData = new MutableLiveData<>();
        private final RomDao romDao;
        private final PatchDao patchDao;

        public RomListViewModel(Application application) {
            super(application);
            RomDatabase db = RomDatabase.getInstance(application);
            romDao = db.romDao();
            patchDao = db.patchDao();
            // The executor field's initializer has already run here, because field initializers
            // run before the constructor body.
            executor.execute(this::loadRoms);
        }

        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * Work already queued still runs; the thread ends after it.
         */
        @Override
        protected void onCleared() {
            executor.shutdown();
        }

        private void loadRoms() {
            // postValue, since this runs on the executor thread rather than the main thread.
            romsLiveData.postValue(romDao.getAll());
        }

        private void deleteRomEntry(Rom rom) {
            romDao.delete(rom);
        }

        public void removeRom(Rom rom) {
            // Returns at once; the row is deleted in the background, after any work queued before
            // it.
            executor.execute(() -> deleteRomEntry(rom));
        }

        private void insertPatchEntry(Patch patch) {
            patchDao.insert(patch);
        }

        public void addPatch(Patch patch) {
            // Returns at once; the patch row is inserted in the background, in queue order.
            executor.execute(() -> insertPatchEntry(patch));
        }

        private void updateRomEntry(Rom rom) {
            romDao.update(rom);
        }

        public void updateRom(Rom rom) {
            // Returns at once; the row is written in the background, after any work queued before
            // it.
            executor.execute(() -> updateRomEntry(rom));
        }
    }
}
