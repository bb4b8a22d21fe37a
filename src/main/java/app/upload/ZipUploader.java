package app.upload;

import android.content.Context;

import app.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the entries of a source and POSTs the archive, with the header's fields as request headers,
 * to each server in turn until one accepts it. Runs on its own thread; progress (0-100, by the
 * bytes read) and the result go to the listener.
 */
class ZipUploader extends Thread {
    interface UploadSource {
        long getTotalBytes();

        /** The next entry to write, or null when all are written. */
        EntrySource nextEntry();

        int size();
    }

    static class EntrySource {
        final ZipEntry entry;
        final InputStream stream;
        final long length;

        EntrySource(ZipEntry entry, InputStream stream, long length) {
            this.entry = entry;
            this.stream = stream;
            this.length = length;
        }
    }

    interface UploadListener {
        void onProgress(int progress);

        void onResult(UploadResult ret, String path, String msg);
    }

    private final UploadHeader header;
    private final UploadSource source;
    private final URI[] servers;
    private final UploadListener listener;
    private boolean consumed;

    ZipUploader(UploadHeader header, UploadSource source, URI[] servers, UploadListener listener, Context context) {
        this.header = header;
        this.source = source;
        this.servers = servers;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (source.size() == 0) {
            listener.onResult(UploadResult.NO_UPLOAD_FILE, "", "no file to upload");
            return;
        }
        for (URI server : servers) {
            try {
                if (send(server)) {
                    listener.onResult(UploadResult.FINISH, server.toString(), null);
                    return;
                }
            } catch (IOException e) {
                DebugLog.logError("ZipUploader", server + ": " + e);
            }
            if (consumed) {
                break;
            }
        }
        listener.onResult(UploadResult.CANNOT_SEND, "", "no server took the upload");
    }

    private boolean send(URI server) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) server.toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "application/zip");
        for (Map.Entry<String, String> field : header.getFields().entrySet()) {
            connection.setRequestProperty(field.getKey(), field.getValue());
        }
        long total = Math.max(1, source.getTotalBytes());
        long sent = 0;
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(connection.getOutputStream())) {
            EntrySource entry;
            consumed = true;
            while ((entry = source.nextEntry()) != null) {
                try {
                    zip.putNextEntry(entry.entry);
                    int n;
                    while ((n = entry.stream.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                        sent += n;
                        listener.onProgress((int) Math.min(100, sent * 100 / total));
                    }
                    zip.closeEntry();
                } finally {
                    entry.stream.close();
                }
            }
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        return code / 100 == 2;
    }
}
