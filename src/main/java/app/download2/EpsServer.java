/*
 * Returns the server base URL from the eps.server.url system property when it is set and
 * non-empty, logging it; otherwise it returns a built-in default.
 */
package app.download2;

import app.device2.Logger2;

import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

public abstract class EpsServer {
    public static String getServerUrl() {
        String url = SystemPropertyReader.getString("eps.server.url");
        if (url != null && !url.isEmpty()) {
            Logger2.debug("EPS.SERVER.URL", url);
            return url;
        }
        return "https://server.example/epsv1/";
    }
}
