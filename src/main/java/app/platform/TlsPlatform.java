package app.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;

/**
 * Applies a connection spec to a TLS socket: its TLS versions and cipher suites, kept to those
 * that the socket has enabled. A null list in the spec leaves the socket's own list.
 */
public class TlsPlatform {
    public static final TlsPlatform instance = new TlsPlatform();

    public void configure(ConnectionSpec spec, SSLSocket socket, boolean isFallback) {
        List<String> protocols = new ArrayList<>(Arrays.asList(socket.getEnabledProtocols()));
        if (spec.tlsVersions() != null) {
            List<String> wanted = new ArrayList<>();
            for (TlsVersion version : spec.tlsVersions()) wanted.add(version.javaName());
            protocols.retainAll(wanted);
        }
        List<String> suites = new ArrayList<>(Arrays.asList(socket.getEnabledCipherSuites()));
        if (spec.cipherSuites() != null) {
            List<String> wanted = new ArrayList<>();
            for (CipherSuite suite : spec.cipherSuites()) wanted.add(suite.javaName());
            suites.retainAll(wanted);
        }
        // A retry after a failed handshake tells the server so, where the socket supports it.
        String scsv = "TLS_FALLBACK_SCSV";
        if (isFallback && Arrays.asList(socket.getSupportedCipherSuites()).contains(scsv)) {
            suites.add(scsv);
        }
        socket.setEnabledProtocols(protocols.toArray(new String[0]));
        socket.setEnabledCipherSuites(suites.toArray(new String[0]));
    }
}
