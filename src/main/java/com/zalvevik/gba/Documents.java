/*
 * Turns a document uri into its metadata and an input stream, both through the ContentResolver.
 * fromUri queries one row for four columns and copies them into a DocumentInfo. openStream then
 * opens the bytes at that DocumentInfo's uri. Both methods report a missing document as
 * FileNotFoundException, so a caller that catches IOException covers either step.
 */
package com.zalvevik.gba;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads documents that the storage access framework hands over.
 */
public class Documents {

    /**
     * The columns of one document.
     */
    public static class DocumentInfo {
        /**
         * The only final field; fromUri fills the metadata fields after construction.
         */
        public final Uri uri;
        public String mimeType;
        public String displayName;
        public long size;
        public long lastModified;

        public DocumentInfo(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Reads the document's columns; a document without a row is an IOException.
     */
    public static DocumentInfo fromUri(ContentResolver contentResolver, Uri uri) throws IOException {
        // The cursor getters below use column indexes 0 to 3 in this array's order, so reordering
        // the array means changing the getters too.
        String[] projection = {
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
        };
        try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
            // A null cursor and an empty one both end here. When there are several rows, only the
            // first is read.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No document: " + uri);
            }
            DocumentInfo documentInfo = new DocumentInfo(uri);
            documentInfo.mimeType = cursor.getString(0);
            documentInfo.displayName = cursor.getString(1);
            documentInfo.size = cursor.getLong(2);
            documentInfo.lastModified = cursor.getLong(3);
            return documentInfo;
        }
    }

    public static InputStream openStream(ContentResolver contentResolver, DocumentInfo documentInfo) throws IOException {
        InputStream stream = contentResolver.openInputStream(documentInfo.uri);
        // A null stream is turned into the same exception type as a missing row, so callers handle
        // only IOException.
        if (stream == null) {
            throw new FileNotFoundException("Cannot open: " + documentInfo.uri);
        }
        return stream;
    }
}
