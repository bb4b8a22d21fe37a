// Stand-in for google-api-client-android's GoogleAccountCredential (the library is not served):
// Google sign-in is not rebuilt here. It keeps the account and the scopes that the caller picks
// and hands the back-off to each request; no access token is fetched, so a request reaches the
// server unauthenticated.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private final Collection<String> scopes;
    private BackOff backOff;
    private String selectedAccountName;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, scopes);
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    public String getSelectedAccountName() {
        return selectedAccountName;
    }

    public void setSelectedAccountName(String accountName) {
        this.selectedAccountName = accountName;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (backOff != null) {
            request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(backOff));
        }
    }
}
