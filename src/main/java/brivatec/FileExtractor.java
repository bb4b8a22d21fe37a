package brivatec;

import android.content.Context;

import app.util.DebugLog;

/**
 * Takes the status of an extraction of the content files that EmoparStateManager waits for before
 * it turns the services on (ExternalFileExtractor's codes: 0 nothing left to install, -1 a module
 * could not be installed) and reports a failed one.
 */
public class FileExtractor {
    private static final String TAG = "FileExtractor";

    public FileExtractor(Context context) {
    }

    public void extract(int status) {
        if (status != 0) {
            DebugLog.logError(TAG, "extraction failed: " + status);
        }
    }
}
