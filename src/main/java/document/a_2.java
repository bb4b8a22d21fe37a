package document;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A file or folder of a storage tree that the user granted (the SD card backup folder), read and
 * written through androidx's DocumentFile.
 */
public class a_2 {
    private final DocumentFile file;

    private a_2(DocumentFile file) {
        this.file = file;
    }

    private static a_2 wrap(DocumentFile file) {
        return file == null ? null : new a_2(file);
    }

    /** The root of the granted tree. */
    public static a_2 f(Context context, Uri treeUri) {
        return wrap(DocumentFile.fromTreeUri(context, treeUri));
    }

    /** Creates a folder of that name in this one. */
    public a_2 a(String displayName) {
        return wrap(file.createDirectory(displayName));
    }

    /** Creates a file of that type and name in this folder. */
    public a_2 b(String mimeType, String displayName) {
        return wrap(file.createFile(mimeType, displayName));
    }

    public boolean c() {
        return file.delete();
    }

    public boolean d() {
        return file.exists();
    }

    /** The child of that name, or null. */
    public a_2 e(String displayName) {
        return wrap(file.findFile(displayName));
    }

    public String g() {
        return file.getName();
    }

    public Uri h() {
        return file.getUri();
    }

    public long i() {
        return file.length();
    }

    public a_2[] j() {
        DocumentFile[] children = file.listFiles();
        a_2[] result = new a_2[children.length];
        for (int index = 0; index < children.length; index++) {
            result[index] = new a_2(children[index]);
        }
        return result;
    }
}
