/*
 * Posts a payload as an HTTPS form to the API endpoint string resource, authorised by an access
 * token kept in the private preferences file TNTBLEMGR, and passes the final status code and body
 * to an optional callback. The caller sets the payload with withData and then executes run, which
 * blocks on network I/O and so belongs on a worker thread. Before each attempt run calls
 * refreshAccessToken when the stored expiry has passed, and a 401 on the first attempt triggers
 * one more refresh and a retry. refreshAccessToken writes the new tokens and expiry back to the
 * same preferences file that run reads.
 */
package app.cysatix;

import app.device.ZipDecryptor;

import app.util.DebugLog;

import jp.co.welrirel.android.emopar.R;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CysaTixUploadRunnable implements Runnable {

    public interface UploadCallback {
        /**
         * Called at most once per run: after a 200, after any other non-401 code, or after a
         * second 401. responseInfo holds the body only for 200 and is empty otherwise, and nothing
         * is called when run returns early or stops on an IOException.
         */
        void onResponse(int responseCode, String responseInfo);
    }

    /**
     * Sent as the data form field; stays null until withData sets it.
     */
    private String payload;
    private final Context context;
    private final UploadCallback callback;

    public CysaTixUploadRunnable(Context ctx, UploadCallback callback) {
        this.context = ctx;
        this.callback = callback;
        this.payload = null;
    }

    /**
     * Joins each entry as key=value with & between pairs, URL-encoding both sides in UTF-8, so a
     * key x with value a b becomes x=a+b. Keys and values must be Strings or the casts throw, and
     * HashMap iteration means the field order in the body is not fixed.
     */
    private String toFormEncoded(Map params) throws UnsupportedEncodingException {
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        for (Object entrySetObj : params.entrySet()) {
            Map.Entry entrySet = (Map.Entry)entrySetObj;
            if (first)
                first = false;
            else
                buffer.append("&");
            buffer.append(URLEncoder.encode((String) entrySet.getKey(), "UTF-8"));
            buffer.append("=");
            buffer.append(URLEncoder.encode((String) entrySet.getValue(), "UTF-8"));
        }
        return buffer.toString();
    }

    /**
     * Exchanges the stored refresh token for a new token set. Only a 200 with a parseable body
     * updates preferences; any other status or a JSON error leaves the stored tokens unchanged and
     * returns normally, while network failures propagate as IOException.
     */
    private void refreshAccessToken(String refreshToken) throws IOException {
        HttpsURLConnection urlConnection = null;
        try {

            StringBuilder buffer = new StringBuilder();
            URL url = new URL(context.getString(R.string.token_url));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The client secret is held as an encrypted string resource and is read through
            // ZipDecryptor.decryptString just for this request.
            String deobfuscatedClientSecret = ZipDecryptor.decryptString(context, context.getString(R.string.hp_client_secret_encrypted));
            Map fields = new HashMap();
            fields.put("client_id", context.getString(R.string.hp_client_id));
            fields.put("client_secret", deobfuscatedClientSecret);
            fields.put("redirect_uri", context.getString(R.string.hp_redirect_uri));
            fields.put("refresh_token", refreshToken);
            fields.put("grant_type", "refresh_token");
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(toFormEncoded(fields));
            writer.flush();
            // The whole form is written and closed before getResponseCode, which then waits for
            // the server's answer.
            writer.close();
            os.close();

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();

                try {
                    JSONObject json = new JSONObject(buffer.toString());
                    String acc_token = json.getString("access_token");
                    // The server gives expires_in in seconds from now; it is stored as an absolute
                    // time in epoch milliseconds so run can compare it with currentTimeMillis,
                    // e.g. 3600 becomes now plus 3,600,000.
                    long expires_in = System.currentTimeMillis() + (json.getLong("expires_in") * 1000);
                    // If any of the three fields is missing, getString or getLong throws
                    // JSONException, caught below, and nothing is saved.
                    String refresh_token = json.getString("refresh_token");

                    DebugLog.debugLog("CysaTixUploadRunnable", "token refreshed\nexpires_in: "+expires_in);

                    // Same preferences file that run reads. apply() updates the in-memory values at
                    // once, so run's next getString sees the new token before the disk write
                    // finishes.
                    context.getSharedPreferences("TNTBLEMGR",Context.MODE_PRIVATE)
                            .edit()
                            .putString("access_token", acc_token)
                            .putLong("expires_in", expires_in)
                            .putString("refresh_token", refresh_token)
                            .apply();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public CysaTixUploadRunnable withData(String data) {
        this.payload = data;
        return this;
    }

    @Override
    public void run() {
        HttpsURLConnection urlConnection = null;
        try {
            SharedPreferences shPrefs = context.getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE);

            //Start the output process
            boolean finished = false;
            // Only a 200 appends to this, so every other outcome reports an empty string.
            String buffer = "";
            // A 401 on the first attempt refreshes the token and retries once
            for (int attempt = 0; !finished; attempt++) {
                // All three keys must exist, otherwise run returns without sending anything or
                // calling the callback; the check repeats on each attempt.
                if (!(shPrefs.contains("access_token") && shPrefs.contains("refresh_token") && shPrefs.contains("expires_in"))) {
                    return;
                }
                // If the refresh fails, the old token stays stored and the request below still
                // goes out with it.
                if (shPrefs.getLong("expires_in", -1) <= System.currentTimeMillis()) {
                    //If expires in is less than now -> then refresh ACCESS_TOKEN
                    refreshAccessToken(shPrefs.getString("refresh_token", null));
                }

                String access_token = shPrefs.getString("access_token", null);
                if (access_token == null || access_token.isEmpty()) {
                    return;
                }
                URL url = new URL(context.getString(R.string.api_url));
                // Releases the previous attempt's connection before the retry opens a new one; the
                // finally block releases the last one.
                if (urlConnection != null)
                    urlConnection.disconnect();
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Map fields = new HashMap();
                fields.put("access_token", access_token);
                fields.put("data", this.payload);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(toFormEncoded(fields));
                writer.flush();
                writer.close();
                os.close();

                int response = urlConnection.getResponseCode();
                if (response == 200) {
                    //200 - OK
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        buffer += currentLine;
                    }
                    finished = true;
                } else if (response == 401) {
                    //401 - Unauthorized
                    if (attempt == 0) {
                        refreshAccessToken(shPrefs.getString("refresh_token", null));
                    } else {
                        finished = true;
                    }
                } else {
                    buffer = "";
                    finished = true;
                }

                if (finished) {
                    if (callback != null) {
                        callback.onResponse(response, buffer);
                    }
                }
            }//End of attempt loop
        }
        catch (IOException e) {
            // An IOException from the upload or from a refresh ends the run here without invoking
            // the callback.
            e.printStackTrace();
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
