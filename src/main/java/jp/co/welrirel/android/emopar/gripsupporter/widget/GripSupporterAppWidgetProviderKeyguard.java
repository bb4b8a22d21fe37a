/*
 * Keeps a keyguard widget in step with the app's settings. When the widget is enabled or disabled,
 * it records the state under key_appwidget_enable and shows or cancels a settings notification.
 * Each update pushes one RemoteViews to every given widget id, either the lite gadget layout or a
 * clock view.
 */
package jp.co.welrirel.android.emopar.gripsupporter.widget;

import app.util.DebugLog;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetManager;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

import widget.SettingNotifier;
import widget.WidgetClockViewsBuilder;

import settings.AppPreferences;

public class GripSupporterAppWidgetProviderKeyguard extends AppWidgetProvider {

    /**
     * Reconciles the notification with the stored Emopar switch. The lite edition returns before
     * any notification work.
     */
    private void syncKeyguardWidget(Context context, boolean hasEnabledWidget) {

        if ( EditionUtility.isLiteEdition(context) ) return;

        Context applicationContext = context.getApplicationContext();
        SettingNotifier notifier = new SettingNotifier();
        PreferenceStore preferenceStore = new PreferenceStore(applicationContext);
        boolean enabled = preferenceStore.isEmoparEnabled();
        // A mismatch shows a notification carrying the widget state. For example, if the widget is
        // removed (false) while the switch is on (true), a notification is shown with false.
        // Matching states clear any earlier notification.
        if (enabled != hasEnabledWidget) {
            notifier.showNotification(applicationContext, hasEnabledWidget);
        } else {
            notifier.cancelNotification(applicationContext);
        }
    }

    @Override
    public void onDisabled(Context context) {

        DebugLog.debugLog("GripSupporterAppWidgetProviderKeyguard", "onDisabled");
        super.onDisabled(context);
        SystemServiceManager.setContext(context);

        syncKeyguardWidget(context, false);

        AppPreferences appPreference = AppPreferences.getPreferences();
        // The flag is written even in the lite edition, because only the notification step returns
        // early.
        appPreference.putBoolean("key_appwidget_enable", false);
    }

    @Override
    public void onEnabled(Context context) {

        DebugLog.debugLog("GripSupporterAppWidgetProviderKeyguard", "onEnabled");
        super.onEnabled(context);
        SystemServiceManager.setContext(context);

        syncKeyguardWidget(context, true);

        AppPreferences appPreference = AppPreferences.getPreferences();
        appPreference.putBoolean("key_appwidget_enable", true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager aManager,
            int[] arrayId) {
        super.onUpdate(context, aManager, arrayId);
        SystemServiceManager.setContext(context);
        RemoteViews gadgetKeyguardLite;
        // The lite layout is inflated as it is. Otherwise a clock view is built with three null
        // inputs and 0.
        if (GadgetManager.isLiteGadgetViewerEnabled()) {
            gadgetKeyguardLite = new RemoteViews(context.getPackageName(), R.layout.appwidget_gadget_keyguard_lite);
        } else {
            RemoteViews gadgetKeyguard = new WidgetClockViewsBuilder(context).buildViews(null, null, null, 0);
            gadgetKeyguardLite = gadgetKeyguard;
        }
        // One call sends the same views to every id in arrayId.
        aManager.updateAppWidget(arrayId, gadgetKeyguardLite);
    }
}
