package com.zalvevik.gba.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.emulator.R;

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
        = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFolderPicked);
    private ExecutorService executor;
    private boolean initialized;

    public ImportConfigDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.import_config_title)
            .setMessage(R.string.import_config_prompt)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.import_config_skip, null)
            .setNeutralButton(R.string.import_config_choose_folder, null)
            .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag makes the button setup below run only on the first onStart call of this instance.
        if (!initialized) {
            initialized = true;
            var dialog = (AlertDialog)requireDialog();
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
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putBoolean("showImportConfig", false)
            .apply();
    }

    private void launchFolderPicker(View v) {
        var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        folderPickerLauncher.launch(intent);
    }

    private void onFolderPicked(ActivityResult result) {
        // A cancelled picker, or a result without data, leaves the dialog unchanged.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        var task = new ConfigImportTask(requireContext(), result.getData().getData());
        // An invalid folder only changes the message. The chooser button stays visible, so another
        // folder can be picked.
        if (!task.isFolderValid()) {
            var dialog = (AlertDialog)requireDialog();
            dialog.setMessage(getString(R.string.import_config_invalid_folder));
            return;
        }

        var dialog = (AlertDialog)requireDialog();
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        // Hide the folder chooser button while importing
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        // While importing, the negative button cancels the task instead of closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> cancelImport(task, v));

        var messages = new MutableLiveData<String>();
        messages.observe(this, dialog::setMessage);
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

    /**
     * An import already running finishes; the thread ends after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
    }

    private static void cancelImport(ConfigImportTask task, View v) {
        task.cancel();
    }

    private void showImportDone(AlertDialog dialog, Integer progress) {
        dialog.setMessage(getString(R.string.import_config_done, progress));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }
}
