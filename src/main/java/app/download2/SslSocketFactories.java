/*
 * Returns the SSL context's own socket factory, which HttpsRequest installs on its HTTPS
 * connections.
 */
package app.download2;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS接続用SSLソケットクラス
 */
public abstract class SslSocketFactories extends SSLSocketFactory {

    static SSLSocketFactory createSocketFactory(SSLContext sc) {
        return sc.getSocketFactory();
    }
}
