/*
 * A bound service whose binder is FileSyncAdapter's, taken from its getInstance with the
 * application context.
 */
package com.zalvevik.gba.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands FileSyncAdapter to Android's sync framework.
 */
public class SyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return FileSyncAdapter.getInstance(getApplicationContext()).getSyncAdapterBinder();
    }
}
