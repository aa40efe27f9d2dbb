package com.zalvevik.gba.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.emulator.R;

import contract.StartActivityForResultContract;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ConfigImportTask;

/**
 * Shows a prompt asking a user to import configuration files.
 */
public class ImportConfigDialog extends DialogFragment {

    /**
     * The launcher is registered in a field initializer, so it exists before the fragment is
     * created. Each picker result is routed to onFolderPicked.
     */
    private final ActivityResultLauncher<Intent> folderPickerLauncher
        = registerForActivityResult(new StartActivityForResultContract(), this::onFolderPicked);
    private ExecutorService executor;
    private boolean initialized;

    public ImportConfigDialog() {
    }

    @Override
    public void A0(Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        j2(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(E1())
            .e(android.R.drawable.ic_dialog_alert)
            .r(R.string.import_config_title)
            .g(R.string.import_config_prompt)
            .n(android.R.string.ok, null)
            .j(R.string.import_config_skip, null)
            .l(R.string.import_config_choose_folder, null)
            .a();
    }

    @Override
    public void V0() {
        super.V0();
        // The flag makes the button setup below run only on the first V0 call of this instance.
        if (!initialized) {
            initialized = true;
            var dialog = (AlertDialog)i2();
            // Make the OK button invisible
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            // This listener is set on the button view rather than through the builder, so tapping
            // it opens the picker without closing the dialog.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(this::launchFolderPicker);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs whenever the dialog is dismissed, whether through Skip, OK or otherwise, so
        // the prompt is shown at most once.
        super.onDismiss(dialog);
        // Don't show this prompt again
        PreferenceManager.getDefaultSharedPreferences(E1())
            .edit()
            .putBoolean("showImportConfig", false)
            .apply();
    }

    private void launchFolderPicker(View v) {
        var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        folderPickerLauncher.a(intent);
    }

    private void onFolderPicked(ActivityResult result) {
        // A cancelled picker, or a result without data, leaves the dialog unchanged.
        if (result.b() != Activity.RESULT_OK || result.a() == null) {
            return;
        }
        var task = new ConfigImportTask(E1(), result.a().getData());
        // An invalid folder only changes the message. The chooser button stays visible, so another
        // folder can be picked.
        if (!task.isFolderValid()) {
            var dialog = (AlertDialog)i2();
            dialog.r(c0(R.string.import_config_invalid_folder));
            return;
        }

        var dialog = (AlertDialog)i2();
        dialog.q(android.R.drawable.ic_dialog_info);
        // Hide the folder chooser button while importing
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        // While importing, the negative button cancels the task instead of closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> cancelImport(task, v));

        var messages = new MutableLiveData<String>();
        messages.observe(this, dialog::r);
        task.observeMessage(messages);
        var progress = new MutableLiveData<Integer>();
        // Every progress value is shown as the done message, and it switches the buttons to OK
        // only.
        progress.observe(this, n -> showImportDone(dialog, n));
        task.observeProgress(progress);
        // There is one lazily created single-thread executor per dialog instance, so repeated
        // picks import one after another.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    private static void cancelImport(ConfigImportTask task, View v) {
        task.cancel();
    }

    private void showImportDone(AlertDialog dialog, Integer progress) {
        dialog.r(getString(R.string.import_config_done, progress));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }
}
