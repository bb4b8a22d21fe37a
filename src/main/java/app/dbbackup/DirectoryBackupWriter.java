package app.dbbackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a backup as a folder outputPath/fileName holding one sub folder per mode, so that
 * DirectoryRestorer finds the databases again under "databases".
 */
public class DirectoryBackupWriter implements BackupWriter {
    /** Sub folder names by mode 1 to 6, as DbBackupController numbers the categories. */
    static final String[] FOLDERS = {
            "databases", "files", "shared_prefs", "before_vad", "after_vad", "durable"};

    private File root;

    /** Sub folder of a mode, or null for a mode outside 1 to 6. */
    static String folderOf(int mode) {
        return (mode >= 1 && mode <= FOLDERS.length) ? FOLDERS[mode - 1] : null;
    }

    @Override
    public int open(String outputPath, String fileName) {
        root = new File(outputPath, fileName);
        return (root.isDirectory() || root.mkdirs()) ? 0 : -1;
    }

    @Override
    public int writeFile(int mode, File file) {
        String folder = folderOf(mode);
        if (root == null || folder == null) {
            return 1;
        }
        File dir = new File(root, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 1;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(new File(dir, file.getName()))) {
            copy(in, out);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    @Override
    public int close() {
        root = null;
        return 0;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
