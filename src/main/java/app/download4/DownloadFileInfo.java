/*
 * Holds the metadata of one downloadable package (type, hash, version, URL and size) and derives
 * its local file name from the URL once, at construction; no field changes afterwards.
 */
package app.download4;

public class DownloadFileInfo {

    private String type;
    private String hash;
    private int version;
    private long size;
    private String url;
    private String fileName;

    public DownloadFileInfo(String type, String hash, int version, String url, long size) {
        fileName = parseFileName(url);
        this.type = type;
        this.hash = hash;
        this.version = version;
        this.url = url;
        this.size = size;
    }

    /**
     * Cuts off any query, then keeps the text after the last "/", so "/a/b/pkg.zip?k=v" gives
     * "pkg.zip"; a URL with no "/" is kept whole and a null URL gives a null name.
     */
    private String parseFileName(String url) {
        String fileName = null;
        if (url != null) {
            int index = url.indexOf("?");
            if (index == -1) {
                fileName = url.substring(url.lastIndexOf("/") + 1);
            } else {
                fileName = url.substring(0, index);
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            }
        }
        return fileName;
    }

    public String getHash() {
        return hash;
    }

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }
}
