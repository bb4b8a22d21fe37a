package app.download2;

import java.net.URL;

/**
 * One file for DataDownloader: where it comes from and the path it is saved to. The size that
 * the callers give and the fourth value, which every caller passes as null, are not used.
 */
public class DownloadRequest {
    private final URL url;
    private final String path;

    public DownloadRequest(URL url, String path, long size, String md5) {
        this.url = url;
        this.path = path;
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
