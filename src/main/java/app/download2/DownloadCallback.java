package app.download2;

import android.util.SparseArray;

/**
 * Told when a batch of file downloads has finished, with each file's result under its request id.
 */
public interface DownloadCallback {
    void onDownloadFinished(SparseArray results);
}
