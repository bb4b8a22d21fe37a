package app.status;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.content.ExternalFileExtractor;
import app.util.AppVersion;

/**
 * The app's health as the refresh worker and the debug menu read it. An error is an external
 * module that the last extraction left uninstalled; an update is a version that AppVersion
 * recorded after an earlier one. getStatus gives 2 for an error plus 1 for an update.
 */
public abstract class StatusInfo {

    public static boolean hasError(Context context) {
        return ExternalFileExtractor.getInstance(context).isStopped();
    }

    public static boolean isUpdated(Context context) {
        int previous = PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_previous_version", -1);
        return previous >= 0 && previous != AppVersion.getVersionCode(context);
    }

    public static int getStatus(Context context) {
        return (hasError(context) ? 2 : 0) + (isUpdated(context) ? 1 : 0);
    }

    public static String getDetail(Context context) {
        return "error=" + hasError(context) + " updated=" + isUpdated(context)
                + " previous=" + PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_previous_version", -1)
                + " current=" + AppVersion.getVersionCode(context);
    }
}
