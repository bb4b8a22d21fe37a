package app.webview;

import app.webkit.CompatBridge;
import app.webkit.Feature;
import app.webkit.SettingsAdapter;

import android.webkit.WebSettings;

public abstract class WebViewDarkMode {
    /**
     * Uses the framework WebSettings call when available, else the compat settings adapter. Throws
     * Feature.unsupported() when neither applies.
     */
    public static void setForceDark(WebSettings webSettings, int forceDarkMode) {
        Feature feature = Feature.FORCE_DARK;
        if (feature.isFrameworkSupported()) {
            webSettings.setForceDark(forceDarkMode);
        } else {
            if (!feature.isCompatSupported()) {
                throw Feature.unsupported();
            }
            getController(webSettings).setForceDark(forceDarkMode);
        }
    }

    /**
     * Only the compat path exists here; no framework call is tried.
     */
    public static void setDarkStrategy(WebSettings webSettings, int i) {
        if (!Feature.DARK_STRATEGY.isCompatSupported()) {
            throw Feature.unsupported();
        }
        getController(webSettings).setDarkStrategy(i);
    }

    private static SettingsAdapter getController(WebSettings webSettings) {
        return CompatBridge.getConverter().convertSettings(webSettings);
    }
}
