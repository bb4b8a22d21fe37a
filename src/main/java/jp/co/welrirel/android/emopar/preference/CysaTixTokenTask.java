/*
 * Each execute call makes one authorization-code exchange. doInBackground builds a URL-encoded
 * form from string resources and the first argument, POSTs it and reads the whole response body.
 * onPostExecute then hands the stored status and that body to the callback on the main thread. The
 * status is kept in a field because doInBackground can return only the body.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.welrirel.android.emopar.R;

/**
 * Trades the health service's OAuth code (SettingHealthSupportCysaTixOAuthActivity) for its
 * tokens: a form POST of the code, client id and redirect address to the token address, off the
 * main thread. The callback gets the HTTP status (-1 without an answer) and the body, the JSON
 * that holds access_token, expires_in and refresh_token.
 */
class CysaTixTokenTask extends AsyncTask<String, Void, String> {

    interface TokenCallback {
        void onResult(int resultCode, String response);
    }

    private final Context context;
    private final TokenCallback callback;
    /**
     * Stays -1 when no status is read, for example when opening the connection or writing the form
     * throws.
     */
    private int resultCode = -1;

    CysaTixTokenTask(Context context, TokenCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... codes) {
        // Uri.Builder is used only for its encoding: getEncodedQuery joins the key=value pairs
        // with & and percent-encodes each value, so "a b" becomes "a%20b". Only codes[0] is read,
        // so execute needs at least one argument.
        String form = new Uri.Builder()
                .appendQueryParameter("client_id", context.getString(R.string.cysatix_client_id))
                .appendQueryParameter("redirect_uri", context.getString(R.string.cysatix_redirect_uri))
                .appendQueryParameter("code", codes[0])
                .appendQueryParameter("grant_type", "authorization_code")
                .build().getEncodedQuery();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.cysatix_token_url)).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                resultCode = connection.getResponseCode();
                // For statuses of 400 and up the body is on the error stream. getErrorStream can
                // return null, and the null check in the loop then gives an empty body.
                try (InputStream in = resultCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int count;
                    while (in != null && (count = in.read(buf)) > 0) {
                        body.write(buf, 0, count);
                    }
                    return body.toString("UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure becomes an empty body, and resultCode keeps whatever was set before
            // the failure.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onResult(resultCode, response);
    }
}
