// Stand-in for google-api-client-android's UserRecoverableAuthIOException (the library is not
// served): an authorization failure that the user can resolve on the screen its intent opens.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public final Intent getIntent() {
        return intent;
    }
}
