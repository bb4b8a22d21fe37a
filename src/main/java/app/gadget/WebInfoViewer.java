/*
 * Shows a web page in a full-screen overlay window that fades in, scrolls slowly down and fades
 * out. prepare inflates the web view and starts loading the URL; show adds the window and queues
 * the scroll start; dismiss fades the window out and removes it; destroy tears the web view down
 * and blocks prepare until resume. A main-looper Handler serialises scroll control: page start
 * pauses and rewinds, page finish resumes after scrollDelay, and dismiss stops. The dismissing,
 * hidden and static showing flags gate prepare, show and removeView.
 */
package app.gadget;

import app.device.NotificationIds;

import app.util.DebugLog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.overlay.RoundedWebView;

public class WebInfoViewer extends InfoViewer {

    /**
     * Set in show and cleared in removeView, so it is non-null only while the overlay is in the
     * window.
     */
    private WindowManager windowManager = null;
    private View childView = null;
    /**
     * The fading web_view_content frame inside childView; it has the same lifetime as
     * windowManager.
     */
    private FrameLayout container = null;
    /**
     * True from the start of the fade-out in dismiss until removeView runs; prepare and show
     * return early in the meantime.
     */
    private boolean dismissing = false;
    private boolean prepared = false;
    /**
     * True when no overlay window is attached; removeView does nothing while it is set.
     */
    private boolean hidden = true;
    /**
     * The URL as passed to prepare, before geo conversion. A repeat call with an equal URL reloads
     * nothing.
     */
    private String url = null;
    private ObjectAnimator scrollAnimator = null;
    /**
     * Set by message 3 and cleared by message 4, so message 1 from show cannot start scrolling
     * while a page is still loading.
     */
    private boolean paused = false;
    private boolean destroyed = false;
    private long scrollDelay;

