/*
 * Answers whether a named WebView feature is supported by delegating to the internal androidx
 * webkit check.
 */
package app.webview;

import androidx.webkit.internal.WebViewFeatureInternal;

public abstract class FeatureSupport {
    public static boolean isSupported(String feature) {
        return WebViewFeatureInternal.isSupported(feature);
    }
}
