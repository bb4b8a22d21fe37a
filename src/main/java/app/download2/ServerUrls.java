package app.download2;

import app.device2.Logger2;

import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

/**
 * Addresses of the contents server, from which the list, text and data files of the gourmet,
 * spot, event and blacklist downloads come. As with EpsServer, a non-empty system property
 * overrides the built-in production address; staging is fixed.
 */
public abstract class ServerUrls {
    /**
     * The folder under which the list and text files lie.
     */
    public static String getBaseUrl(boolean staging) {
        if (staging) {
            return "https://staging.example/contents/";
        }
        String url = SystemPropertyReader.getString("contents.server.url");
        if (url != null && !url.isEmpty()) {
            Logger2.debug("CONTENTS.SERVER.URL", url);
            return url;
        }
        return "https://server.example/contents/";
    }

    /**
     * The folder of the data files that a list names.
     */
    public static String getFileBaseUrl(boolean staging) {
        return getBaseUrl(staging) + "data/";
    }
}
