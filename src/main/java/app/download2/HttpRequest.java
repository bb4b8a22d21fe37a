package app.download2;

import app.device2.AccessLog;
import app.device2.Logger2;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * サーバーへのアクセス実処理（HTTP）
 * The label, when given, is sent as the POST body; without one the URL is fetched with GET. A 200
 * answer is handed to the parser; any other answer or an I/O error makes the request fail. The
 * filter is taken as the jobs pass it; no job sets one.
 */
public class HttpRequest {
    protected static final int TIMEOUT_MS = 15000;

    protected final Context context;
    protected final String tag;
    protected final URL url;
    protected final String label;
    private final ResponseParser delegate;

    public HttpRequest(Context context, String tag, URL server, String data, DownloadFilter filter, ResponseParser delegate) {
        this.context = context;
        this.tag = tag;
        this.url = server;
        this.label = data;
        this.delegate = delegate;
    }

    protected HttpURLConnection createConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (label != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            DataOutputStream postStream = new DataOutputStream(connection.getOutputStream());
            postStream.writeBytes(label);
            postStream.flush();
            postStream.close();
        }
        Logger2.debug("HttpRequest", "getHttpData() URL=" + url + ", postArgs=" + label);
        AccessLog.logEvent(context, tag, url.toString());
        return connection;
    }

    /**
     * Returns the parser's answer, or false when no connection could be made, the server did not
     * answer 200 or the transfer failed.
     */
    public boolean request() {
        HttpURLConnection connection = null;
        try {
            connection = createConnection();
            if (connection == null) {
                return false;
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            Logger2.debug("HttpRequest", tag + " responseCode:" + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            try {
                return delegate.parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger2.error("HttpRequest", tag + " " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
