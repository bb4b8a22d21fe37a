package valdenia;

import android.content.Context;
import android.content.Intent;

/**
 * The intent that takes the user back to the clock app after a voice alarm was set: its alarm
 * list, where the new alarm can be checked.
 */
public abstract class IntentLauncher {

    public static Intent getLaunchIntent(Context context) {
        return AlarmAppResolver.getShowAlarmsIntent(context);
    }
}
