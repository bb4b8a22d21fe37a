/*
 * Chooses, per TLS connection attempt, the next spec in an ordered list that the socket supports,
 * and keeps a cursor so that a retry moves on to a later spec. configureSecureSocket picks and
 * applies a spec and notes whether another spec would still fit. connectionFailed flags later
 * attempts as fallback and says whether a retry is worthwhile, so the two calls alternate on one
 * instance.
 */
package app.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import app.platform.TlsPlatform;

public final class ConnectionSpecSelector {
    private boolean fallbackPossible;
    private boolean isFallback;
    private int nextModeIndex = 0;
    private final List connectionSpecs;

    public ConnectionSpecSelector(List connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * True when any spec at or after the cursor fits the socket; it is called after the cursor
     * advances, so it only looks past the chosen spec.
     */
    private boolean isCompatible(SSLSocket sSLSocket) {
        for (int i = this.nextModeIndex; i < this.connectionSpecs.size(); i++) {
            if (((ConnectionSpec) this.connectionSpecs.get(i)).isCompatible(sSLSocket)) {
                return true;
            }
        }
        return false;
    }

    public ConnectionSpec configureSecureSocket(SSLSocket sSLSocket) throws UnknownServiceException {
        ConnectionSpec connectionSpec;
        int size = this.connectionSpecs.size();
        int i = this.nextModeIndex;
        while (true) {
            if (i >= size) {
                connectionSpec = null;
                break;
            }
            connectionSpec = (ConnectionSpec) this.connectionSpecs.get(i);
            if (connectionSpec.isCompatible(sSLSocket)) {
                // Example: with specs A, B, C, where A is incompatible and B compatible, the
                // cursor becomes 2, so a retry starts at C.
                this.nextModeIndex = i + 1;
                break;
            }
            i++;
        }
        if (connectionSpec != null) {
            this.fallbackPossible = isCompatible(sSLSocket);
            TlsPlatform.instance.configure(connectionSpec, sSLSocket, this.isFallback);
            return connectionSpec;
        }
        throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + this.isFallback + ", modes=" + this.connectionSpecs + ", supported protocols=" + Arrays.toString(sSLSocket.getEnabledProtocols()));
    }

    public boolean connectionFailed(IOException iOException) {
        // This is set before the early return, so the next configure call passes fallback true
        // even when no retry is advised.
        this.isFallback = true;
        if (!this.fallbackPossible) {
            return false;
        }
        if (!(iOException instanceof ProtocolException)) {
            // When a retry is possible, this is true only for an SSLHandshakeException not caused
            // by a CertificateException, or for an SSLProtocolException; interrupts,
            // peer-verification failures, certificate failures and other IOExceptions give false.
            return ((iOException instanceof InterruptedIOException) || (((iOException instanceof SSLHandshakeException) && (iOException.getCause() instanceof CertificateException)) || (iOException instanceof SSLPeerUnverifiedException) || (!(iOException instanceof SSLHandshakeException) && !(iOException instanceof SSLProtocolException)))) ? false : true;
        }
        return false;
    }
}
