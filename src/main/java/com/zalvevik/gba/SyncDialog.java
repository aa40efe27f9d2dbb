/*
 * A dialog that registers itself as a client of the sync service and rewrites its message as the
 * service reports progress. On first start it creates a SaveManager and sends an add-client
 * message whose replyTo is this dialog's Messenger. Replies arrive on the main looper in
 * onSyncMessage, which maps start, download, upload and stop codes to texts. The Sync now button
 * asks the sync framework for a manual, expedited sync of the local account. On destroy the dialog
 * sends the matching remove-client message and closes the SaveManager.
 */
package com.zalvevik.gba;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.emulator.R;
import com.zalvevik.gba.sync.FileSyncAdapter;
import com.zalvevik.gba.sync.SyncClientService;

import savefiles.SaveManager;

/**
 * Shows what a running sync reports, and asks for a sync now.
 */
public class SyncDialog extends DialogFragment {

    /**
     * Indexed by the stop message's arg1, so the order must match the result codes the service
     * sends: arg1 0 shows the ok text and 2 shows the failed text.
     */
    private static final int[] RESULT_TEXTS = {
            R.string.sync_result_ok,
            R.string.sync_result_canceled,
            R.string.sync_result_failed,
            R.string.sync_result_io_exception,
            R.string.sync_result_auth_exception,
            R.string.sync_result_drive_exception
    };

    /**
     * Built once per fragment instance. The service replies to this Messenger, and the Handler
     * delivers on the main thread, so the dialog can be updated directly.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::onSyncMessage));
    private SaveManager saveManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sync)
                .setMessage(R.string.sync_idle)
                .setPositiveButton(R.string.sync_now, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on the button view, so that asking for a sync keeps the dialog open.
        ((AlertDialog) requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> requestSync());
        // onStart runs on every return to the foreground, so the null check registers the client
        // only once per fragment.
        if (saveManager == null) {
            saveManager = new SaveManager(requireContext());
            saveManager.send(clientMessage(FileSyncAdapter.MSG_CLIENT_ADD_CLIENT));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (saveManager != null) {
            saveManager.send(clientMessage(FileSyncAdapter.MSG_CLIENT_REMOVE_CLIENT));
            saveManager.close();
        }
    }

    private Message clientMessage(int what) {
        var message = Message.obtain(null, what);
        message.replyTo = messenger;
        return message;
    }

    private void requestSync() {
        var extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(SyncClientService.getAccount(), "com.zalvevik.sync.provider", extras);
    }

    private boolean onSyncMessage(Message msg) {
        var dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            // Messages that arrive after the dialog is gone are consumed and ignored.
            return true;
        }
        String file = msg.getData().getString("file");
        switch (msg.what) {
            case FileSyncAdapter.MSG_SERVICE_START -> dialog.setMessage(getString(R.string.sync_started));
            case FileSyncAdapter.MSG_CLIENT_ACTION_DOWNLOAD -> dialog.setMessage(getString(R.string.sync_downloading, file));
            case FileSyncAdapter.MSG_CLIENT_ACTION_UPLOAD -> dialog.setMessage(getString(R.string.sync_uploading, file));
            case FileSyncAdapter.MSG_SERVICE_STOP -> dialog.setMessage(getString(RESULT_TEXTS[msg.arg1]));
            default -> {
                return false;
            }
        }
        return true;
    }
}
