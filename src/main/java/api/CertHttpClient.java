/*
 * Opens HTTP or HTTPS requests for an Android app, presenting a client certificate from an
 * embedded PKCS12 keystore on HTTPS connections. requestUrl and requestUrlWithAgent first build a
 * fresh SSLContext through createSslContext, which unlocks the keystore with the password from
 * decodeKeystorePassword. They then send the request and return a StreamData holding either the
 * response stream with code 0, or a null stream with a negative error code. No state is kept
 * between calls; each call that passes the null checks rebuilds the SSL context.
 */
package api;

import android.content.Context;
import android.content.pm.PackageManager;

import app.advertising.BuildInfo;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated.
 */
public abstract class CertHttpClient {

    /**
     * Passes a null userAgent so the default agent prefix is used.
     */
    public static StreamData requestUrl(Context context, String url, String args) {
        return requestUrlWithAgent(context, url, args, null);
    }

    /**
     * On success returns StreamData(stream, 0) and leaves the connection open so the caller can
     * read the stream. Failures return a null stream with a negative code: -43 for a null context
     * or url, -4 for SSL setup failure, generic I/O errors or missing package info, -6 for a bad
     * URL or unknown host, -1 for a timeout, -2 for a refused connection, -47 for a protocol
     * error, and -403, -404 or -5 for FileNotFoundException.
     */
    public static StreamData requestUrlWithAgent(Context context, String url, String args, String userAgent) {

        HttpURLConnection conn = null;
        int httpResponseCode = 0;
        // Starts at -4 so that an SSL setup failure reports the generic code.
        long errCode = -4;

        if ((context == null) || (url == null)) {
            Logger2.debug("Common", "Some Contents are null");
            return new StreamData(null, -43L);
        }

        PackageManager pm = context.getPackageManager();

        SSLContext sslContext = createSslContext();
        if (sslContext == null) {
            return new StreamData(null, errCode);
        }

        try {
            URL serverUrl = new URL(url);

            conn = (HttpURLConnection) serverUrl.openConnection();

            // The client certificate is attached only to https URLs; plain http connections skip
            // it.
            if(conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // With a null agent the header reads like "SHCDL/1.2 (Linux; U; Android 13; <model>
            // Build/<code>)", where 1.2 is the app's versionName.
            if(userAgent == null) {
                userAgent = "SHCDL/";
            }

            conn.addRequestProperty(
                    "User-Agent",
                    userAgent
                    + pm.getPackageInfo(context.getPackageName(), 0).versionName
                    + " (Linux; U; Android "
                    + android.os.Build.VERSION.RELEASE + "; "
                    + android.os.Build.MODEL + " Build/"
                    + BuildInfo.getBuildCode() + ")"
            );

            // A null or empty args sends GET; only non-empty args sends POST with args as the
            // body.
            if (args == null) {
                conn.setRequestMethod("GET");
            } else if (!args.isEmpty()) {
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("GET");
            }

            // Allows 60 seconds for connecting and another 60 for each read.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            Logger2.debug("Common", "URL : " + url);
            Logger2.debug("Common", "args : " + args);

            if ((args != null) && (!args.isEmpty())) {
                DataOutputStream mRequest = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, so args must be ASCII or
                // already encoded.
                mRequest.writeBytes(args);
                mRequest.flush();
                mRequest.close();
            }

            // The status is read before getInputStream so the FileNotFoundException handler knows
            // it; if the failure happens earlier, it stays 0 and maps to -5.
            httpResponseCode = conn.getResponseCode();

            return new StreamData(conn.getInputStream(), 0L);

        } catch (MalformedURLException e) {
            Logger2.logException("Common","getDatafromServer : " + e.getClass().getName(), e);
            errCode = -6;
        } catch (SocketTimeoutException e) {
            Logger2.logException("Common","getDatafromServer : " + e.getClass().getName(), e);
            errCode = -1;
        } catch (FileNotFoundException e) {
            Logger2.logException("Common","getDatafromServer : " + e.getClass().getName(), e);
            conn.disconnect();
            if (httpResponseCode == 403)
                errCode = -403;
            else if (httpResponseCode == 404)
                errCode = -404;
            else
                errCode = -5;
        } catch (UnknownHostException e) {
            Logger2.logException("Common",e.getClass().getName(),e);
            errCode = -6;
        } catch (ProtocolException e) {
            Logger2.logException("Common",e.getClass().getName(),e);
            errCode = -47;
        } catch (ConnectException e) {
            Logger2.logException("Common",e.getClass().getName(),e);
            errCode = -2;
        } catch (IOException e) {
            Logger2.logException("Common","getDatafromServer : " + e.getClass().getName(), e);
            errCode = -4;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.logException("Common","getDatafromServer : " + e.getClass().getName(), e);
            errCode = -4;
        }

        // Releases the connection on every failure path; success returns earlier, so the stream
        // stays usable.
        if (conn != null)
            conn.disconnect();

        return new StreamData(null, errCode);
    }

    // PKCS12 client keystore (placeholder)
    private static final byte[] keystoreBytes = {};

    // The keystore password is built from the even positions of priKey XOR secKey.
    private static String decodeKeystorePassword() {

        // Even indexes 0 to 10 fill masked[0..5] and odd indexes 1 to 11 fill encoded[0..5]; for
        // example, index 7 goes to encoded[3].
        byte priKey[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte secKey[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte masked[] = new byte[6];
        byte encoded[] = new byte[6];

        for(int index = 0; index < priKey.length; index++) {
            if (index % 2 == 0) {
                masked[index / 2] = (byte) (secKey[index] ^ priKey[index]);
            } else {
                encoded[index / 2] = (byte) (secKey[index] ^ priKey[index]);
            }
        }

        // Only the six masked bytes become the password.
        try {
            return new String(masked, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the embedded keystore and wraps its key managers in a TLS context. Passing null trust
     * managers and a null random source selects the platform defaults, so servers are still
     * verified as usual. Any failure is logged and yields null, which the request method reports
     * as -4.
     */
    public static SSLContext createSslContext() {

        String kpasswd = decodeKeystorePassword();

        if(kpasswd == null) {
            return null;
        }

        char[] password = kpasswd.toCharArray();

        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(keystoreBytes), password);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            // The same password unlocks both the store and its private key.
            kmf.init(ks, password);

            KeyManager[] kms = kmf.getKeyManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");

            sslContext.init(kms, null, null);

            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        } catch (UnrecoverableKeyException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        } catch (KeyStoreException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        } catch (KeyManagementException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        } catch (FileNotFoundException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        } catch (CertificateException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        } catch (IOException e) {
            Logger2.logException("Common", e.getClass().getName(), e);
        }

        return null;
    }
}
