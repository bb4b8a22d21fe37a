/*
 * Runs a single POST on its own thread to a base URL plus a path and hands the response text to a
 * callback. The static server type is chosen at class load from the production flag and changed
 * through setServerType. Both places also set the messaging service's default environment to
 * match. A non-empty system property overrides the base URL. run holds a lock shared by all
 * instances, so only one request runs at a time. The callback gets null when no SSL context is
 * available, the joined body on HTTP 200, and an empty string on any other status or a caught
 * exception.
 */
package app.download2;

import app.advertising.BuildInfo;
import app.device2.ProductFlags;
import app.device2.Logger2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

/**
 * サーバへのアクセス処理
 */
public class ServerAccessHelper extends Thread {

    // パブリックメンバー宣言
    // インターフェース
    public interface ResultCallback {
        /**
         * Called on the helper's own thread, inside the class-wide lock, after the connection has
         * been disconnected.
         */
        void onResult(String result);
    }

    // サーバタイプ
    public enum ServerType {
        PRODUCTION("production"),
        STAGING("staging"),
        DEVELOP("develop");

        /**
         * Lowercase text returned by toString and written to the debug log by setServerType.
         */
        private String label;

        private ServerType(String s) {
            label = s;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // プライベート定数宣言
    private final int TIMEOUT_MS = 15000;    // タイムアウト時間

    // プライベート変数宣言
    private static final Object LOCK = new Object();

    private Context context;
    private String path;
    /**
     * Stays null with the three-argument constructor, in which case run posts an empty body.
     */
    private String postBody = null;
    private ResultCallback callback;

    /**
     * Shared by all instances and read by getBaseUrl at the start of each run. A change therefore
     * affects only requests whose run starts afterwards.
     */
    private static ServerType serverType;   // サーバタイプ

    // ビルド種別に応じて初期サーバタイプを決定
    static {
        // Runs once at class load. DEVELOP is never chosen here and is reachable only through
        // setServerType.
        if (ProductFlags.isProductionMode()) {
            serverType = ServerType.PRODUCTION;
            EnvFirebaseMessagingService.setDefaultEnvironment(EnvFirebaseMessagingService.Environment2.PRODUCTION);
        } else {
            serverType = ServerType.STAGING;
            EnvFirebaseMessagingService.setDefaultEnvironment(EnvFirebaseMessagingService.Environment2.STAGING);
        }
    }

    /**
     * コンストラクタ
     * @param context Context
     * @param path アクセス先パス
     * @param callback 結果通知先
     */
    public ServerAccessHelper(Context context, String path, ResultCallback callback) {
        super();
        this.context = context;
        this.path = path;
        this.callback = callback;
    }

    /**
     * コンストラクタ
     * @param context Context
     * @param path アクセス先パス
     * @param postBody POSTデータ
     * @param callback 結果通知先
     */
    public ServerAccessHelper(Context context, String path, String postBody, ResultCallback callback) {
        super();
        this.context = context;
        this.path = path;
        this.postBody = postBody;
        this.callback = callback;
    }

    /**
     * ベースURL取得処理
     * @return ベースURL
     */
    private String getBaseUrl() {
        // A non-empty system property points the members server elsewhere (its stand-in on this
        // machine), as EpsServer does it for the EPS server.
        String url = SystemPropertyReader.getString("members.server.url");
        // An empty value is treated the same as a missing one and falls through to the server
        // type.
        if (url != null && !url.isEmpty()) {
            return url;
        }
        // This initial value is the same as the PRODUCTION case. The switch replaces it for each
        // of the three constants.
        String baseUrl = "https://server.example";
        switch (serverType) {
            case PRODUCTION:
                baseUrl = "https://server.example";
                break;
            case STAGING:
                baseUrl = "https://staging.server.example";
                break;
            case DEVELOP:
                baseUrl = "https://develop.server.example";
                break;
        }
        return baseUrl;
    }

    /**
     * サーバタイプ取得処理
     * @return サーバタイプ
     */
    public static ServerType getServerType() {
        return serverType;
    }

    /**
     * サーバタイプ設定処理
     * @param serverType サーバタイプ
     */
    public static void setServerType(ServerType serverType) {
        // serverType must be non-null: both toString here and the switch below dereference it.
        Logger2.debug("ServerAccessHelper", "setServerType:" + serverType.toString());
        ServerAccessHelper.serverType = serverType;
        switch (ServerAccessHelper.serverType) {
            case PRODUCTION:
                EnvFirebaseMessagingService.setDefaultEnvironment(EnvFirebaseMessagingService.Environment2.PRODUCTION);
                break;
            case STAGING:
                EnvFirebaseMessagingService.setDefaultEnvironment(EnvFirebaseMessagingService.Environment2.STAGING);
                break;
            case DEVELOP:
                EnvFirebaseMessagingService.setDefaultEnvironment(EnvFirebaseMessagingService.Environment2.DEVELOP);
                break;
        }
    }

    /**
     * スレッド開始処理
     */
    @Override
    public void run() {
        // LOCK is static, so a second helper's run waits until the first has finished, including
        // its callback.
        synchronized (LOCK) {
            super.run();
            String resultJson = "";
            HttpURLConnection conn = null;
            try {
                String urlString = getBaseUrl() + this.path;
                Logger2.debug("ServerAccessHelper", urlString);
                URL url = new URL(urlString);
                // SSL接続設定
                SSLContext sc = null;
                sc = HttpHelper.createSslContext(this.context);

                if (sc == null) {
                    Logger2.error("ServerAccessHelper", "SSL Context fail.");
                    // This failure is the only one reported as null. The return still passes
                    // through the finally block, where conn is null.
                    callback.onResult(null);
                    return;
                }

                // The built-in base URLs are https; a set one may be plain http.
                conn = (HttpURLConnection) url.openConnection();
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
                }
                // User-Agent設定
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                StringBuilder ua = new StringBuilder();
                ua.append("EmoPar/");
                ua.append(pinfo.versionName);
                ua.append(" (Linux; U; Android ");
                ua.append(Build.VERSION.RELEASE);
                ua.append("; ");
                ua.append(Build.MODEL);
                ua.append(" Build/");
                ua.append(BuildInfo.getBuildCode());
                ua.append(")");
                conn.addRequestProperty("User-Agent", ua.toString());

                // Timeouts, method and headers must be set before connect, because
                // HttpURLConnection rejects these changes once connected.
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // 接続
                conn.connect();
                Logger2.debug("ServerAccessHelper", "connected");
                // POST実行
                String content = "";
                if (this.postBody != null) {
                    content = this.postBody;
                }
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // getBytes uses the platform default charset.
                byte[] bytes = content.getBytes();
                out.write(bytes, 0, bytes.length);
                out.flush();
                out.close();

                int responseCode = conn.getResponseCode();
                Logger2.debug("ServerAccessHelper", "responseCode:" + responseCode);
                // Any status other than 200 leaves resultJson as "" and the body unread.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so the lines are joined without
                        // newlines: a body of "{" and "\"a\":1}" on two lines becomes "{\"a\":1}".
                        resultJson += line;
                    }
                    reader.close();
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                // An IOException during the read leaves whatever lines were already appended in
                // resultJson, and that partial text is passed on.
                e.printStackTrace();

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // The callback runs after the connection has been released and while LOCK is still
            // held.
            callback.onResult(resultJson);
        }
    }

}
