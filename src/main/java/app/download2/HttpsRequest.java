/*
 * Opens the HTTP connection for the HttpRequest superclass and sends the request body before
 * returning the connection. createConnection returns null when HttpHelper gives no SSL context or
 * the app's own package info cannot be read. Otherwise it sets timeouts, gzip and a User-Agent
 * built from the app version, Android release, device model and build code. If label is set, it
 * posts the label with the stored token or the advertising ID attached. The caller then reads the
 * response from the returned connection.
 */
package app.download2;

import app.advertising.AdvertisingId;
import app.advertising.BuildInfo;
import app.device2.AccessLog;
import app.device2.Logger2;
import app.util.EventLogger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * サーバーへのアクセス実処理（HTTPS）
 */
public class HttpsRequest extends HttpRequest {

    // プライベートメンバー宣言
    private String token = null;
    /**
     * Any change through setRequestMethod must come before createConnection. setRequestMethod on
     * the connection fails once getOutputStream below has connected it.
     */
    private String requestMethod = "POST";

    /**
     * HttpsRequestクラスのコンストラクタ
     * @param context Context
     * @param tag 業務ログ出力用タグ
     * @param server サーバーアドレス
     * @param data パラメータ
     * @param filter フィルター
     * @param delegate 通信結果受信クラスのインスタンス
     */
    public HttpsRequest(Context context, String tag, URL server, String data, DownloadFilter filter, ResponseParser delegate) {
        super(context, tag, server, data, filter, delegate);
    }

    /**
     * HttpRequestクラスのcreateConnectionメソッド
     * @throws IOException サーバーとの通信時、エラーが生じた。
     * @return HttpURLConnection HTTP接続
     */
    @Override
    protected HttpURLConnection createConnection() throws IOException {
        SSLContext sc = HttpHelper.createSslContext(context);

        if (sc == null) {
            Logger2.debug("HttpsRequest", "SSL Context fail.");
            return null;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);

        connection.setRequestProperty("Accept-Encoding", "gzip");

        // A plain http URL yields a connection that is not HttpsURLConnection, so no socket
        // factory is set for it.
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory sf = SslSocketFactories.createSocketFactory(sc);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
        }

        connection.addRequestProperty("User-Agent",
                "EmoPar/" + pi.versionName
                        + " (Linux; U; Android " + Build.VERSION.RELEASE
                        + "; " + Build.MODEL + " Build/" + BuildInfo.getBuildCode() + ")");

        connection.setRequestMethod(requestMethod);

        String params = "";
        // ログ出力用パラメータ（トークンは伏せる）
        String logParams = "";
        if (this.label != null) {
            // A label starting with "{" is sent unchanged as the body, with no token. Any other
            // label gets a token appended: for example "a=1" is sent as "a=1&token=<id>" and
            // logged as "a=1&token=***".
            if (this.label.startsWith("{")) {
                params = this.label;
                logParams = params;
            } else {
                String id = this.token;
                // A token given through setToken takes precedence; the advertising ID is fetched
                // only when none was set.
                if (id == null) {
                    id = AdvertisingId.getAdvertisingId(context);
                }
                params = this.label + "&" + "token=" + id;
                logParams = this.label + "&" + "token=***";
            }
            connection.setDoOutput(true);
            DataOutputStream postStream = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low 8 bits of each char. Getting the output stream
            // connects the request, so the body is on its way before the connection is returned.
            postStream.writeBytes(params);

            postStream.flush();
            postStream.close();
        }

        String urlString = url.toString();
        Logger2.debug("HttpsRequest", "getHttpData() URL=" + urlString + ", postArgs=" + logParams);
        EventLogger.logMessage("[HttpsRequest] URL=" + urlString + ", postArgs=" + logParams);
        AccessLog.logEvent(context, this.tag, urlString);

        return connection;
    }

    public void setToken(String token) {
        this.token = token;
    }

    protected void setRequestMethod(String method) {
        this.requestMethod = method;
    }
}
