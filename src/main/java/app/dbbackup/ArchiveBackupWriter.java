/*
 * Streams backup files into one zip archive. open makes the folder and the .dat file, each
 * writeFile adds one entry under its mode's folder, and close finishes the archive and drops the
 * stream so that a later open starts over.
 */
package app.dbbackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a backup as one zip archive outputPath/fileName.dat (the name that the backup screens
 * copy), each file stored under the folder of its mode, as DirectoryBackupWriter lays them out.
 */
public class ArchiveBackupWriter implements BackupWriter {
    private ZipOutputStream zip;

    @Override
    public int open(String outputPath, String fileName) {
        File dir = new File(outputPath);
        // Missing parent folders are created, and -1 comes back only when the folder neither
        // exists nor can be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return -1;
        }
        try {
            zip = new ZipOutputStream(new FileOutputStream(new File(dir, fileName + ".dat")));
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeFile(int mode, File file) {
        String folder = DirectoryBackupWriter.folderOf(mode);
        // A call before open, after close, or with a mode outside 1 to 6 gives 1 and writes
        // nothing; mode 3 with data.xml, for example, stores shared_prefs/data.xml.
        if (zip == null || folder == null) {
            return 1;
        }
        try (InputStream in = new FileInputStream(file)) {
            zip.putNextEntry(new ZipEntry(folder + "/" + file.getName()));
            DirectoryBackupWriter.copy(in, zip);
            zip.closeEntry();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    @Override
    public int close() {
        if (zip == null) {
            return 0;
        }
        try {
            zip.close();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        } finally {
            // The stream is cleared even when closing fails, so any later writeFile answers 1
            // until open runs again.
            zip = null;
        }
    }
}
