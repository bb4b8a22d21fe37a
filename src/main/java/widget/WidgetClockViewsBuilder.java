package widget;

import app.util.AlarmScheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

import jp.co.welrirel.android.emopar.R;

/**
 * 
 * Build clock gadget views.
 * 
 */
public class WidgetClockViewsBuilder extends ViewsBuilder {

    /**
     * @param context The current context.
     */
    public WidgetClockViewsBuilder(Context context) {
        super(context);
    }

    /**
     * Returns the intent that opens the clock app.
     */
    private Intent getClockIntent(Context context) {
        // default
        Intent result = AlarmScheduler.getDefaultClockIntent(context);

        try {
            // Uses reflection on a hidden platform class. Any failure, such as a missing class, no
            // Context constructor or a failing call, is caught and the default intent is kept.
            Class<?> klass = Class
                    .forName("com.android.internal.widget.LockPatternUtils");

            Object tempClass = klass.getConstructor(Context.class)
                    .newInstance(context);

            // Every method with this name is invoked with no arguments, and a later match
            // overwrites an earlier one. A null result is kept as null.
            for (Method m : klass.getDeclaredMethods()) {
                if (m.getName().equals("getIntentForClockAppWidget")) {
                    result = (Intent) m.invoke(tempClass);
                }
            }
        } catch (Exception ex) {
            Log.d(getTag(), "LockPatternUtils is not found");
        }

        return result;
    }

    /**
     * Creates a new {@code RemoteViews} from the current configuration.
     *
     * @param gadgetView the current gadgetView from the caller, may be null.
     * @return a valid {@code RemoteViews}.
     */
    @Override
    public RemoteViews buildViews(RemoteViews gadgetView, PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent, int currentGadget) {
        // Ignores gadgetView and both voice intents, and never returns null.
        Intent clockIntent = getClockIntent(context);

        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.view_clock_gadget);
        // A null clock intent leaves the button without a click action.
        remoteView.setOnClickPendingIntent(R.id.btn_clock, clockIntent != null
                ? PendingIntent.getActivity(context, 0, clockIntent,
                        PendingIntent.FLAG_IMMUTABLE)
                : null);
        bindNextAlarm(context, remoteView);

        return remoteView;
    }

    /**
     * Returns a string representing the tag of this class.
     * 
     * @return a string representing the tag of this class.
     */
    public String getTag() {
        return "WidgetClockViewsBuilder";
    }
}
