// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException (the library
// is not served): Play services are missing or out of date; the status code is
// GoogleApiAvailability's, for its error dialog.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(String message, int connectionStatusCode, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public final int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
