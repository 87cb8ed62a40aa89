package b.h.a;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * Stand-in (stubs/) for the document file class, known to this project only under its short name.
 * It hands every call on to androidx.documentfile's DocumentFile.
 */
public class a_2 {
    private final DocumentFile file;

    public a_2(DocumentFile file) {
        this.file = file;
    }

    private static a_2 wrap(DocumentFile file) {
        return file == null ? null : new a_2(file);
    }

    /** The document's URI. */
    public Uri g() {
        return file.getUri();
    }

    /** The child document of that name, or null. */
    public a_2 d(String name) {
        return wrap(file.findFile(name));
    }

    /** Whether the document exists. */
    public boolean c() {
        return file.exists();
    }

    /** Deletes the document. */
    public boolean b() {
        return file.delete();
    }

    /** Creates a child document, or returns null. */
    public a_2 a(String mimeType, String name) {
        return wrap(file.createFile(mimeType, name));
    }
}
