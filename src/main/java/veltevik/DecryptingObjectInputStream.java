package veltevik;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The object stream that BackupHelper opens on a backup that the plain stream refuses (the older
 * app's format). Classes are resolved through the app's class loader.
 */
public class DecryptingObjectInputStream extends ObjectInputStream {
    private final Context context;

    public DecryptingObjectInputStream(Context context, InputStream in) throws IOException {
        super(in);
        this.context = context;
    }

    @Override
    protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            return Class.forName(desc.getName(), false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            return super.resolveClass(desc);
        }
    }

    /** A field's type signature, as the stream writes it: a UTF string. */
    String readTypeString() throws IOException {
        return readUTF();
    }
}
