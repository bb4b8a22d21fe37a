package app.download4;

/**
 * One entry of download.json's "file_list": a file name, its MD5 (null when the list gives none)
 * and what to do with it (add, update or delete).
 */
public class FileItem {
    private final String name;
    private final String hash;
    private final String action;

    public FileItem(String name, String hash, String action) {
        this.name = name;
        this.hash = hash;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return action;
    }
}
