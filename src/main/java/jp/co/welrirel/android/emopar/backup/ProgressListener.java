package jp.co.welrirel.android.emopar.backup;

/**
 * Receives the progress of a backup or restore run by BackupHelper and BackupStateManager: the
 * running counts while it goes on, and the final counts or result once it ends. Each caller gives
 * the two numbers its own meaning.
 */
public interface ProgressListener {
    void onProgress(int progress, int total);

    void onComplete(int progress, int total);
}
