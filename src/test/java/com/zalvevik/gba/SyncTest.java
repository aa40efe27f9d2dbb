/*
 * Drives the sync adapter end to end against a local Drive server. setUp points the adapter at the
 * server, adds an account, answers binds to the client service, and obtains the adapter binder as
 * the system. Each test turns sync on through the settings screen, writes or changes saves on one
 * or both sides, and runs syncs through sync(). It then compares the local save folder with what a
 * second Drive client sees. sync() waits on the latch in SyncContext while pumping the main
 * looper, so the latch is reset before every startSync.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.emulator.R;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.sync.FileSyncAdapter;
import com.zalvevik.gba.sync.SyncClientService;
import com.zalvevik.gba.sync.SyncService;

import drive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import romdata.Rom;
import savefiles.SaveManager;
import storage.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Sync authority passed to startSync; periodic syncs and sync requests are also looked up
     * under it.
     */
    private static final String AUTHORITY = "com.zalvevik.sync.provider";
    /**
     * Base modification time in milliseconds. Tests write saves at T and at T + 5000 or T + 9000,
     * so the second save is newer by that many milliseconds.
     */
    private static final long T = 1_600_000_000_000L;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * One context serves the whole test, and sync() gives it a fresh latch before each run.
     */
    private final SyncContext syncContext = new SyncContext();
    private DriveServer server;
    /** Another device's view of the same Drive. */
    private Drive remote;
    private ISyncAdapter adapter;
    private File saves;

    /** The framework's side of a running sync. */
    private static class SyncContext extends ISyncContext.Stub {
        SyncResult result;
        /**
         * Replaced before each startSync, because a latch that has reached zero stays there.
         */
        CountDownLatch done;

        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
            this.result = result;
            // The result is stored before the countdown, so the waiting thread sees it once await
            // returns.
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestUtil.newInstall();
        server = new DriveServer();
        // The adapter takes its Drive root from this property, so all its requests go to the local
        // server. tearDown clears it so it does not carry over into other tests.
        System.setProperty(FileSyncAdapter.DRIVE_ROOT_URL_PROPERTY, server.getRootUrl());
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // Android binds the app's services for it.
        var clientService = Robolectric.buildService(SyncClientService.class).create().get();
        // Binds to the client service get this binder directly rather than through a real service
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncClientService.class),
                clientService.onBind(null));
        // The sync framework calls the adapter as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get().onBind(null));
        // Second Drive client with no request initializer, standing for another device; it sees
        // the same files the adapter writes.
        remote = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.getRootUrl()).setApplicationName("other").build();
        saves = StorageUtil.getSaveDirectory();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(FileSyncAdapter.DRIVE_ROOT_URL_PROPERTY);
    }

    /**
     * Turns sync on in the settings, picking the account; returns the switch.
     */
    private Preference enableSync(String account) throws Exception {
        // Opens the settings on the page that holds the sync switch.
        var intent = new Intent().putExtra("initialPage", EmulatorSettings.MiscFragment.class.getName());
        var settings = Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
        Preference syncSwitch = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference("sync");
        // The click starts the account chooser. Its result is answered with the given account, and
        // idle() then lets the settings store it.
        syncSwitch.performClick();
        var chooser = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        TestUtil.idle();
        return syncSwitch;
    }

    private SyncResult sync() throws Exception {
        syncContext.done = new CountDownLatch(1);
        adapter.startSync(syncContext, AUTHORITY, SyncClientService.getAccount(), new Bundle());
        // The main thread goes on running meanwhile, as on a device.
        for (int i = 0; i < 1000 && !syncContext.done.await(20, TimeUnit.MILLISECONDS); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the sync never reported its end, rather than returning a null result.
        assertEquals(0, syncContext.done.getCount());
        TestUtil.idle();
        return syncContext.result;
    }

    private void save(String name, String content, long time) throws IOException {
        File file = new File(saves, name);
        Files.writeString(file.toPath(), content);
        // The time is set after writing, because writing sets it to now; the sync compares these
        // times.
        file.setLastModified(time);
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(saves, name).toPath());
    }

    private static com.google.api.services.drive.model.File meta() {
        return new com.google.api.services.drive.model.File();
    }

    private String folder() throws IOException {
        var found = remote.files().list().setQ("name='MyBoy' and trashed=false").execute().getFiles();
        // Returns the first folder of that name, creating one when there is none, so uploads and
        // listings share one parent.
        return found.isEmpty() ? remote.files().create(meta().setName("MyBoy")
                .setMimeType("application/vnd.google-apps.folder")).execute().getId() : found.get(0).getId();
    }

    private String upload(String name, String content, long time) throws IOException {
        var metadata = meta().setName(name)
                .setParents(List.of(folder())).setModifiedTime(new DateTime(time));
        // The modified time in the metadata is what the adapter weighs against local file times.
        return remote.files().create(metadata, new ByteArrayContent(null, content.getBytes())).execute().getId();
    }

    private Map<String, String> remoteSaves() throws IOException {
        // Maps each file name to its content and is compared with Map.equals, so order does not
        // matter.
        var result = new TreeMap<String, String>();
        for (var file : remote.files().list().setQ("'" + folder() + "' in parents and trashed=false").execute().getFiles()) {
            result.put(file.getName(), new String(remote.files().get(file.getId()).executeMediaAsInputStream().readAllBytes()));
        }
        return result;
    }

    @Test
    public void syncSwitchStoresTheAccountAndOffStopsSyncs() throws Exception {
        Preference syncSwitch = enableSync("player@example.com");
        assertTrue(EmulatorSettings.isSyncEnabled(app));
        assertEquals("player@example.com", FileSyncAdapter.getPrefs(app).getString(FileSyncAdapter.PREF_ACCOUNT, null));
        // Turning sync on schedules exactly one periodic sync for the account.
        assertEquals(1, ContentResolver.getPeriodicSyncs(SyncClientService.getAccount(), AUTHORITY).size());

        // A second click turns sync off and clears the stored account. The sync that follows must
        // send nothing, so the remote listing stays empty.
        syncSwitch.performClick();
        TestUtil.idle();
        assertFalse(EmulatorSettings.isSyncEnabled(app));
        assertNull(FileSyncAdapter.getPrefs(app).getString(FileSyncAdapter.PREF_ACCOUNT, null));
        save("a.sav", "A", T);
        sync();
        assertTrue(remote.files().list().execute().getFiles().isEmpty());
    }

    @Test
    public void firstSyncMergesLocalAndRemoteSaves() throws Exception {
        enableSync("player@example.com");
        // Cases by time. local.sav exists only here and remote.sav only there. mine.sav is newer
        // here (T + 5000 against T), so the local copy wins. theirs.sav is newer there, so the
        // remote copy wins. same.sav has equal content but different times.
        save("local.sav", "L", T);
        save("same.sav", "S", T + 5000);
        String same = upload("same.sav", "S", T);
        save("mine.sav", "newer here", T + 5000);
        upload("mine.sav", "older", T);
        save("theirs.sav", "older", T);
        upload("theirs.sav", "newer there", T + 5000);
        upload("remote.sav", "R", T);
        // This name climbs out of the save folder. The sync must not write it beside the folder,
        // yet the file stays on Drive.
        upload("../outside.sav", "O", T);
        // Head revision taken before the sync, to show afterwards that same.sav was not uploaded
        // again.
        String sameRevision = remote.files().get(same).setFields("headRevisionId").execute().getHeadRevisionId();
        sync();

        assertEquals("R", read("remote.sav"));
        // A downloaded save takes the remote modified time, T.
        assertEquals(T, new File(saves, "remote.sav").lastModified());
        assertEquals("newer there", read("theirs.sav"));
        // Same content by md5: neither side is sent.
        assertEquals(T + 5000, new File(saves, "same.sav").lastModified());
        assertEquals(sameRevision, remote.files().get(same).setFields("headRevisionId").execute().getHeadRevisionId());
        assertFalse(new File(saves.getParentFile(), "outside.sav").exists());
        assertEquals(Map.of("local.sav", "L", "mine.sav", "newer here", "same.sav", "S", "theirs.sav", "newer there",
                "remote.sav", "R", "../outside.sav", "O"), remoteSaves());
    }

    @Test
    public void laterSyncTakesRemoteChangesAndSendsLocalEdits() throws Exception {
        enableSync("player@example.com");
        save("edited.sav", "E1", T);
        save("trashed.sav", "X", T);
        String renamed = upload("old.sav", "O", T);
        String changed = upload("changed.sav", "C1", T);
        // The first sync sets the baseline; the changes made after it are what the second sync
        // must apply.
        sync();
        // Remote side: old.sav is renamed, changed.sav gets new content at T + 9000, trashed.sav
        // is trashed and added.sav is added. Local side: edited.sav is edited and fresh.sav is
        // added.
        remote.files().update(renamed, meta().setName("new.sav")).execute();
        remote.files().update(changed, meta().setModifiedTime(new DateTime(T + 9000)),
                new ByteArrayContent(null, "C2".getBytes())).execute();
        String trashed = remote.files().list().setQ("name='trashed.sav'").execute().getFiles().get(0).getId();
        remote.files().update(trashed, meta().setTrashed(true)).execute();
        upload("added.sav", "A", T);
        save("edited.sav", "E2", T + 9000);
        save("fresh.sav", "F", T);
        sync();

        assertEquals("O", read("new.sav"));
        assertFalse(new File(saves, "old.sav").exists());
        assertEquals("C2", read("changed.sav"));
        assertEquals("A", read("added.sav"));
        assertFalse(new File(saves, "trashed.sav").exists());
        // A save trashed remotely is removed locally, but a copy is kept in the external cache,
        // named by the save name and its time T.
        assertTrue(new File(app.getExternalCacheDir(), "trashed.sav." + T).exists());
        assertEquals(Map.of("added.sav", "A", "changed.sav", "C2", "edited.sav", "E2", "fresh.sav", "F", "new.sav", "O"),
                remoteSaves());
    }

    @Test
    public void cancelStopsAtTheNextFileAndKeepsThePageToken() throws Exception {
        enableSync("player@example.com");
        // This sync stores a page token, so the two uploads after it are the changes still
        // pending.
        sync();
        String token = FileSyncAdapter.getPrefs(app).getString(FileSyncAdapter.PREF_CHANGES_PAGE_TOKEN, null);
        upload("one.sav", "1", T);
        upload("two.sav", "2", T);
        // A client that cancels the sync as its first download starts.
        var message = Message.obtain(null, FileSyncAdapter.MSG_CLIENT_ADD_CLIENT);
        message.replyTo = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) throws android.os.RemoteException {
                if (msg.what == FileSyncAdapter.MSG_CLIENT_ACTION_DOWNLOAD) {
                    adapter.cancelSync(syncContext);
                }
            }
        });
        new SaveManager(app).send(message);
        TestUtil.idle();
        sync();
        // one.sav finishes, and the cancel then stops the sync before two.sav.
        assertEquals(List.of("one.sav"), List.of(saves.list()));
        // The token is unchanged, so the next sync will see both uploads again.
        assertEquals(token, FileSyncAdapter.getPrefs(app).getString(FileSyncAdapter.PREF_CHANGES_PAGE_TOKEN, null));
    }

    @Test
    public void deletedSaveIsTrashedRemotelyUnlessItIsBack() throws Exception {
        enableSync("player@example.com");
        save("Zelda.sav", "Z", T);
        save("Mario.sav", "M", T);
        sync();
        var activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
        // Deleting battery saves through the activity queues their deletions for the next sync.
        activity.deleteBatterySave(new Rom("Zelda"), activity.getSaveManager());
        activity.deleteBatterySave(new Rom("Mario"), activity.getSaveManager());
        // A second delete of the same save before the sync stays one queued deletion.
        activity.deleteBatterySave(new Rom("Zelda"), activity.getSaveManager());
        // Mario comes back with new content before the sync, so it is uploaded rather than
        // trashed; only Zelda is trashed remotely.
        save("Mario.sav", "M2", T + 1000);
        TestUtil.idle();
        sync();
        assertEquals(Map.of("Mario.sav", "M2"), remoteSaves());
    }

    @Test
    public void syncDialogAsksForASyncAndShowsItsEnd() throws Exception {
        // An account that sign-in refuses.
        enableSync("stranger@example.com");
        var activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
        // Dismisses any dialogs shown at start, so that the sync dialog is the only fragment
        // afterwards.
        activity.getSupportFragmentManager().getFragments().forEach(f -> ((DialogFragment) f).dismiss());
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        TestUtil.idle();
        var dialog = (AlertDialog) ((SyncDialog) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
        // Confirming the dialog requests a sync. Robolectric records the request, including the
        // manual flag, but does not run it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        var status = ShadowContentResolver.getStatus(SyncClientService.getAccount(), AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // Running the sync fails sign-in once. The dialog's message and a notification then both
        // report the failure.
        assertEquals(1, sync().stats.numAuthExceptions);
        assertEquals(activity.getString(R.string.sync_result_auth_exception),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.sync_failed_title), notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
