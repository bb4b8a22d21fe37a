/*
 * Restores databases from a plain backup folder. Each file in inputDir/databases whose name is in
 * the given list is copied, under the same name, to the databases folder under outputDirPath.
 */
package app.dbbackup;

import app.device.FileUtility;

import java.io.File;
import java.util.List;

public class DirectoryRestorer implements RestoreStrategy {
    @Override
    public int restoreFromDirectory(File inputDir, String outputDirPath, List DATABASE_NAMES) {
        int ret = 0;
        // Returns -4 when inputDir is not a directory; a missing databases subfolder gives an
        // empty list and a result of 0.
        if (!inputDir.isDirectory()) {
            ret = -4;
        } else {
            File databasesDir = new File(inputDir.getPath() + "/databases");
            File[] files = databasesDir.listFiles();
            if (files == null) {
                files = new File[0];
            }
            for (File file: files) {
                String fileName = file.getName();
                if (DATABASE_NAMES.contains(fileName)) {
                    String outputFilePath = outputDirPath + "/databases/" + fileName;
                    try {
                        FileUtility.copyFileByPath(file.getPath(), outputFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed copy sets 1, but the loop carries on, so the other listed files
                        // are still copied.
                        ret = 1;
                    }
                }
            }
        }
        return ret;
    }
}
