/*
 * Copies the plain files of a key mappings folder found inside a document tree into the app's key
 * mappings folder. The constructor scans the children of the tree root for a folder named
 * StorageUtil.KEY_MAPPINGS_DIR_NAME and keeps its id, and isFolderValid reports whether one was
 * found. run lists that folder, posts each file name to the message LiveData, copies the files not
 * already present and posts the number copied when it ends. Both LiveData must be set before run,
 * and cancel takes effect between files.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import storage.StorageUtil;

/**
 * Copies the key mapping profiles of an earlier copy of the app's folder, picked as a document
 * tree, into the app's key mappings folder. Files already there are kept.
 */
public class ConfigImportTask implements Runnable {

    /**
     * The column indexes 0, 1 and 2 used below follow this order: id, MIME type, display name.
     */
    private static final String[] PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
    };

    private final ContentResolver contentResolver;
    private final Uri treeUri;
    /**
     * The document id of the picked folder's key mappings folder, null when it has none.
     */
    private final String keyMappingsId;
    private MutableLiveData<String> messages;
    private MutableLiveData<Integer> progress;
    /**
     * Volatile so that a cancel from another thread is seen by the loop in run.
     */
    private volatile boolean cancelled;

    public ConfigImportTask(Context context, Uri treeUri) {
        this.contentResolver = context.getContentResolver();
        this.treeUri = treeUri;
        String id = null;
        try (Cursor cursor = queryChildren(DocumentsContract.getTreeDocumentId(treeUri))) {
            while (cursor.moveToNext()) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))
                        && StorageUtil.KEY_MAPPINGS_DIR_NAME.equals(cursor.getString(2))) {
                    // There is no break, so when several children match, the last one read wins.
                    id = cursor.getString(0);
                }
            }
        }
        keyMappingsId = id;
    }

    private Cursor queryChildren(String documentId) {
        return contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId),
                PROJECTION, null, null, null);
    }

    public boolean isFolderValid() {
        return keyMappingsId != null;
    }

    public void observeMessage(MutableLiveData<String> messages) {
        this.messages = messages;
    }

    /**
     * Receives the number of files copied when the import ends.
     */
    public void observeProgress(MutableLiveData<Integer> progress) {
        this.progress = progress;
    }

    /**
     * Stops the import before its next file.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File dir = StorageUtil.getKeyMappingsDir();
        int copied = 0;
        try (Cursor cursor = queryChildren(keyMappingsId)) {
            while (!cancelled && cursor.moveToNext()) {
                String name = cursor.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))
                        || !name.equals(new File(name).getName())) {
                    continue;
                }
                // Posted before the exists check, so files that are kept are named too.
                messages.postValue(name);
                File file = new File(dir, name);
                if (file.exists()) {
                    // Existing files are kept and are not counted.
                    continue;
                }
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                try (InputStream in = contentResolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    // InputStream.transferTo exists only from API 33.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    ++copied;
                } catch (Exception err) {
                    err.printStackTrace();
                    // A partial copy is removed, so a later import tries again instead of skipping
                    // the file as present.
                    file.delete();
                }
            }
        }
        // Zero when the folder was empty, when every file already existed or when cancel came
        // before the first copy.
        progress.postValue(copied);
    }
}
