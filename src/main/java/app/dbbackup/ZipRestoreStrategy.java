package app.dbbackup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores the listed databases from an archive that ArchiveBackupWriter wrote: each entry
 * "databases/<name>" whose name is listed goes to outputDirPath/databases/<name>.
 */
public class ZipRestoreStrategy implements RestoreStrategy {
    @Override
    public int restoreFromDirectory(File inputFile, String outputDirPath, List DATABASE_NAMES) {
        // -4 means the input is not an archive, as DirectoryRestorer answers for a non-folder.
        if (!inputFile.isFile()) {
            return -4;
        }
        int ret = 0;
        try (ZipFile zip = new ZipFile(inputFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith("databases/")) {
                    continue;
                }
                String fileName = name.substring("databases/".length());
                if (!DATABASE_NAMES.contains(fileName)) {
                    continue;
                }
                File outputFile = new File(outputDirPath + "/databases/" + fileName);
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(outputFile)) {
                    DirectoryBackupWriter.copy(in, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Like DirectoryRestorer: a failed file gives 1, the others are still tried.
                    ret = 1;
                }
            }
        } catch (IOException e) {
            return -4;
        }
        return ret;
    }
}
