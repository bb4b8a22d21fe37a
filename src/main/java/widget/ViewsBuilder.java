package widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;

/**
 * 
 * Builds RemoteViews for the widget.
 * 
 */
public class ViewsBuilder {
    
    /**
     * The context.
     */
    protected Context context;

    /**
     * @param context
     *            The context.
     */
    public ViewsBuilder(Context context) {
        this.context = context;
    }

    /**
     * Creates the layout to be used in building the remote views.
     * 
     * @return The remote views layout.
     */
    protected RemoteViews createLayout() {
        return new RemoteViews(context.getPackageName(),
                R.layout.layout_nav_all_buttons);
    }

    /**
     * Creates a new {@code RemoteViews} from the current configuration.
     * 
     * @param gadgetView
     *            the current gadgetView from the caller, may be null.
     * @param gadgetNum
     *            number of gadgets.
     * @return the views, or null if gadgetView is null.
     */
    public RemoteViews buildViews(
            RemoteViews gadgetView,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent,
            int gadgetNum) {

        // Checked before any work; subclasses that call this pass the null on as nothing to show.
        if (gadgetView == null) {
            return null;
        }

        // Subclass hook. GadgetOnlyViewsBuilder advances its state inside it, so it must run
        // exactly once per build.
        RemoteViews views = createLayout();
        bindNextAlarm(context, views);

        // fewer than 2 gadgets: hide prev/next buttons
        if (gadgetNum >= 2) {
            views.setViewVisibility(R.id.btn_gadget_prev, View.VISIBLE);
            views.setViewVisibility(R.id.btn_gadget_next, View.VISIBLE);

            // Both use request code 0 but different actions, so they remain distinct
            // PendingIntents.
            views.setOnClickPendingIntent(
                    R.id.btn_gadget_prev,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent("jp.co.welrirel.android.gripsupporeter.intent.action.request_prev_gadget"),
                            PendingIntent.FLAG_IMMUTABLE));
            views.setOnClickPendingIntent(
                    R.id.btn_gadget_next,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent("jp.co.welrirel.android.gripsupporeter.intent.action.request_next_gadget"),
                            PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setViewVisibility(R.id.btn_gadget_prev, View.INVISIBLE);
            views.setViewVisibility(R.id.btn_gadget_next, View.INVISIBLE);
        }

        // Goes through the overridable hook, so subclasses that bind nothing leave the voice
        // buttons without actions.
        bindClickActions(views, voiceMemoIntent, voiceCallIntent);

        // Clears whatever the layout already holds in the container, so it ends up with exactly
        // this gadget.
        views.removeAllViews(R.id.gadget_container);
        views.addView(R.id.gadget_container, gadgetView);

        return views;
    }

    void bindNextAlarm(Context context, RemoteViews views) {
        // "E HH:mm" gives the short weekday in the default locale plus 24-hour time, e.g. Mon
        // 07:30.
        String alarmTimeFormat = "E HH:mm";
        DateFormat df = new SimpleDateFormat(alarmTimeFormat, Locale.getDefault());
        String hoursMinutes = "";
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Null when no alarm clock is scheduled; GONE then frees the label's space.
        AlarmManager.AlarmClockInfo aci = am.getNextAlarmClock();
        if (aci != null) {
            Date alarmDate = new Date(aci.getTriggerTime());
            hoursMinutes = df.format(alarmDate);

            if (!TextUtils.isEmpty(hoursMinutes)) {
                // next_alarm is a format string that takes the formatted time as its argument.
                views.setTextViewText(R.id.nextalarm_time,
                        context.getString(R.string.next_alarm, hoursMinutes));
                views.setViewVisibility(R.id.nextalarm_time, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.nextalarm_time, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.nextalarm_time, View.GONE);
        }
    }

    /**
     * Binds click actions, icons and text colors of the voice memo and
     * voice call buttons.
     * 
     * @param views
     *            The {@code RemoteViews} to attach click actions to.
     * @param voiceMemoIntent
     *            PendingIntent correspond to voice memo button. null if
     *            disabled.
     * @param voiceCallIntent
     *            PendingIntent correspond to voice call button. null if
     *            disabled.
     */
    protected void bindClickActions(
            RemoteViews views,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent) {

        // Each branch sets the click action, icon and text color, so a rebuild fully replaces the
        // previous enabled or disabled look. The disabled branch passes null as the click intent.
        if (voiceCallIntent != null) {
            views.setOnClickPendingIntent(R.id.view_voice_call, voiceCallIntent);
            views.setImageViewResource(R.id.img_voice_call,
                    R.drawable.btn_nav_call);
            views.setTextColor(R.id.txt_voice_call,
                    ContextCompat.getColor(context,
                            R.color.widget_nav_button_txt_color));
        } else {
            views.setOnClickPendingIntent(R.id.view_voice_call, null);
            views.setImageViewResource(R.id.img_voice_call,
                    R.drawable.btn_nav_call_u);
            views.setTextColor(R.id.txt_voice_call, ContextCompat.getColor(context, R.color.dark_4a4b4c
                    ));
        }
        if (voiceMemoIntent != null) {
            views.setOnClickPendingIntent(R.id.view_voice_memo,
                    voiceMemoIntent);
            views.setImageViewResource(R.id.img_voice_memo,
                    R.drawable.btn_nav_memo);
            views.setTextColor(R.id.txt_voice_memo,
                    ContextCompat.getColor(context,
                            R.color.widget_nav_button_txt_color));
        } else {
            views.setOnClickPendingIntent(R.id.view_voice_memo, null);
            views.setImageViewResource(R.id.img_voice_memo,
                    R.drawable.btn_nav_memo_u);
            views.setTextColor(R.id.txt_voice_memo, ContextCompat.getColor(context, R.color.dark_4a4b4c
                    ));
        }
    }
}
