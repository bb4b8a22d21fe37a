/*
 * Contract for a backup sink: open a named target, write files each tagged with a mode, then
 * close.
 */
package app.dbbackup;

import java.io.File;

public interface BackupWriter {
    int open(String outputPath, String fileName);
    int writeFile(int mode, File file);
    int close();
}
