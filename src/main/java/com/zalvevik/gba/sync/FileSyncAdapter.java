/*
 * Keeps a local save directory and one Drive folder in step, using a SQLite table of known remote
 * files as the baseline from the last sync and a second table of remote files queued for trashing.
 * onPerformSync builds the Drive service for the stored account and runs syncFiles. syncFiles
 * finds the folder, then either lists it in full (initialSync) or replays the Drive change feed
 * from a stored token (applyRemoteChanges), saves the new token, and runs uploadLocalChanges.
 * uploadLocalChanges trashes queued deletions, merges the directory against the table, uploads
 * newer local files and downloads rows missing locally. The volatile cancelled flag is checked
 * between items and cleared after each run, and registered Messengers get start, stop and per-file
 * messages.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.emulator.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import storage.StorageUtil;

/**
 * One instance per process, handed out by getInstance; the constructor is private.
 */
public class FileSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Two hours, passed to ContentResolver.addPeriodicSync by SyncClientService.
     */
    public static final long SYNC_INTERVAL_SECONDS = 7200;

    /**
     * Codes a bound client sends to SyncClientService, dispatched by its handler.
     */
    public static final int MSG_CLIENT_ENABLE = 1;
    public static final int MSG_CLIENT_DISABLE = 2;
    public static final int MSG_CLIENT_ACTION_DELETE = 3;
    public static final int MSG_CLIENT_ADD_CLIENT = 4;
    public static final int MSG_CLIENT_REMOVE_CLIENT = 5;

    /**
     * Codes sent back to registered clients by notifyClients; they reuse numbers of the
     * client-to-service codes (MSG_CLIENT_ACTION_DOWNLOAD and MSG_CLIENT_DISABLE are both 2), so
     * only the direction tells them apart.
     */
    public static final int MSG_SERVICE_START = 1;
    public static final int MSG_SERVICE_STOP = 0;
    public static final int MSG_CLIENT_ACTION_DOWNLOAD = 2;
    public static final int MSG_CLIENT_ACTION_UPLOAD = 3;

    /**
     * Result codes sent as arg1 of the MSG_SERVICE_STOP message at the end of onPerformSync.
     */
    public static final int SYNC_OK = 0;
    public static final int SYNC_CANCELED = 1;
    public static final int SYNC_FAILED = 2;
    public static final int SYNC_IO_EXCEPTION = 3;
    public static final int SYNC_DRIVE_USER_RECOVERABLE_AUTH_EXCEPTION = 4;
    public static final int SYNC_DRIVE_EXCEPTION = 5;

    public static final String PREF_ACCOUNT = "account";
    public static final String PREF_FOLDER_ID = "folderId";
    /**
     * When this key is absent the next sync clears the tables and lists the folder in full.
     */
    public static final String PREF_CHANGES_PAGE_TOKEN = "changesPageToken";

    private static final String[] SCOPES = {
        "https://www.googleapis.com/auth/drive.file"
    };

    /**
     * System property naming the Drive server's root URL; the Drive library's own by default.
     */
    public static final String DRIVE_ROOT_URL_PROPERTY = "drive.rootUrl";

    /**
     * Lowercase hex digits; computeMd5 indexes it with each 4-bit nibble.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Created on first getInstance call and guarded by the class lock.
     */
    private static FileSyncAdapter instance;

    /**
     * Reply Messengers of bound clients; every access goes through a method synchronized on this
     * adapter.
     */
    private final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Field initializers run after super(), so getContext() is already set here.
     */
    private final SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(getContext(), "sync.db", null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Name is NOCASE, so the unique index, lookups by name and the name ordering in
            // diffFiles all ignore case; last_modified holds the local file time in ms recorded at
            // the last sync, and revision the Drive head revision id.
            db.execSQL("CREATE TABLE files(id VARCHAR PRIMARY KEY, name VARCHAR COLLATE NOCASE NOT NULL, last_modified DATETIME NOT NULL, revision VARCHAR NOT NULL)");
            // A second remote file whose name differs only in case fails its insert with
            // SQLiteConstraintException, which the callers log as a duplicate.
            db.execSQL("CREATE UNIQUE INDEX filename_idx ON files(name)");
            // Remote ids queued by recordDeletion and consumed by processDeletions.
            db.execSQL("CREATE TABLE deletions(id VARCHAR PRIMARY KEY)");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, up or down, rebuilds the tables from scratch.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the tables loses the baseline, so the change token is removed to force a
            // full listing on the next sync.
            getPrefs(getContext()).edit().remove(PREF_CHANGES_PAGE_TOKEN).apply();
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS deletions");
            onCreate(db);
        }
    };

    /**
     * Built in onPerformSync and rebuilt whenever the stored account name changes.
     */
    private Drive driveService;
    private String accountName;
    /**
     * Set by onSyncCanceled from another thread, polled between items by the sync loops, cleared
     * at the end of onPerformSync.
     */
    private volatile boolean cancelled;

    private FileSyncAdapter(Context context) {
        super(context, true);
    }

    /**
     * Also drops queued deletions; called only before a full listing.
     */
    private static void clearTables(SQLiteDatabase db) {
        db.delete("files", null, null);
        db.delete("deletions", null, null);
    }

    /**
     * Credential retries with exponential backoff; the root URL can be redirected through the
     * DRIVE_ROOT_URL_PROPERTY system property.
     */
    private Drive createDriveService(@NonNull String accountName) {
        GoogleAccountCredential credential = getCredential(getContext())
            .setBackOff(new ExponentialBackOff())
            .setSelectedAccount(accountFor(accountName));
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setRootUrl(System.getProperty(DRIVE_ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
            .setApplicationName("myboy")
            .build();
    }

    /**
     * Remote changes come first so the table reflects Drive before uploadLocalChanges compares it
     * with the directory; exceptions are counted in result and rethrown for onPerformSync to map
     * to a result code.
     */
    private void syncFiles(@NonNull SyncResult result, @NonNull Bundle extras) throws IOException {
        SharedPreferences prefs = getPrefs(getContext());

        try {
            // Looked up (or created) in the Drive root on every run.
            String folderId = getOrCreateFolder("MyBoy");
            String changesPageToken = prefs.getString(PREF_CHANGES_PAGE_TOKEN, null);
            // A different folder id (first run, or the folder was recreated) makes the stored
            // token refer to another folder, so it is dropped and a full listing follows.
            if (!folderId.equals(prefs.getString(PREF_FOLDER_ID, null))) {
                prefs.edit().remove(PREF_CHANGES_PAGE_TOKEN).putString(PREF_FOLDER_ID, folderId).apply();
                changesPageToken = null;
            }
            // Returning here stores no token, so the next run starts the same way again.
            if (cancelled) {
                return;
            }

            File dir = StorageUtil.getSaveDirectory();
            // With SYNC_EXTRAS_UPLOAD the stored token stays as it was.
            if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
                // upload-only sync: remote changes are not fetched
            } else {
                String newPageToken = null;
                if (changesPageToken == null) {
                    clearTables(dbHelper.getWritableDatabase());
                    // The start token is taken before listing, so changes made while the listing
                    // runs are replayed from the feed on the next sync.
                    newPageToken = driveService.changes().getStartPageToken().execute().getStartPageToken();
                    initialSync(folderId, dir, result);
                } else {
                    newPageToken = applyRemoteChanges(folderId, dir, changesPageToken, result);
                }
                // Skips storing the null that a cancelled applyRemoteChanges returns; the old
                // token stays and the next run repeats the same changes.
                if (cancelled) {
                    return;
                }
                prefs.edit().putString(PREF_CHANGES_PAGE_TOKEN, newPageToken).apply();
            }

            // The "downloadOnly" extra also skips queued deletions and downloads of rows missing
            // locally, since both happen inside uploadLocalChanges.
            if (!extras.getBoolean("downloadOnly", false)) {
                uploadLocalChanges(folderId, dir);
            }

        } catch (UserRecoverableAuthIOException recoverableAuthEx) {
            // UserRecoverableAuthIOException is an IOException subclass, so this catch must come
            // before the general one; it posts notification id 1 carrying the recovery intent.
            recoverableAuthEx.printStackTrace();
            result.stats.numAuthExceptions++;
            showAuthNotification(getContext(), accountName, recoverableAuthEx.getIntent(), 1);
            throw recoverableAuthEx;

        } catch (IOException e) {
            e.printStackTrace();
            result.stats.numIoExceptions++;
            throw e;
        }
    }

    /**
     * Returns the token to store next: the last non-null changes.getNewStartPageToken(), or the given token if no
     * page had one; null when cancelled.
     */
    private String applyRemoteChanges(@NonNull String folderId, @NonNull File dir, @NonNull String changesPageToken, @NonNull SyncResult result) throws IOException {
        // Replays each change against the table and the directory: new remote files are inserted
        // (downloading as needed), removals drop the row and archive an unmodified local copy,
        // renames move the local file, and new revisions refresh the row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] projection = {"name", "last_modified", "revision"};
        // Reused for every query, delete and update in the loop.
        String[] whereArgs = new String[1];
        ContentValues values = new ContentValues();
        String pageToken = changesPageToken;
        String newStartPageToken = pageToken;

        do {
            // Only the fields read below are requested; newStartPageToken comes on the final page
            // of the feed.
            ChangeList changes = driveService.changes().list(pageToken)
                .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name, parents, trashed, modifiedTime, headRevisionId, md5Checksum))")
                .execute();

            for (Change change : changes.getChanges()) {
                if (cancelled) {
                    return null;
                }

                String remoteId = change.getFileId();
                com.google.api.services.drive.model.File remoteFile = change.getFile();
                // A file moved out of the folder counts as deleted; when the change is a removal
                // the short-circuit keeps remoteFile from being read.
                boolean remoteDeletion = change.getRemoved()
                    || remoteFile.getTrashed() || !hasParent(remoteFile, folderId);

                whereArgs[0] = remoteId;
                Cursor c = db.query("files", projection, "id = ?", whereArgs, null, null, null);
                // No row with this id means the file was unknown locally until now.
                boolean newFile = !c.moveToNext();
                if (newFile) {
                    c.close();
                    if (!remoteDeletion) {
                        File file = new File(dir, remoteFile.getName());
                        // Canonical paths reject names that resolve outside dir, such as ones
                        // containing "..".
                        if (!isInDirectory(dir, file)) {
                            Log.w("myboy-sync", "Invalid file name: " + remoteFile.getName());
                            continue;
                        }
                        values.clear();
                        values.put("id", remoteId);
                        values.put("name", remoteFile.getName());
                        values.put("last_modified",
                            resolveLastModified(remoteFile, file, 0));
                        values.put("revision", remoteFile.getHeadRevisionId());
                        try {
                            db.insertOrThrow("files", null, values);
                            ++result.stats.numInserts;
                        } catch (SQLiteConstraintException t) {
                            Log.w("myboy-sync", "Duplicated file: " + remoteFile.getName());
                        }
                    }

                } else {
                    // Known file: read the baseline before closing the cursor.
                    String name = c.getString(c.getColumnIndexOrThrow("name"));
                    long lastModified = c.getLong(c.getColumnIndexOrThrow("last_modified"));
                    String revision = c.getString(c.getColumnIndexOrThrow("revision"));
                    c.close();

                    File file = new File(dir, name);
                    if (remoteDeletion) {
                        // removed remotely: forget it, and move the local copy away unless it was modified locally
                        whereArgs[0] = remoteId;
                        db.delete("files", "id = ?", whereArgs);
                        // The local copy is archived only if untouched since the last sync; a
                        // newer local file keeps its place and, now having no row, is uploaded by
                        // diffFiles as a new remote file.
                        if (file.lastModified() <= lastModified) {
                            file.renameTo(archiveFile(file));
                            ++result.stats.numDeletes;
                            Log.i("myboy-sync", "Delete local file: " + file.getName());
                        }

                    } else {
                        // check if it was renamed
                        boolean forceUpdate = false;
                        // A differing name means a remote rename; the local file is moved to the
                        // new name and the row must be rewritten even if the revision is
                        // unchanged.
                        if (!name.equals(remoteFile.getName())) {
                            File renamed = new File(dir, remoteFile.getName());
                            // The row keeps the old name when the new one is rejected.
                            if (!isInDirectory(dir, renamed)) {
                                Log.w("myboy-sync", "Invalid file name: " + remoteFile.getName());
                                continue;
                            }
                            forceUpdate = true;
                            File oldFile = file;
                            file = renamed;
                            oldFile.renameTo(file);
                            Log.i("myboy-sync", "Rename local file: " + oldFile.getName());
                        }

                        // check if it was modified
                        if (forceUpdate || !revision.equals(remoteFile.getHeadRevisionId())) {
                            values.clear();
                            values.put("name", remoteFile.getName());
                            values.put("last_modified",
                                resolveLastModified(remoteFile, file, lastModified));
                            values.put("revision", remoteFile.getHeadRevisionId());
                            whereArgs[0] = remoteId;
                            db.update("files", values, "id = ?", whereArgs);
                            ++result.stats.numUpdates;
                        }
                    }
                }
            }

            // Keeps the last token seen, so a page without one leaves the earlier value.
            if (changes.getNewStartPageToken() != null) {
                newStartPageToken = changes.getNewStartPageToken();
            }
            // A null next page token marks the last page.
            pageToken = changes.getNextPageToken();
        } while (pageToken != null);
        return newStartPageToken;
    }

    /**
     * Notifies clients, downloads to a temp file, moves it over the target and stamps it with the
     * remote modification time; the caller stores that time as the baseline.
     */
    private void downloadFile(@NonNull String remoteId, @NonNull File file, @Nullable DateTime remoteModified) throws IOException {
        notifyClients(MSG_CLIENT_ACTION_DOWNLOAD, file.getName(), 0);

        // Written in the external cache first, so a partial download never replaces the save; a
        // failed move throws and leaves the target as it was.
        File tmpFile = new File(getContext().getExternalCacheDir(), file.getName() + ".crdownload");
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            driveService.files().get(remoteId).executeMediaAndDownloadTo(fos);

        } catch (HttpResponseException apiEx) {
            // a 416 "Requested range not satisfiable" response is ignored
            if (apiEx.getStatusCode() != 416) {
                throw apiEx;
            }
        }
        if (!tmpFile.renameTo(file)) {
            throw new IOException("Error creating file: " + file.getName());
        }

        // keep the remote modification time on the local file
        file.setLastModified((remoteModified == null
            ? driveService.files().get(remoteId).setFields("modifiedTime").execute().getModifiedTime()
            : remoteModified).getValue());
        Log.i("myboy-sync", "Download file: " + file.getName());
    }

    /**
     * Fills the freshly cleared files table with every non-folder, non-trashed child of the
     * folder, paging until no token remains.
     */
    private void fetchFileList(@NonNull SQLiteDatabase db, @NonNull String folderId, @NonNull File dir, @NonNull SyncResult result) throws IOException {
        String query = String.format(
            "'%s' in parents and mimeType!='application/vnd.google-apps.folder' and trashed=false",
            folderId);
        // Columns bind in table order: id, name, last_modified, revision.
        SQLiteStatement insert = db.compileStatement("INSERT INTO files VALUES(?, ?, ?, ?)");
        String pageToken = null;
        do {
            FileList page = driveService.files().list().setQ(query)
                .setFields("nextPageToken, files(id, name, modifiedTime, headRevisionId, md5Checksum)")
                .setPageToken(pageToken).execute();
            for (com.google.api.services.drive.model.File remoteFile : page.getFiles()) {
                // Returning early leaves initialSync's transaction uncommitted.
                if (cancelled) {
                    return;
                }

                File file = new File(dir, remoteFile.getName());
                if (!isInDirectory(dir, file)) {
                    Log.w("myboy-sync", "Invalid file name: " + remoteFile.getName());
                    continue;
                }
                insert.clearBindings();
                insert.bindString(1, remoteFile.getId());
                insert.bindString(2, remoteFile.getName());
                // Same baseline-0 rule as for new files in applyRemoteChanges.
                insert.bindLong(3, resolveLastModified(remoteFile, file, 0));
                insert.bindString(4, remoteFile.getHeadRevisionId());
                try {
                    insert.executeInsert();
                    ++result.stats.numInserts;
                } catch (SQLiteConstraintException t) {
                    Log.w("myboy-sync", "Duplicated file: " + remoteFile.getName());
                }
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
    }

    private void initialSync(@NonNull String folderId, @NonNull File dir, @NonNull SyncResult result) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Commits only when listing finished uncancelled; a cancel or exception rolls back,
        // leaving the already cleared table empty, and no token is stored, so the next run lists
        // again.
        db.beginTransaction();
        try {
            fetchFileList(db, folderId, dir, result);
            if (!cancelled) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    private File archiveFile(@NonNull File file) {
        // The local time is appended so repeated archives differ, e.g. "game.sav" with mtime 12345
        // becomes "game.sav.12345" in the external cache.
        String name = file.getName() + "." + file.lastModified();
        return new File(getContext().getExternalCacheDir(), name);
    }

    private String getOrCreateFolder(@NonNull String folderName) throws IOException {
        String query = String.format(
            "'root' in parents and name='%s' and mimeType='application/vnd.google-apps.folder' and trashed=false",
            folderName);
        // If several folders match, the first returned is used.
        List<com.google.api.services.drive.model.File> folders = driveService.files().list().setQ(query)
            .setFields("files(id)")
            .execute().getFiles();
        if (!folders.isEmpty()) {
            return folders.get(0).getId();
        }

        com.google.api.services.drive.model.File folderMetadata = new com.google.api.services.drive.model.File();
        folderMetadata.setName(folderName);
        folderMetadata.setMimeType("application/vnd.google-apps.folder");
        // Created without parents, which Drive places in the root where the lookup above searches.
        return driveService.files().create(folderMetadata).setFields("id").execute().getId();
    }

    /**
     * Returns the MD5 as 32 lowercase hex characters, or null on a read error;
     * resolveLastModified's equalsIgnoreCase then sees null as different content.
     */
    private static String computeMd5(@NonNull File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int r;
            // read returns -1 at end of file, ending the loop.
            while ((r = in.read(buf)) > 0) {
                md.update(buf, 0, r);
            }

            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                // High nibble first; masking after the shift strips sign extension, e.g. byte 0xA5
                // (-91) gives 'a' then '5'.
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();

        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // public static methods
    // -------------------------------------------------------------------------------------------

    @NonNull
    public static Account accountFor(@NonNull String accountName) {
        // Account type for Google accounts, as GoogleAccountCredential expects.
        return new Account(accountName, "com.google");
    }

    @NonNull
    public static GoogleAccountCredential getCredential(@NonNull Context context) {
        // Every credential asks for the same single scope.
        return GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
    }

    /**
     * Lazy singleton; the context of the first call is kept for the life of the process.
     */
    public static synchronized FileSyncAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new FileSyncAdapter(context);
        }
        return instance;
    }

    /**
     * Merge join of the directory listing and the table, both sorted by name ignoring case,
     * splitting names into uploads (local newer or local only) and downloads (row only).
     */
    private void diffFiles(@NonNull File dir, List<SyncItem> upload, List<SyncItem> download) {
        String[] localFiles = dir.list();
        // null when dir is missing or not a directory; then nothing is queued either way.
        if (localFiles == null) {
            return;
        }
        Arrays.sort(localFiles, String::compareToIgnoreCase);

        String[] projection = {"id", "name", "last_modified"};
        Cursor cursor = dbHelper.getReadableDatabase().query("files", projection, null, null,
            null, null, "name ASC");

        // On an empty table this leaves the cursor after last, so all local files go to the
        // trailing upload loop.
        cursor.moveToNext();

        int i = 0;
        // Example: local [a.sav, c.sav] and rows [a.sav, b.sav] match a.sav, queue b.sav for
        // download since "b" sorts before "c", then upload c.sav once the cursor runs out.
        while (i < localFiles.length && !cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int compResult = name.compareToIgnoreCase(localFiles[i]);

            if (compResult == 0) {
                // same file names
                long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified"));
                File file = new File(dir, localFiles[i]);
                // Only a local time above the baseline counts as a local edit; downloads and
                // resolveLastModified set the baseline to the file's own time.
                if (file.lastModified() > lastModified) {
                    String remoteId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    upload.add(new SyncItem(remoteId, localFiles[i]));
                }
                ++i;
                cursor.moveToNext();

            } else if (compResult > 0) {
                // local file does not exist remotely, must upload it
                upload.add(new SyncItem(null, localFiles[i]));
                ++i;

            } else {
                // local file must be downloaded
                String remoteId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                // A negative result means the row has no local file.
                download.add(new SyncItem(remoteId, name));
                cursor.moveToNext();
            }
        }

        // download remaining remote files not existing locally
        while (!cursor.isAfterLast()) {
            String remoteId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            download.add(new SyncItem(remoteId, name));
            cursor.moveToNext();
        }
        cursor.close();

        // upload remaining local files not existing remotely
        while (i < localFiles.length) {
            upload.add(new SyncItem(null, localFiles[i]));
            ++i;
        }
    }

    /**
     * Preferences file shared with SyncClientService, which clears it on enable and disable.
     */
    public static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    /**
     * Canonical paths resolve ".." and links; the trailing separator stops "/saves2/x" from
     * matching base "/saves", and dir itself never matches.
     */
    private static boolean isInDirectory(@NonNull File dir, @NonNull File file) throws IOException {
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * True only when parent is one of the file's listed parents.
     */
    private static boolean hasParent(@NonNull com.google.api.services.drive.model.File file, @NonNull String parent) {
        for (String p : file.getParents()) {
            if (parent.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the baseline to store, downloading the remote copy unless the local file changed
     * since lastModifiedInDb and either matches the remote MD5 (keeps its own time) or is newer
     * than the remote copy.
     */
    private long resolveLastModified(@NonNull com.google.api.services.drive.model.File remoteFile, @NonNull File file, long lastModifiedInDb) throws IOException {
        long lastModified = file.lastModified();
        if (lastModified > lastModifiedInDb) {
            // local file is newer (or this is the initial sync)
            if (remoteFile.getMd5Checksum() != null
                && remoteFile.getMd5Checksum().equalsIgnoreCase(computeMd5(file))) {
                // same file content
                return lastModified;
            }

            // Storing the older remote time, below the local time, makes diffFiles upload the
            // local file.
            if (lastModified > remoteFile.getModifiedTime().getValue()) {
                // local copy is newer than the remote one, keep it so that it gets uploaded
                return remoteFile.getModifiedTime().getValue();
            }
        }

        // The returned time is the remote time stamped by downloadFile.
        downloadFile(remoteFile.getId(), file, remoteFile.getModifiedTime());
        return file.lastModified();
    }

    /**
     * Walks backwards so removing a client whose send fails does not skip the next one; a new
     * Message is obtained per client because each sent Message is handed off.
     */
    private synchronized void notifyClients(int what, String file, int arg) {
        for (int i = clients.size(); --i >= 0; ) {
            Message message = Message.obtain(null, what, arg, 0);
            if (file != null) {
                Bundle bundle = new Bundle();
                bundle.putString("file", file);
                message.setData(bundle);
            }
            try {
                clients.get(i).send(message);
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }

    private static void showAuthNotification(@NonNull Context context, String accountName, @NonNull Intent recoverIntent, int notificationId) {
        // NEW_TASK is needed to start an activity from a non-activity context such as a sync
        // thread.
        recoverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, recoverIntent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from API 26; creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("sync-error",
                context.getString(R.string.notification_channel_sync_error),
                NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync-error")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setContentText(context.getString(R.string.sync_failed_message_auth, accountName))
            .setContentTitle(context.getString(R.string.sync_failed_title))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory("err");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(notificationId, builder.build());
    }

    private void uploadLocalChanges(@NonNull String folderId, @NonNull File dir) throws IOException {
        // Deletions go first so trashed files lose their rows; otherwise diffFiles would see a row
        // without a local file and download it again.
        processDeletions(dir);

        List<SyncItem> upload = new ArrayList<>();
        List<SyncItem> download = new ArrayList<>();
        diffFiles(dir, upload, download);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (SyncItem item : upload) {
            if (cancelled) {
                return;
            }

            notifyClients(MSG_CLIENT_ACTION_UPLOAD, item.name, 0);
            File file = new File(dir, item.name);
            // A null type leaves the media type to the Drive library.
            FileContent mediaContent = new FileContent(null, file);
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                .setName(file.getName())
                .setModifiedTime(new DateTime(file.lastModified()));
            if (item.remoteId == null) {
                // create
                fileMetadata.setParents(Collections.singletonList(folderId));
                com.google.api.services.drive.model.File remoteFile = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id, headRevisionId").execute();
                ContentValues values = new ContentValues();
                values.put("id", remoteFile.getId());
                values.put("name", file.getName());
                values.put("last_modified", file.lastModified());
                values.put("revision", remoteFile.getHeadRevisionId());
                db.insert("files", null, values);

            } else {
                // update
                com.google.api.services.drive.model.File remoteFile = driveService.files().update(item.remoteId, fileMetadata, mediaContent)
                    .setFields("headRevisionId").execute();
                ContentValues values = new ContentValues();
                values.put("last_modified", file.lastModified());
                values.put("revision", remoteFile.getHeadRevisionId());
                // The id comes from the table, so the row exists; only the baseline and revision
                // change.
                db.update("files", values, "id = ?", new String[]{item.remoteId});
            }
            Log.i("myboy-sync", "Upload file: " + file.getName());
        }

        for (SyncItem item : download) {
            if (cancelled) {
                return;
            }
            File file = new File(dir, item.name);
            // Table names are checked again before writing into dir.
            if (!isInDirectory(dir, file)) {
                Log.w("myboy-sync", "Invalid file name: " + item.name);
                continue;
            }
            // A null time makes downloadFile fetch the remote modification time itself.
            downloadFile(item.remoteId, file, null);
            ContentValues values = new ContentValues();
            values.put("last_modified", file.lastModified());
            db.update("files", values, "id = ?", new String[]{item.remoteId});
        }
    }

    /**
     * For each queued id: trash the remote file if the row still exists and no local file of that
     * name exists, then drop the row; the queue entry is always removed.
     */
    private void processDeletions(@NonNull File dir) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // LEFT JOIN yields a null name when the row is already gone, e.g. removed by the change
        // feed; such entries are just dequeued.
        try (Cursor c = db.rawQuery(
            "SELECT deletions.id, name FROM deletions LEFT JOIN files ON files.id = deletions.id", null)) {

            while (c.moveToNext()) {
                String remoteId = c.getString(0);
                String name = c.getString(1);
                String[] whereArgs = {remoteId};
                // A file recreated locally since the deletion was queued is kept and its deletion
                // dropped.
                if (name != null && !new File(dir, name).exists()) {
                    // delete file not found locally
                    driveService.files().update(remoteId, new com.google.api.services.drive.model.File().setTrashed(true)).execute();
                    db.delete("files", "id = ?", whereArgs);
                    Log.i("myboy-sync", "Delete remote file: " + name);
                }
                db.delete("deletions", "id = ?", whereArgs);
            }
        }
    }

    /**
     * Matches name through NOCASE; an unknown name queues nothing. A second call for the same name
     * before processDeletions leaves the one queued deletion.
     */
    public void recordDeletion(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // sqlEscapeString quotes the name as an SQL literal; OR IGNORE keeps a second request for
        // an already queued id from failing on the primary key.
        db.execSQL("INSERT OR IGNORE INTO deletions SELECT id FROM files WHERE name = "
            + DatabaseUtils.sqlEscapeString(name));
    }

    // -------------------------------------------------------------------------------------------
    // overridden methods
    // -------------------------------------------------------------------------------------------

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // The stored name, not the account parameter, selects the Drive account; without one the
        // run does nothing and notifies no one.
        String storedAccountName = getPrefs(getContext()).getString(PREF_ACCOUNT, null);
        if (storedAccountName == null) {
            return;
        }
        Log.d("myboy-sync", "Performing sync for account: " + storedAccountName);

        // The service is reused across runs for the same account.
        if (driveService == null || !storedAccountName.equals(accountName)) {
            // change credentials and/or the drive service
            driveService = createDriveService(storedAccountName);
            accountName = storedAccountName;
        }

        notifyClients(MSG_SERVICE_START, null, 0);
        int resultCode;
        try {
            syncFiles(syncResult, extras);
            // A cancel that returned early from syncFiles without throwing is reported as
            // SYNC_CANCELED.
            resultCode = cancelled ? SYNC_CANCELED : SYNC_OK;
        } catch (UserRecoverableAuthIOException ex) {
            resultCode = SYNC_DRIVE_USER_RECOVERABLE_AUTH_EXCEPTION;
        } catch (HttpResponseException ex) {
            resultCode = SYNC_DRIVE_EXCEPTION;
        } catch (IOException ex) {
            resultCode = SYNC_IO_EXCEPTION;
        } catch (Throwable t) {
            t.printStackTrace();
            resultCode = SYNC_FAILED;
        }
        Log.d("myboy-sync", "Sync finished: " + resultCode);
        notifyClients(MSG_SERVICE_STOP, null, resultCode);
        // Cleared after the stop notification so the next run starts uncancelled.
        cancelled = false;
    }

    @Override
    public void onSyncCanceled() {
        // Only raises the flag; the running loops notice it at their next item.
        cancelled = true;
    }

    // -------------------------------------------------------------------------------------------
    // package methods
    // -------------------------------------------------------------------------------------------

    synchronized void addClient(Messenger client) {
        // Synchronized with notifyClients so the list is never changed mid-iteration.
        clients.add(client);
    }

    synchronized void removeClient(Messenger client) {
        clients.remove(client);
    }

    /**
     * A null remoteId marks a file to create remotely; otherwise it names the remote file to
     * update or download.
     */
    private static class SyncItem {
        String remoteId;
        String name;

        SyncItem(String remoteId, String name) {
            this.remoteId = remoteId;
            this.name = name;
        }
    }
}
