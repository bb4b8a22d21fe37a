package app.webview;

import app.webkit.Feature;

public abstract class FeatureSupport {
    /**
     * Delegates the name lookup to Feature.isSupported unchanged.
     */
    public static boolean isSupported(String str) {
        return Feature.isSupported(str);
    }
}
