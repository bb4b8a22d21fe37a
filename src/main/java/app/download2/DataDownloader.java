package app.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.device2.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import kotlin.io.ByteStreamsKt;

/**
 * Downloads a batch of files on its own thread, one after another, and then tells the callback
 * each file's result (Boolean) under its index in the request array. The callback runs on the
 * thread that called start when that thread has a Looper, else on the download thread.
 */
public class DataDownloader {
    private final DownloadCallback callback;

    public DataDownloader(Context context, DownloadCallback callback) {
        this.callback = callback;
    }

    public void start(final DownloadRequest[] requests) {
        final Looper looper = Looper.myLooper();
        new Thread("DataDownloader") {
            @Override
            public void run() {
                final SparseArray results = new SparseArray();
                for (int i = 0; i < requests.length; i++) {
                    results.put(i, Boolean.valueOf(download(requests[i])));
                }
                if (callback == null) {
                    return;
                }
                if (looper == null) {
                    callback.onDownloadFinished(results);
                } else {
                    new Handler(looper).post(() -> callback.onDownloadFinished(results));
                }
            }
        }.start();
    }

    /**
     * Saves one file; a partial file is deleted and gives false.
     */
    private boolean download(DownloadRequest request) {
        File file = new File(request.getPath());
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        HttpURLConnection connection = null;
        boolean ok = false;
        try {
            connection = (HttpURLConnection) request.getUrl().openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
                ok = true;
            }
        } catch (IOException e) {
            Logger2.debug("DataDownloader", "download failed: " + request.getUrl() + " " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!ok) {
            file.delete();
        }
        return ok;
    }
}
