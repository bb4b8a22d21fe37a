/*
 * Broadcast receiver that, when preference_tormevan_on is set in the default shared preferences,
 * clears it and shows the TormeVan notification with true. The completion log line is written on
 * every broadcast.
 */
package app.debug;

import app.notification.NotificationHelper;
import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SvaReleaseReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("preference_tormevan_on", false)) {
            // apply() updates the in-memory value at once and persists it in the background, so
            // onReceive doesn't block.
            preferences.edit().putBoolean("preference_tormevan_on", false).apply();
            NotificationHelper.showTormeVanNotification(context, true);
        }
        DebugLog.logInfo("SVAReleaseReceiver", "Release SVA done!");
    }
}