    /**
     * Runs on the main thread. Code 1 starts scrolling unless paused; 2 cancels and rewinds; 3
     * pauses and then falls through to 2; 4 unpauses and starts scrolling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // scrollAnimator must already exist for messages 1 and 4. It is created at the
                    // end of prepare.
                    if (!paused) {
                        scrollAnimator.start();
                    }
                    break;
                case 3: // pause
                    paused = true;
                case 2: // stop (back to top)
                    if (scrollAnimator != null) {
                        scrollAnimator.cancel();
                    }
                    if (childView != null) {
                        RoundedWebView webView = childView.findViewById(R.id.web_view);
                        if (webView != null) {
                            // pageUp(true) jumps to the top of the page, so the next scroll run
                            // starts from the top.
                            webView.pageUp(true);
                        }
                    }
                    break;
                case 4:
                    paused = false;
                    scrollAnimator.start();
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    };

    public WebInfoViewer(Context context) {
        super(context);
    }

    /**
     * Stops loading, drops the cache and both clients, then destroys the web view. The callers
     * clear childView themselves.
     */
    private void destroyWebView() {
        if (childView != null) {
            WebView webView = childView.findViewById(R.id.web_view);
            webView.stopLoading();
            webView.clearCache(true);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
    }

    /**
     * convert a "geo:" uri to an https google maps url.
     */
    private String convertGeoUrl(String url) {
        // Expects the form q=lat,lng(label). For example, "geo:0,0?q=35.6,139.7(Tower)" splits
        // into q, 35.6, 139.7, Tower, "" and gives ll=35.6,139.7&q=Tower. Without a label the query
        // is empty; without q=lat,lng the geo uri is returned as it is, and prepare loads nothing.
        int start = url.indexOf("q=");
        if (start < 0) {
            return url;
        }
        String geoStr = url.substring(start, url.length());
        String results[] = geoStr.split("=|,|\\(|\\)", 5);
        if (results.length < 3) {
            return url;
        }
        String orgQuery = "";
        try {
            orgQuery = URLEncoder.encode(results.length > 3 ? results[3] : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        // results[1] and results[2] go into the URL unencoded.
        String newUrl = "https://maps.google.com/maps?ll=" + results[1] + "," + results[2] + "&q=" + orgQuery;
        DebugLog.debugLog("InfoChildViewerInternal",  "converted url:"+url);
        return newUrl;
    }

    /**
     * Scroll target in pixels at 125 dp per second over the 120000 ms animation. At density 2.0 it
     * gives 2 * 125 * 120 = 30000.
     */
    private int computeScrollDistance() {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (density * 125.0f * 120000.0f / 1000.0f);
    }

    /**
     * Called by prepare for each new URL; it resets prepared even when no view existed.
     */
    private void removeOldView() {
        prepared = false;
        if (childView != null) {
            DebugLog.debugLog("InfoChildViewerInternal", "remove old child view immediately");
            // removeView also clears the shown state, so the next show adds the new page.
            removeView();
            destroyWebView();
            childView = null;
        }
    }

    @Override
    public void destroy() {
        DebugLog.debugLog("InfoChildViewerInternal", "destroy()");
        // Removes the window first, while childView is still set, and then destroys the web view.
        removeView();
        prepared = false;
        destroyWebView();
        childView = null;
        // Clearing url lets a later prepare reload the same address.
        url = null;
        destroyed = true;
    }

    @Override
    public void dismiss() {
        DebugLog.debugLog("InfoChildViewerInternal", "dismiss()");

        // stop scrolling animation
        handler.removeMessages(1);
        // Sent before the guard, so scrolling stops and rewinds even when nothing is shown.
        handler.sendEmptyMessage(2);

        if (childView == null || dismissing || container == null || windowManager == null) {
            DebugLog.debugLog("InfoChildViewerInternal", "already dismissing, do nothing");
            return;
        }
        dismissing = true;
        DebugLog.debugLog("InfoChildViewerInternal", "set dissmiss animation");

        // Fades out over 300 ms. The overlay stays in the window until onAnimationEnd calls
        // removeView, which also clears dismissing.
        AlphaAnimation dissolve = new AlphaAnimation(1.0f, 0.0f);
        dissolve.setFillAfter(true);
        dissolve.setDuration(300);
        container.startAnimation(dissolve);

        dissolve.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                DebugLog.debugLog("InfoChildViewerInternal", "dissmiss animation end");
                removeView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void resume() {
        // Only resume clears destroyed. Until then, prepare ignores every call after destroy.
        destroyed = false;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void prepare(String url, long scrollDelay) {
        DebugLog.debugLog("InfoChildViewerInternal", "prepare(" + url + ")");

        // Stored before the early returns, so the next show uses this delay even when this call
        // loads nothing.
        this.scrollDelay = scrollDelay;

        if (destroyed) {
            DebugLog.debugLog("InfoChildViewerInternal", "already destroyed.");
            return;
        }

        if (dismissing) {
            DebugLog.debugLog("InfoChildViewerInternal", "is in dismissing");
            return;
        }

        // A repeat of the stored URL returns early. A different URL, including null, replaces the
        // current view.
        if (this.url != null && this.url.equals(url)) {
            DebugLog.debugLog("InfoChildViewerInternal", "url is not changed");
            return;
        }
        this.url = url;
        removeOldView();

        if (url == null) {
            DebugLog.debugLog("InfoChildViewerInternal", "url is null");
            return;
        }
        // convert geo uri to an https google maps url
        if (url.startsWith("geo:")) {
            url = convertGeoUrl(url);
        }

        // Only http(s) urls are loaded, after geo conversion. Anything else leaves childView null,
        // so show does nothing.
        if (!url.startsWith("http")) {
            DebugLog.debugLog("InfoChildViewerInternal", "url is not start with http");
            return;
        }

        // Inflated without a parent; show adds it straight to the window manager.
        childView = LayoutInflater.from(context).inflate(R.layout.layout_web_view_content, null);
        RoundedWebView webView = childView.findViewById(R.id.web_view);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // scale the page so that it fits the web view width
        WindowManager display = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point(0, 0);
        display.getDefaultDisplay().getRealSize(size);
        float displayWidth = size.x;
        float displayScale = context.getResources().getDisplayMetrics().density;
        float webViewWidth = context.getResources().getDimension(R.dimen.gadget_web_view_width);
        // Initial zoom in percent. A 720 px web view on a 1080 px wide display at density 3.0
        // gives (720 / 1080) * 3 * 100 = 200.
        int initialScale = (int)((webViewWidth / displayWidth) * displayScale * 100);

        DebugLog.debugLog("InfoChildViewerInternal", "setInitialScale : " + initialScale);
        webView.setInitialScale(initialScale);
        // Traffic counters are captured here and compared in onPageFinished, only for the log.
        long mobileTrafficBefore = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        long totalTrafficBefore = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();

        ProgressBar progressBar = childView.findViewById(R.id.web_view_progress);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DebugLog.debugLog("InfoChildViewerInternal", "onPageStarted");
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

                // Message 3 pauses and rewinds, so each new load starts unscrolled.
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DebugLog.debugLog("InfoChildViewerInternal", "onPageFinished");
                super.onPageFinished(view, url);

                long mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
                long totalTrafficAfter = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                DebugLog.debugLog("InfoChildViewerInternal", "traffic=" + (totalTrafficAfter - totalTrafficBefore) + "Byte(" + (mobileTraffic - mobileTrafficBefore) + "Byte), url=" + url);

                progressBar.setVisibility(View.GONE);
                // Message 4 clears paused and starts the scroll scrollDelay ms after the load
                // finishes.
                handler.sendEmptyMessageDelayed(4, scrollDelay);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                DebugLog.debugLog("InfoChildViewerInternal", "onPageCommitVisible");
                super.onPageCommitVisible(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this web view.
                return false;
            }
        });

        webView.loadUrl(url);

        // With a single value, the ObjectAnimator animates scrollY from its current value to the
        // computed distance over 120000 ms. Messages 1 and 4 start it.
        scrollAnimator = ObjectAnimator.ofInt(webView, "scrollY", computeScrollDistance()).setDuration(120000);
        prepared = true;
    }

    @Override
    public void show() {
        DebugLog.debugLog("InfoChildViewerInternal", "show()");

        // There is nothing to show when prepare loaded no http URL or when destroy has run.
        if (childView == null) {
            return;
        }

        if (dismissing) {
            DebugLog.debugLog("InfoChildViewerInternal", "dismissing is still in progress");
            return;
        }

        // showing is static, so any InfoViewer currently shown blocks this one.
        if (showing) {
            DebugLog.debugLog("InfoChildViewerInternal", "already showing");
            return;
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getRealSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        DebugLog.debugLog("InfoChildViewerInternal", "Width=" + screenWidth + ", Height=" + screenHeight);

        // The window covers the full real screen size, ignores touches and focus, and keeps the
        // screen on while attached.
        LayoutParams layoutParams = new LayoutParams(
        screenWidth, screenHeight,
        NotificationIds.INFO_WINDOW_TYPE,
        LayoutParams.FLAG_LAYOUT_INSET_DECOR |
        LayoutParams.FLAG_LAYOUT_NO_LIMITS |
        LayoutParams.FLAG_LAYOUT_IN_SCREEN |
        LayoutParams.FLAG_KEEP_SCREEN_ON |
        LayoutParams.FLAG_NOT_TOUCHABLE |
        LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.TOP;


        container = childView.findViewById(R.id.web_view_content);
        // Hidden while the window is added, then made visible with a 200 ms fade-in.
        container.setVisibility(View.INVISIBLE);
        windowManager.addView(childView, layoutParams);

        AlphaAnimation dissolve = new AlphaAnimation(0.0f, 1.0f);
        dissolve.setFillAfter(true);
        dissolve.setDuration(200);
        container.startAnimation(dissolve);
        container.setVisibility(View.VISIBLE);

        // Scrolling starts 500 ms plus scrollDelay after showing, and only if no page load has
        // paused it.
        handler.sendEmptyMessageDelayed(1, 500 + scrollDelay);
        DebugLog.debugLog("InfoChildViewerInternal", "show is done");
        showing = true;
        hidden = false;
    }

    public void removeView() {
        // Returns when nothing is attached, so a second call from dismiss, destroy or
        // removeOldView does nothing.
        if (hidden) {
            return;
        }

        // container is non-null here, because show assigns it before setting hidden to false.
        container.setVisibility(View.INVISIBLE);
        if (childView != null) {
            windowManager.removeView(childView);
            DebugLog.debugLog("InfoChildViewerInternal", "remove mInfoChildViewContent");
        }
        // Resets every show-related flag so that the next show adds the window again.
        container = null;
        windowManager = null;
        dismissing = false;
        showing = false;
        hidden = true;
    }
}
