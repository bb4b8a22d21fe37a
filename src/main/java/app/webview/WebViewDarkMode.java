/*
 * Sets WebView force-dark options, preferring the platform WebSettings method and otherwise going
 * through the androidx webkit adapter for the installed WebView.
 */
package app.webview;

import androidx.webkit.internal.WebSettingsAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import android.webkit.WebSettings;

public abstract class WebViewDarkMode {
    public static void setForceDark(WebSettings webSettings, int forceDarkMode) {
        WebViewFeatureInternal feature = WebViewFeatureInternal.FORCE_DARK;
        // Framework support wins; only when it is absent is the WebView provider asked, and if
        // neither supports the feature the call throws.
        if (feature.isSupportedByFramework()) {
            webSettings.setForceDark(forceDarkMode);
        } else {
            if (!feature.isSupportedByWebView()) {
                throw WebViewFeatureInternal.getUnsupportedOperationException();
            }
            getController(webSettings).setForceDark(forceDarkMode);
        }
    }

    public static void setDarkStrategy(WebSettings webSettings, int i) {
        // The strategy has no framework path, so only support by the WebView provider is checked.
        if (!WebViewFeatureInternal.FORCE_DARK_STRATEGY.isSupportedByWebView()) {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
        getController(webSettings).setForceDarkStrategy(i);
    }

    private static WebSettingsAdapter getController(WebSettings webSettings) {
        return WebViewGlueCommunicator.getCompatConverter().convertSettings(webSettings);
    }
}
