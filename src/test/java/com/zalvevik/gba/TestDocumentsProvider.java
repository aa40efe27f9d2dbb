/*
 * Backs document and tree uris with plain files under a temporary folder, so code that opens
 * picked documents can be exercised. install() creates the folder and registers the provider under
 * AUTHORITY. write() and tree() then create files and folders there and return their uris. query()
 * and openFile() map a document id straight to a path below base, while insert, update and delete
 * change nothing.
 */
package com.zalvevik.gba;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Serves a folder's files as documents, as a device's storage provider would (Robolectric queries
 * providers in the pre-O form, which DocumentsProvider refuses). A document id is the
 * path below the folder; documents named "secret*" may not be read.
 */
public class TestDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.emulator.test.documents";
    /**
     * Shared by every call and set by install(), which must run before write() or tree().
     */
    static File base;

    /**
     * Registers the provider over a new empty folder.
     */
    public static void install() throws IOException {
        base = Files.createTempDirectory("documents").toFile();
        var info = new ProviderInfo();
        info.authority = AUTHORITY;
        // Registering with this ProviderInfo makes the authority resolve to this provider for the
        // application's ContentResolver.
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info);
    }

    /**
     * Writes a file under the folder and returns its document uri.
     */
    public static Uri write(String path, String content) throws IOException {
        var file = new File(base, path);
        // Parent folders are created, so a nested path such as a/b/c.sav works.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return DocumentsContract.buildDocumentUri(AUTHORITY, path);
    }

    public static Uri tree(String path) {
        new File(base, path).mkdirs();
        // The tree uri's document id is the same path, so query() maps it back to this folder.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A document's row, or its children's rows for a ".../children" uri; null for no document.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        var file = new File(base, documentId);
        if (!file.exists()) {
            // A missing path gives null rather than an empty cursor.
            return null;
        }
        // Columns follow the caller's projection; addRow values for columns outside it are dropped
        // by MatrixCursor.
        var cursor = new MatrixCursor(projection);
        // A children uri lists the folder's entries. Each child's id is the parent id, a slash,
        // then its name, so saves and a.sav give saves/a.sav.
        if (uri.getLastPathSegment().equals("children")) {
            for (File child : file.listFiles()) {
                addRow(cursor, documentId + "/" + child.getName(), child);
            }
        } else {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        var row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        // Folders report the directory MIME type so callers can tell them from files; every file
        // gets the same generic binary type.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String documentId = DocumentsContract.getDocumentId(uri);
        // Any id containing secret anywhere in its path is refused with a SecurityException before
        // the file is opened.
        if (documentId.contains("secret")) {
            throw new SecurityException("No access to " + documentId);
        }
        // Always opened read-only whatever mode is asked for; a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(base, documentId), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
