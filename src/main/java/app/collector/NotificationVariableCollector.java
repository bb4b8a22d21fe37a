/*
 * Exposes the stored per-app notification text as a string variable.
 */
package app.collector;

import android.content.Context;

import settings.AppPreferences;

public class NotificationVariableCollector extends AbstractDataCollector {

    private final Context context;

    NotificationVariableCollector(Context context) {
        this.context = context;

        addVariable(ValueType.String, "NotificationOfEachApp");
    }

    @Override
    void loadVariable(String key, String... args) {

        final AppPreferences prefs = AppPreferences.getInstance();
        if (key.equals("NotificationOfEachApp")) {

            // The value comes from the KeyNotificationOfEachApp preference, and the caller's args
            // are passed on to putString unchanged.
            putString("NotificationOfEachApp", prefs.getString("KeyNotificationOfEachApp"), args);
        }
    }
}
