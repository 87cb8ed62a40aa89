/*
 * Serves the files under root as documents for DocumentsContract queries, create and delete calls
 * and file opens; a document id is mapped to a file by the text after its first colon.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in (stubs/) for the device's SD card document provider (authority
 * com.android.externalstorage.documents), which the system folder picker hands out. Documents are
 * the files under {@link #root}; a document id is "primary:" and the path below root. A plain
 * ContentProvider answering DocumentsContract's requests, so that it can be registered in
 * Robolectric with Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY).
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] DEFAULT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    /** The folder that stands for the SD card. */
    public static File root;

    /** The tree URI that the folder picker hands back for a folder below root. */
    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static File file(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String documentId(File file) {
        return "primary:" + root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private static String mimeType(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? DEFAULT_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = file(DocumentsContract.getDocumentId(uri));
        File[] files = uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file};
        if (files == null) return cursor;
        for (File child : files) {
            if (!child.exists()) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (Document.COLUMN_DOCUMENT_ID.equals(columns[i])) row[i] = documentId(child);
                else if (Document.COLUMN_DISPLAY_NAME.equals(columns[i])) row[i] = child.getName();
                else if (Document.COLUMN_MIME_TYPE.equals(columns[i])) row[i] = mimeType(child);
                else if (Document.COLUMN_FLAGS.equals(columns[i]))
                    row[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | (child.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = file(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            File child = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? child.mkdir() : child.createNewFile();
                // A name that already exists makes this stub throw, whereas the platform's
                // external storage provider picks a unique name instead.
                if (!created) throw new IllegalStateException("Unable to create " + child);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, documentId(child)));
        } else if ("android:deleteDocument".equals(method)) {
            // A non-empty folder fails here, since File.delete is not recursive; the platform
            // provider deletes folder contents.
            if (!file.delete()) throw new IllegalStateException("Unable to delete " + file);
        } else {
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
