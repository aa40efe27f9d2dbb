/*
 * Bound service that lets clients control syncing through a Messenger whose handler runs on the
 * main thread. Enabling stores the chosen account name and registers a fixed local account for
 * periodic, automatic sync; disabling undoes that and clears the sync preferences. Other messages
 * queue a remote deletion by file name or register and unregister the client's reply Messenger
 * with the FileSyncAdapter singleton.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class SyncClientService extends Service {

    /**
     * msg.replyTo is the client's own Messenger, which the adapter later uses for progress
     * messages.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FileSyncAdapter.MSG_CLIENT_ENABLE:
                    setAccount(msg.getData().getString("account"));
                    break;
                case FileSyncAdapter.MSG_CLIENT_DISABLE:
                    resetSync();
                    break;
                case FileSyncAdapter.MSG_CLIENT_ACTION_DELETE:
                    FileSyncAdapter.getInstance(getApplicationContext())
                        .recordDeletion(msg.getData().getString("name"));
                    break;
                case FileSyncAdapter.MSG_CLIENT_ADD_CLIENT:
                    FileSyncAdapter.getInstance(getApplicationContext()).addClient(msg.replyTo);
                    break;
                case FileSyncAdapter.MSG_CLIENT_REMOVE_CLIENT:
                    FileSyncAdapter.getInstance(getApplicationContext()).removeClient(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    /**
     * Fixed local account of the app's own type that the sync framework schedules against; Drive
     * access uses the stored account name instead.
     */
    public static Account getAccount() {
        return new Account("default", "com.zalvevik.gba");
    }

    /**
     * Stops a running sync and removes periodic and automatic sync; removeAccountExplicitly needs
     * API 22.
     */
    void resetSync() {
        Account account = getAccount();
        ContentResolver.cancelSync(account, "com.zalvevik.sync.provider");
        ContentResolver.setIsSyncable(account, "com.zalvevik.sync.provider", 0);
        ContentResolver.setSyncAutomatically(account, "com.zalvevik.sync.provider", false);
        ContentResolver.removePeriodicSync(account, "com.zalvevik.sync.provider", Bundle.EMPTY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            AccountManager.get(this).removeAccountExplicitly(account);
        }
        // Clearing the preferences drops the account, folder id and change token, so a later
        // enable starts with a full listing.
        FileSyncAdapter.getPrefs(this).edit().clear().apply();
    }

    void setAccount(String name) {
        // Clearing first discards the previous account's folder id and token.
        FileSyncAdapter.getPrefs(this).edit()
            .clear()
            .putString(FileSyncAdapter.PREF_ACCOUNT, name)
            .apply();
        Account account = getAccount();
        AccountManager.get(this).addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, "com.zalvevik.sync.provider", 1);
        ContentResolver.setSyncAutomatically(account, "com.zalvevik.sync.provider", true);
        // The empty extras match the Bundle.EMPTY that resetSync passes to removePeriodicSync,
        // which identifies periodic syncs by their extras.
        ContentResolver.addPeriodicSync(account, "com.zalvevik.sync.provider", Bundle.EMPTY, FileSyncAdapter.SYNC_INTERVAL_SECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger.
        return messenger.getBinder();
    }
}
