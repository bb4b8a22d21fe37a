package app.download2;

import java.net.URL;

/**
 * One file for DataDownloader: where it comes from and the path it is saved to, with the size
 * that the callers give and a fourth value that every caller passes as null.
 */
public class DownloadRequest {
    private final URL url;
    private final String path;
    private final long size;
    private final String md5;

    public DownloadRequest(URL url, String path, long size, String md5) {
        this.url = url;
        this.path = path;
        this.size = size;
        this.md5 = md5;
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
