/*
 * Tracks whether the device is linked to appliances while started, reacting to three sources:
 * changes in the default shared preferences, push messages relayed as local broadcasts, and a
 * local screen-off broadcast. start first refreshes the linked flag from the stored link token. It
 * then registers the preference listener and the message receiver, and registers the screen-off
 * receiver only while the need-ch-enable preference is true. Preference changes can add or drop
 * the screen-off receiver, and that receiver removes itself after one use. stop undoes each
 * registration, and start and stop can each be repeated without registering anything twice.
 */
package app.appliance2;

import app.db.ApplianceStore;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the appliance link state in step with preference changes, pushed messages and screen-off
 * events, between start and stop.
 */
public class ApplianceMonitor {

    /**
     * Passed to every preference, broadcast and LoginHelperThread call; it is stored as given, not
     * converted to the application context.
     */
    private Context context;
    /**
     * Read and written only inside the two synchronized preference-listener methods, so this
     * object's monitor guards it.
     */
    private boolean registered;
    /**
     * Null exactly when no screen-off receiver is registered with LocalBroadcastManager; the
     * register and unregister methods rely on this as their only state.
     */
    private BroadcastReceiver screenOffReceiver = null;

    public ApplianceMonitor(@NonNull Context context) {
        this.context = context;
    }

    /**
     * With a stored link token, this runs the CHSTATUS step on a new LoginHelperThread and leaves
     * the linked flag to whatever that step writes; without a token, it marks the device unlinked
     * at once.
     */
    private void refreshStatus() {
        if (CocoroPrefs.hasLinkToken(context)) {
            new LoginHelperThread(context, LoginHelper.Step.CHSTATUS, 3, true).start();
        } else {
            ApplianceUtility.setLinkedStatus(context, false);
        }
    }

    /**
     * Kept in a field so the same instance is passed to both register and unregister;
     * SharedPreferences holds listeners only weakly and matches them by instance, so a lambda
     * created at each call would be collected or never removed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sp, key) -> ApplianceMonitor.this.onSharedPreferenceChanged(sp, key);

    private void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        onPreferenceChanged((key));
    }

    /**
     * Only two keys are acted on. When the link token key changes and no token remains, the linked
     * flag is cleared and ApplianceStore is emptied; a token being set does nothing here. When the
     * need-ch-enable key changes, the screen-off receiver is added or removed to match its new
     * value. The linked-flag write made here returns through this method under a key that matches
     * neither branch, so it does not loop.
     */
    private void onPreferenceChanged(String key) {
        DebugLog.debugLog("ApplianceMonitor", "onPreferenceChanged(" + key + ")");
        if (context.getString(R.string.preference_key_cocoro_link_token).equals(key)) {
            if (!CocoroPrefs.hasLinkToken(context)) {
                ApplianceUtility.setLinkedStatus(context, false);
                ApplianceStore.deleteAll(context);
            }
        }
        // This literal is the same key that ApplianceUtility reads in needsChEnable and writes in
        // setNeedChEnable.
        if ("preference_appliance_need_ch_enable".equals(key)) {
            if (ApplianceUtility.needsChEnable(context)) {
                registerScreenOffReceiver();
            } else {
                unregisterScreenOffReceiver();
            }
        }
    }

    /**
     * The registered flag keeps repeated start or stop calls from adding or removing the listener
     * twice.
     */
    private synchronized void registerPreferenceListener() {
        if (!registered) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.registerOnSharedPreferenceChangeListener(preferenceListener);
            registered = true;
        }
    }

    private synchronized void unregisterPreferenceListener() {
        if (registered) {
            registered = false;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    /**
     * Registers a one-shot receiver for the local screen-off action; a non-null field means one is
     * already registered, so repeated calls add nothing.
     */
    private synchronized void registerScreenOffReceiver() {
        DebugLog.debugLog("ApplianceMonitor", "registerScreenOffReceiver()");
        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    DebugLog.debugLog("ApplianceMonitor", "onReceive(" + intent.getAction() + ")");
                    // On a matching action, the CHENABLE step runs only if the flag is still set;
                    // then the flag is cleared and the receiver removes itself. Clearing the flag
                    // also reaches onPreferenceChanged, which calls unregisterScreenOffReceiver
                    // again, and the null check there makes that second call do nothing.
                    if (TextUtils.equals("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF", intent.getAction())) {
                        if (ApplianceUtility.needsChEnable(ApplianceMonitor.this.context)) {
                            new LoginHelperThread(ApplianceMonitor.this.context, LoginHelper.Step.CHENABLE, 1).start();
                        }
                        ApplianceUtility.setNeedChEnable(ApplianceMonitor.this.context, false);
                        unregisterScreenOffReceiver();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
            LocalBroadcastManager.getInstance(context).registerReceiver(screenOffReceiver, intentFilter);
        }
    }

    /**
     * Does nothing when no receiver is registered; resetting the field to null lets a later
     * registerScreenOffReceiver build a fresh receiver.
     */
    private synchronized void unregisterScreenOffReceiver() {
        DebugLog.debugLog("ApplianceMonitor", "unregisterScreenOffReceiver()");
        if (screenOffReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * The string extra carries either a plain keyword or a JSON object, and both forms are checked
     * for every message.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog("ApplianceMonitor", "onReceive(" + intent.getAction() + ")");
            if (TextUtils.equals("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_MSG_COCORO_HOME", intent.getAction())) {
                String msg = intent.getStringExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS");
                // These two keywords start LoginHelperThread with the ALLCLEAR or UNLINK step.
                // Such plain strings are not JSON, so the parse below then fails and only logs.
                if ("disable_link_token".equals(msg)) {
                    new LoginHelperThread(ApplianceMonitor.this.context, LoginHelper.Step.ALLCLEAR, 3, true).start();
                } else if ("expired_link_token".equals(msg)) {
                    new LoginHelperThread(ApplianceMonitor.this.context, LoginHelper.Step.UNLINK, 3, true).start();
                }
                try {
                    // A message such as {"behavior":"notify","data":{"info":"linked"}} sets the
                    // linked flag to true, and info "unlinked" sets it to false. Any other
                    // behavior or info leaves the flag unchanged, and a missing key throws
                    // JSONException, which is only logged.
                    JSONObject json = new JSONObject(msg);
                    if ("notify".equals(json.getString("behavior"))) {
                        JSONObject data = json.getJSONObject("data");
                        String info = data.getString("info");
                        if ("linked".equals(info)) {
                            ApplianceUtility.setLinkedStatus(ApplianceMonitor.this.context, true);
                        } else if ("unlinked".equals(info)) {
                            ApplianceUtility.setLinkedStatus(ApplianceMonitor.this.context, false);
                        }
                    }
                } catch (JSONException e) {
                    DebugLog.debugLog("ApplianceMonitor", "can not make JSONObject");
                }
            }
        }
    };

    /**
     * Refreshes the linked flag before listening, so the state is current even if no change
     * arrives afterwards. The message receiver is removed before being added because
     * LocalBroadcastManager would otherwise hold it twice after a second start and deliver each
     * message twice. Removing a receiver it does not hold does nothing.
     */
    public void start() {
        refreshStatus();
        registerPreferenceListener();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_MSG_COCORO_HOME"));
        // The flag persists in preferences, so it can already be true at start; the receiver is
        // then registered without waiting for a preference change.
        if (ApplianceUtility.needsChEnable(context)) {
            registerScreenOffReceiver();
        }
    }

    /**
     * Each step does nothing when its registration is already gone, so stop can run before start
     * or run twice.
     */
    public void stop() {
        unregisterPreferenceListener();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        unregisterScreenOffReceiver();
    }
}
