/*
 * Queues Messages for SyncClientService until the bind completes, then sends them in order through
 * the service's Messenger. The constructor starts the bind, and send either queues a message or
 * sends it at once. close marks the manager as closing and unbinds either at once or right after
 * onServiceConnected flushes the queue.
 */
package savefiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalvevik.gba.sync.FileSyncAdapter;
import com.zalvevik.gba.sync.SyncClientService;

import java.util.ArrayList;

/**
 * A client of SyncClientService, bound through its Messenger. Messages asked for before the
 * connection is up are sent once it is.
 */
public class SaveManager implements ServiceConnection {

    private final Context context;
    private final ArrayList<Message> pending = new ArrayList<>();
    private Messenger service;
    private boolean closing;

    public SaveManager(Context context) {
        // The application context outlives the caller, so the binding does not hold an activity.
        this.context = context.getApplicationContext();
        this.context.bindService(new Intent(this.context, SyncClientService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Records that a save file was deleted here, so the next sync deletes the remote copy.
     */
    public void delete(String fileName) {
        var message = Message.obtain(null, FileSyncAdapter.MSG_CLIENT_ACTION_DELETE);
        message.getData().putString("name", fileName);
        send(message);
    }

    public void send(Message message) {
        if (service == null) {
            // Kept in order until onServiceConnected flushes it.
            pending.add(message);
            return;
        }
        try {
            service.send(message);
        } catch (RemoteException err) {
            // A failed send is logged and dropped; it is not retried or queued again.
            err.printStackTrace();
        }
    }

    /**
     * Unbinds once the messages asked for so far are sent.
     */
    public void close() {
        closing = true;
        if (service != null) {
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        for (Message message : pending) {
            // service is already set here, so each send goes straight out instead of being queued
            // again.
            send(message);
        }
        pending.clear();
        if (closing) {
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
