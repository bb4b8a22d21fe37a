package jp.co.welrirel.android.emopar.preference;

import android.net.Uri;

/**
 * The URI that observers of the app's settings watch. A change of the policy agreement, the enable
 * flag or a restore of the settings is notified on it.
 */
public final class PreferenceProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.preference");

    private PreferenceProvider() {
    }
}
