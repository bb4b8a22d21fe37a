/*
 * Restores listed files from a backup source into a target path and returns a status code.
 */
package app.dbbackup;

import java.io.File;
import java.util.List;

public interface RestoreStrategy {
	
	int restoreFromDirectory(File file, String path, List list);
}
