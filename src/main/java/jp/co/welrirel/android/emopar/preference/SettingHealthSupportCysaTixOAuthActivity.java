/*
 * Runs an OAuth authorization-code login inside a WebView. onCreate loads the authorize URL built
 * from string resources, and the WebViewClient watches each navigation. A success redirect that
 * carries a code starts CysaTixTokenTask and shows the progress dialog. The token callback parses
 * the JSON reply, stores the tokens and an absolute expiry in the "TNTBLEMGR" preferences, turns
 * on auto upload, and calls onAuthFinished, which toasts and returns to the meter settings screen.
 * An error redirect goes straight to onAuthFinished(false), and onDestroy wipes the cache, history
 * and cookies.
 */
package jp.co.welrirel.android.emopar.preference;

import app.device.AppThemeKt;
import app.util.DebugLog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingHealthSupportCysaTixOAuthActivity extends AppCompatActivity {

    /**
     * OAuth認証画面
     */
    private WebView webView;

    /**
     * ダイアログ
     */
    private ProgressDialog progressDialog;

    /**
     * アクセストークン取得タスク
     */
    private CysaTixTokenTask tokenTask;

    /**
     * アクセストークン取得コールバック
     */
    private CysaTixTokenTask.TokenCallback tokenCallback = new CysaTixTokenTask.TokenCallback() {
        @Override
        public void onResult(int resultCode, String response) {
            // Stays false when the reply is not JSON or lacks any of the three keys. The
            // JSONException is swallowed, and the flow still finishes with the failure toast.
            boolean result = false;
            try {
                JSONObject json = new JSONObject(response); // "access_tokenがあれば、成功で進み、エラーが返ってきた場合失敗で帰る

                String accessToken = json.getString("access_token");
                // expires_in is in seconds and is stored as an absolute time in epoch ms; for
                // example, 3600 at a current time of 1,000,000 ms gives 4,600,000.
                long expiresIn = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
                String refreshToken = json.getString("refresh_token");
                // Both tokens are masked in the log; only the expiry is logged in plain form.
                String detail = "acc_token: <redacted>\n"
                        + "expires_in: " + expiresIn + "\n"
                        + "refresh_token: <redacted>";
                DebugLog.debugLog("SettingHealthSupportCysaTixOAuthActivity", detail);
                // The auto-upload flag goes to the default preferences and the tokens go to a
                // separate private file; both writes use apply(), so they are saved
                // asynchronously.
                PreferenceManager.getDefaultSharedPreferences(SettingHealthSupportCysaTixOAuthActivity.this)
                        .edit().putBoolean("preference_healthsupport_bodycompositionmeter_autoupload", true)
                        .apply();
                getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE).edit()
                        .putString("access_token", accessToken)
                        .putLong("expires_in", expiresIn)
                        .putString("refresh_token", refreshToken)
                        .apply();
                // Set only after both preference writes have been queued.
                result = true;
            } catch (JSONException e) {
            }
            // WebViewのキャッシュを削除
            webView.clearCache(true);
            // Backキーで戻る前のページを残さないために履歴もFlashする
            webView.clearHistory();
            // Runs on both outcomes and closes the screen.
            onAuthFinished(result);
        }
    };

    /**
     * Clears cookies.
     */
    public static void clearCookies(Context context) {
        String TAG="SettingHealthSupportCysaTixOAuthActivity";
        DebugLog.debugLog(TAG, "Using clearCookies code for API >=" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP));
        CookieManager cookieManager=CookieManager.getInstance();
        // A null callback means no wait for the removal; flush then writes the cookie store to
        // disk.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * OAuth認証終了通知
     */
    private void onAuthFinished(boolean result) {
        // Dismiss works whether or not the dialog was ever shown; the error-redirect path never
        // shows it.
        progressDialog.dismiss();
        Toast.makeText(this,
                result ? 2131887634 : 2131887633,
                Toast.LENGTH_LONG).show();
        // CLEAR_TOP returns to an existing settings activity and closes the screens above it.
        startActivity(new Intent(this, SettingHealthSupportBodyCompositionMeterActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(2131887632);
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
        setContentView(2131558434);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(2131887688));

        // Setup web view.
        webView = (WebView)findViewById(2131363205);
        // The login page needs JavaScript; SetJavaScriptEnabled is suppressed for this line.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Code redirects start the token exchange and error redirects report failure. /sp/
            // pages and mailto links open outside. Other cysatix.jp hosts stay in the
            // WebView, and everything else is blocked.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.debugLog("SettingHealthSupportCysaTixOAuthActivity", "shouldOverrideUrlLoading!: " + url);
                if(url != null) {
                    if(url.startsWith("https://www.cysatix.jp/success.html?code=")) {
                        // アクセストークン取得へ
                        tokenTask = new CysaTixTokenTask(SettingHealthSupportCysaTixOAuthActivity.this, tokenCallback);
                        // The task is given a fixed-offset tail of the redirect URL and reports to
                        // tokenCallback.
                        tokenTask.execute(new String[]{url.substring(46)});
                        // ダイアログ表示
                        progressDialog.show();
                    } else if(url.startsWith("https://www.cysatix.jp/success.html?error=")) {
                        // 認証拒否の場合は通知
                        onAuthFinished(false);
                    } else {
                        // 外部サイトへ飛ばない
                        try {
                            if (url.contains("://www.cysatix.jp/sp/") || url.startsWith("mailto:")) {
                                // The page is handed to another app, and true is then returned so
                                // the WebView does not load it.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else if (new URL(url).getAuthority().endsWith("cysatix.jp")) {
                                // Returning false lets the WebView load pages whose authority ends
                                // in cysatix.jp.
                                return false;
                            }
                        } catch (MalformedURLException e) {
                        }
                    }
                    // Consumes every other URL, including malformed ones, so the WebView stays on
                    // its current page.
                    return true;
                }
                // A null URL is left to the WebView's default handling.
                return false;
            }
        });

        // 閉じるボタンがおされた場合
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A page that closes its own window also closes this screen.
                finish();
            }
        });

        // 認証画面を開く
        String url = getString(2131886824)
                + "?client_id=" + getString(2131886821)
                + "&redirect_uri=" + getString(2131886823)
                + "&scope=set_innerscan&response_type=code";


        // The query is joined without encoding, so the resource values are sent exactly as stored;
        // response_type=code makes the provider redirect back with a code.
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Backキー押下で戻る
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            // Back walks the WebView history first and only leaves the screen when there is no
            // earlier page.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // WebViewのキャッシュを削除
        webView.clearCache(true);
        // Backキーで戻る前のページを残さないために履歴もFlashする
        webView.clearHistory();
        // Cookies are cleared as well, so the next visit starts with no signed-in session.
        clearCookies(this);
    }
}
