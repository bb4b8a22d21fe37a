/*
 * Builds the intent that a gadget tap launches. The real target is wrapped as an extra inside an
 * intent for DelayedIntentActivity, or for UnlockActivity when an unlock step is needed. When no
 * installed component can handle the target, the builders return null. createPendingIntent wraps
 * the result in a PendingIntent whose request code comes from the target. The extra keys written
 * here match the ones DelayedIntentActivity reads in onCreate.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.settings.PreferenceStore;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import java.util.List;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public final class DelayedIntentSender {
    private DelayedIntentSender() {
    }

    /**
     * Returns true when at least one activity, broadcast receiver or service matches the intent.
     * The weather browser action is accepted even with no match, and a null intent gives false.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        if (intent != null) {
            PackageManager pm = context.getPackageManager();
            List ri = pm.queryIntentActivities(intent, 0);
            boolean result = ri.size() > 0;
            ri = pm.queryBroadcastReceivers(intent, 0);
            if (ri.size() > 0) {
                result = true;
            }

            ri = pm.queryIntentServices(intent, 0);
            if (ri.size() > 0) {
                result = true;
            }

            if (!result && "jp.co.welrirel.android.environment.catcher.weather.ACTION_START_BROWSER"
                    .equals(intent.getAction())) {
                result = true;
            }

            return result;
        } else {
            return false;
        }
    }

    public static Intent createDelayedIntent(Context context, Intent targetIntent, String name, String text, RemoteViews views, String className, boolean needUnlock) {
        return buildDelayedIntent(context, targetIntent, name, text, views, className, needUnlock, false, "gadget");
    }

    private static Intent buildDelayedIntent(Context context, Intent targetIntent, String name, String text, RemoteViews views, String className, boolean needUnlock, boolean appendForceShow, String type) {
        // A null target skips the check and still yields a wrapper. It has no "intent" extra, so
        // DelayedIntentActivity just finishes without launching anything.
        if (targetIntent != null && !canHandleIntent(context, targetIntent)) {
            return null;
        } else {
            DebugLog.debugLog("DelayedIntentSender", "createDelayedPendingIntent(" + targetIntent + ")");
            PreferenceStore pref = new PreferenceStore(context);
            boolean unlockRequired = false;
            // The lite edition with live effect mode 0 forces the unlock path no matter what the
            // caller passed.
            if (EditionUtility.isLiteEdition(context) && pref.getLiveEffectMode() == 0) {
                unlockRequired = true;
            }
            Intent i;
            // The plain relay activity is chosen only when the library check fails and neither the
            // edition rule nor the caller asks for unlocking. On the unlock path, CLEAR_TOP
            // removes activities above an existing UnlockActivity in the task instead of stacking
            // a new one on top.
            if (!SystemServiceManager.checkLibraryAvailable(context) && !unlockRequired && !needUnlock) {
                i = new Intent(context, DelayedIntentActivity.class);
            } else {
                i = new Intent(context, UnlockActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            if (targetIntent != null) {
                i.putExtra("intent", targetIntent);
            }

            i.putExtra("name", name);
            i.putExtra("text", text);
            // force_show is always written, and createDelayedIntent passes false with the type
            // "gadget".
            i.putExtra("force_show", appendForceShow);
            i.putExtra("type", type);
            if (views != null) {
                i.putExtra("views", views);
            }

            if (className != null) {
                i.putExtra("class_name", className);
            }

            return i;
        }
    }

    public static Intent createSimpleDelayedIntent(Context context, Intent targetIntent, String name, String text, boolean needUnlock) {
        return createDelayedIntent(context, targetIntent, name, text, null, (String) null, needUnlock);
    }

    public static Intent createTypedDelayedIntent(Context context, Intent intent, String name, String text, boolean needUnlock, boolean appendForceShow, String type) {
        return buildDelayedIntent(context, intent, name, text, null, (String) null, needUnlock, appendForceShow, type);
    }

    static PendingIntent createPendingIntent(Context context, Intent intent, String name, String text, RemoteViews views, String className) {
        if (intent == null) {
            return null;
        } else if ("jp.co.welrirel.android.emopar.emomemo.action.GET_TAP".equals(intent.getAction())) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent delayed = createDelayedIntent(context, intent, name, text, views, className, false);
            // The request code is the hash of the target's URI form. Different targets therefore
            // get separate PendingIntents, while a repeated target reuses one whose extras
            // FLAG_UPDATE_CURRENT refreshes. A null wrapper gives null here too.
            return delayed != null ? PendingIntent.getActivity(context, intent.toUri(0).hashCode(), delayed, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null;
        }
    }
}
