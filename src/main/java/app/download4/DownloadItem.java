package app.download4;

/**
 * One entry of download.json's "download_list": the content it updates (its "name", under which
 * FileDownloadManager keeps the version), the folder it goes to under the data directory, its
 * version, the version a delta applies to ("target", -1 when none) and how it is applied ("type":
 * overwrite, delta or bulk_delta).
 */
public class DownloadItem {
    private final String name;
    private final String path;
    private final int version;
    private final int targetVersion;
    private final String downloadType;

    public DownloadItem(String name, String path, int version, int targetVersion, String downloadType) {
        this.name = name;
        this.path = path;
        this.version = version;
        this.targetVersion = targetVersion;
        this.downloadType = downloadType;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    /** The content type that FileDownloadManager matches against the downloaded file's type. */
    public String getType() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getVersion() {
        return version;
    }

    public int getTargetVersion() {
        return targetVersion;
    }

    public String getDownloadType() {
        return downloadType;
    }
}
