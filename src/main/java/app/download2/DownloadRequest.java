package app.download2;

import java.net.URL;

/**
 * One file for DataDownloader: where it comes from, the path it is saved to, the room it needs,
 * and the MD5 (FileUtility.md5 form) it must have, or null to take it as it comes.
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

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }
}
