/*
 * Provides a settings screen that links the device to an appliance cloud account, shows the link
 * state in the switch summary and lists the types of registered appliances. Turning the switch on
 * or off calls LoginHelper. Its StatusListener callbacks set linkStatus and call refreshUi, which
 * posts every widget change through handler. When the state is on, refreshUi calls
 * fetchAppliances, and the ApplianceConnector callbacks fill the summary. The flags
 * progressShowing and updating, changed by beginProgress and endProgress, stop a second request
 * while one is running and keep one progress dialog on screen. A timeout alarm closes that dialog,
 * and needsRefresh makes onResume check the link again after creation or after leaving for the
 * appliance list.
 */
package jp.co.welrirel.android.emopar.preference;

import app.appliance.Appliance2;
import app.appliance.ApplianceConnector;
import app.appliance2.ApplianceUtility;
import app.device.VoiceUtility;
import app.settings.HomeAppInstallDialog;
import app.util.DebugLog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;

public class SettingApplianceFragment extends
    PreferenceFragmentCompat {

    private static final String TAG = "SettingApplianceActivity";

    private AlarmManager alarmManager;
    private PendingIntent timeoutIntent;
    private Context context;
    private Handler handler;
    private LoginHelper cocoroLinker;
    private CocoroHomePreference cocoroHomePreference;
    private SwitchPreferenceCompat applianceSwitch;
    private ProgressDialog progressDialog;
    /**
     * Set by beginProgress and cleared by endProgress. While it is true, startLink, stopLink,
     * refreshLinkStatus and fetchAppliances return without starting anything, and
     * onAppliancesLoaded only applies results while it is still true.
     */
    private boolean progressShowing = false;
    /**
     * True between ApplianceConnector's request start and its result. While it is set,
     * dismissProgressDialog leaves the dialog, the receiver and the alarm in place.
     */
    private boolean updating = false;
    /**
     * Set at creation and by openApplianceList, and cleared by onResume after it checks the link
     * state once.
     */
    private boolean needsRefresh = false;
    /**
     * Set when the user turns the switch on. The first successful CHENABLE that finds the link
     * active runs the voice hint step and clears it.
     */
    private boolean loginPending = false;
    /**
     * Values of linkStatus. refreshUi maps each one to a switch summary and, for some of them, to
     * the enabled state of the home preference.
     */
    private static final int STATUS_UNCHECKED = 0;
    private static final int STATUS_OFF = 1;
    private static final int STATUS_ON = 2;
    private static final int STATUS_OFFLINE = -1;
    private static final int STATUS_ERROR = -2;
    private int linkStatus = STATUS_UNCHECKED;

    /**
     * Runs when the alarm set in showProgressDialog fires, 600000 ms (10 minutes) after the dialog
     * is shown. It clears updating as well, because otherwise dismissProgressDialog would keep the
     * dialog open. Unregistering may fail with IllegalArgumentException because
     * dismissProgressDialog unregisters the same receiver, so that exception is ignored in both
     * places.
     */
    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressShowing = false;
            updating = false;
            try {
                SettingApplianceFragment.this.context.unregisterReceiver(timeoutReceiver);
            } catch (IllegalArgumentException e) {
                // 未登録の場合は無視する
            }
            endProgress();
        }
    };

    /**
     * Receives the callbacks for the appliance list request made in fetchAppliances.
     */
    private ApplianceConnector.ApplianceListener applianceListener = new ApplianceConnector.ApplianceListener() {
        @Override
        public void onRequestStarted(ApplianceConnector.ApiRequest request) {
            DebugLog.debugLog(TAG, request.toString() + " start");
            updating = true;
            beginProgress();
        }

        @Override
        public void onRequestResult(ApplianceConnector.ApiRequest request, int response) {
            DebugLog.debugLog(TAG, request.toString() + " end:" + response);
            updating = false;
            endProgress();
            // A non-zero response counts as a failure. linkStatus becomes STATUS_ERROR, and
            // refreshUi shows the error summary while leaving the home preference unchanged.
            if (response != 0) {
                linkStatus = STATUS_ERROR;
                refreshUi();
            }
        }

        @Override
        public void onAppliancesLoaded(int response, List appliances) {
            DebugLog.debugLog(TAG, "onResult:" + appliances.size());
            // Results are applied and stored through ApplianceUtility only while progressShowing
            // is still set. If endProgress has already run, for example after the timeout or
            // onPause, the list is dropped.
            if (progressShowing) {
                updateApplianceList(appliances);
                ApplianceUtility.setRegisteredList(context, appliances);
            }
        }
    };

    private Preference.OnPreferenceChangeListener mOnApplianceChangeListener
        = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch on from STATUS_UNCHECKED opens the login activity with
                // request code 1, and onActivityResult continues from there. In any other state
                // the link starts at once. Returning true lets the switch take the new value, and
                // refreshUi later sets it again from ApplianceUtility.isLinked.
                if (newValue instanceof Boolean) {
                    if ((boolean) newValue) {
                        loginPending = true;
                        if (linkStatus == STATUS_UNCHECKED) {
                            Intent intent = new Intent();
                            intent.setClass(context, CocoroIDLoginActivity.class);
                            intent.putExtra("from", CocoroIDLoginActivity.LoginEntryPoint.APPLIANCE
                                    .ordinal());
                            startActivityForResult(intent, 1);
                        } else {
                            startLink();
                        }
                    } else {
                        stopLink();
                    }
                }
                return true;
            }
        };


    private Preference.OnPreferenceClickListener onHomePreferenceClick = preference -> {
        openApplianceList();
        return false;
    };

    /**
     * Opens the support FAQ page in a browser. If no activity can handle the intent, a toast is
     * shown instead.
     */
    private Preference.OnPreferenceClickListener onCorrespondingClick = preference -> {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://support.example/faq/#faq_aiot"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.sales_url_toast_message,
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    };

    /**
     * Receives the results of each LoginHelper step. Together these callbacks decide linkStatus
     * and when the progress dialog ends.
     */
    private LoginHelper.StatusListener linkListener = new LoginHelper.StatusListener() {

        @Override
        public void onStepStart(LoginHelper.Step step) {
            DebugLog.debugLog(TAG, step.toString() + " start");
            beginProgress();
        }

        @Override
        public void onStepResult(LoginHelper.Step step, int response) {
            DebugLog.debugLog(TAG, step.toString() + " end:" + response);
            // If CHENABLE finishes while the need-enable flag is set, the flag is cleared and a
            // status request follows at once, without calling endProgress. The response code is
            // not checked in this case.
            if (step == LoginHelper.Step.CHENABLE && ApplianceUtility.needsChEnable(context)) {
                ApplianceUtility.setNeedChEnable(context, false);
                cocoroLinker.requestChStatus();
                return;
            }
            endProgress();
            if (response != 0) {
                linkStatus = STATUS_ERROR;
                refreshUi();
                return;
            }
            // After a successful enable, a confirmed link loads the appliances. On the first
            // login, if voice is not supported, it also shows a hint and turns on the greet
            // default. An unconfirmed link sets the need-enable flag, opens the appliance list and
            // unchecks the switch. Because openApplianceList sets needsRefresh, the next onResume
            // reaches refreshLinkStatus, which calls enableLink again while the flag is set.
            if (step == LoginHelper.Step.CHENABLE) {
                if (ApplianceUtility.isLinked(context)) {
                    fetchAppliances();
                    if (loginPending) {
                        if (!VoiceUtility.isSupported(getContext())) {
                            handler.post(() -> {
                                Toast.makeText(getContext(), R.string.greet_voice_dont_use_hint,
                                        Toast.LENGTH_LONG).show();
                            });
                            VoiceUtility.setGreetMoreTalkDefault(getContext(), true);
                        }
                        loginPending = false;
                    }
                } else {
                    ApplianceUtility.setNeedChEnable(context, true);
                    openApplianceList();
                    postApplianceChecked(false);
                }
            } else if (step == LoginHelper.Step.CHDISABLE) {
                linkStatus = STATUS_OFF;
            }
            refreshUi();
        }

        @Override
        public void onStatusResult(LoginHelper.Step step, boolean enabled) {
            DebugLog.debugLog(TAG, step.toString() + " linked:" + enabled);
            // While the need-enable flag is still set, a CHENABLE status result is ignored and
            // linkStatus keeps its previous value.
            if (step == LoginHelper.Step.CHENABLE && ApplianceUtility.needsChEnable(context)) {
                return;
            }
            linkStatus = enabled ? STATUS_ON : STATUS_OFF;
        }
    };

    /**
     * The alarm's immutable broadcast carries the same action that showProgressDialog registers
     * timeoutReceiver for, so the two strings must stay equal. Handler() is bound to the looper of
     * the thread running this method. Setting needsRefresh here makes the first onResume check the
     * link. The home preference is enabled only when a link token is stored.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        context = getContext();
        handler = new Handler();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        timeoutIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("jp.co.welrirel.android.emopar.preference.appliance.ACTION_TIMEOUT_ALARM"),
                PendingIntent.FLAG_IMMUTABLE);
        cocoroLinker = new LoginHelper(context, linkListener);
        needsRefresh = true;

        addPreferencesFromResource(R.xml.preference_appliance);

        applianceSwitch = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("preference_appliance_on");
        applianceSwitch.setOnPreferenceChangeListener(mOnApplianceChangeListener);
        cocoroHomePreference = (CocoroHomePreference) getPreferenceScreen().findPreference("preference_appliance_cocorohome");
        cocoroHomePreference.setOnPreferenceClickListener(onHomePreferenceClick);
        cocoroHomePreference.setEnabled(CocoroPrefs.hasLinkToken(context));
        Preference corresponding =
                getPreferenceScreen().findPreference("preference_appliance_corresponding");
        corresponding.setOnPreferenceClickListener(onCorrespondingClick);
    }

    /**
     * Only a cancelled login, with request code 1, turns the switch back off. Any other result
     * sets the state from the stored token, for example STATUS_OFF when a token exists, and then
     * calls startLink.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            applianceSwitch.setChecked(false);
        } else {
            linkStatus = CocoroPrefs.hasLinkToken(context) ? STATUS_OFF : STATUS_UNCHECKED;
            startLink();
        }
    }

    /**
     * updating is cleared first so that the posted dismissProgressDialog really closes the dialog
     * and cancels the alarm.
     */
    @Override
    public void onPause() {
        super.onPause();
        updating = false;
        endProgress();
    }

    /**
     * Without a link token, the state is reset to unchecked and stored locally as unlinked, with
     * no network call. With a token, the state is requested from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            if (!CocoroPrefs.hasLinkToken(context)) {
                linkStatus = STATUS_UNCHECKED;
                ApplianceUtility.setLinkedStatus(context, false);
                refreshUi();
            } else {
                refreshLinkStatus();
            }
            needsRefresh = false;
        }
    }

    /**
     * When offline, STATUS_OFFLINE is shown. While a request is running, nothing happens.
     * Otherwise a pending enable is run again if the need-enable flag is set, or else the current
     * status is requested.
     */
    private void refreshLinkStatus() {
        if (!isNetworkConnected()) {
            linkStatus = STATUS_OFFLINE;
            refreshUi();
            return;
        }

        if (progressShowing) {
            DebugLog.debugLog(TAG, "getLinkStatus is already called");
            return;
        }

        if (ApplianceUtility.needsChEnable(context)) {
            cocoroLinker.enableLink();
        } else {
            cocoroLinker.requestChStatus();
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Runs on the handler thread and does nothing when no dialog exists. While updating is set,
     * the dialog, the receiver and the alarm all stay. Otherwise all three are removed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            DebugLog.debugLog(TAG, "ProgressDialog dismiss");
            if (updating) {
                DebugLog.debugLog(TAG, "updateApplianceList is already started");
                return;
            }
            try {
                context.unregisterReceiver(timeoutReceiver);
            } catch (IllegalArgumentException e) {
                // 未登録の場合は無視する
            }
            alarmManager.cancel(timeoutIntent);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void clearApplianceSummary() {
        applianceSwitch.setSummary("");
    }

    /**
     * Creates a dialog only when none exists, so repeated calls show just one. The dialog cannot
     * be cancelled, so it closes only through dismissProgressDialog, which is reached by
     * endProgress, onPause or the alarm.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            DebugLog.debugLog(TAG, "ProgressDialog show");
            context.registerReceiver(timeoutReceiver,
                    new IntentFilter("jp.co.welrirel.android.emopar.preference.appliance.ACTION_TIMEOUT_ALARM"),
                Context.RECEIVER_EXPORTED);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + 600000L, timeoutIntent);
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.progress_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void setListSummary(String summary) {
        applianceSwitch.setSummary(summary);
    }

    /**
     * Each appliance type string is looked up as a string resource with the same name. Empty types
     * and types with no resource (getIdentifier returns 0) are skipped. A label that already
     * appears as a substring of the text built so far is also skipped. For example, types A, A and
     * B with labels LA and LB give the header followed by "LA、LB". An empty list shows the empty
     * message instead.
     */
    private void updateApplianceList(final List appliances) {
        String summary;
        if (appliances.size() == 0) {
            summary = getResources().getString(R.string.appliance_empty_message);
        } else {
            StringBuilder listText = new StringBuilder();
            for (int i = 0; i < appliances.size(); i++) {
                String aptype = ((Appliance2) appliances.get(i)).getApplianceType();
                if (!TextUtils.isEmpty(aptype)) {
                    int type = getResources().getIdentifier(aptype, "string", context.getPackageName());
                    if (type > 0) {
                        if (listText.indexOf(getResources().getString(type)) < 0) {
                            if (listText.length() > 0) {
                                listText.append("、");
                            }
                            listText.append(getResources().getString(type));
                        }
                    }
                }
            }
            summary = getResources().getString(R.string.appliance_summary_header)
                    + listText.toString();
        }
        final String text = summary;
        handler.post(() -> setListSummary(text));
    }

    private void postSummaryRes(final int id) {
        handler.post(() -> setSwitchSummaryRes(id));
    }

    private void setSwitchSummaryRes(final int id) {
        applianceSwitch.setSummary(id);
    }

    private void postApplianceChecked(final boolean checked) {
        handler.post(() -> setApplianceChecked(checked));
    }

    private void postHomeChecked(final boolean checked) {
        handler.post(() -> setHomeChecked(checked));
    }

    private void setApplianceChecked(boolean checked) {
        applianceSwitch.setChecked(checked);
    }

    private void setHomeChecked(boolean checked) {
        cocoroHomePreference.setEnabled(checked);
    }

    /**
     * Synchronized with endProgress. The flag changes at once, while the dialog itself appears
     * later through the handler, so the guards in the request methods see the new value before the
     * dialog is shown.
     */
    private synchronized void beginProgress() {
        DebugLog.debugLog(TAG, "showProgressDialog");
        handler.post(() -> showProgressDialog());
        progressShowing = true;
    }

    private synchronized void endProgress() {
        DebugLog.debugLog(TAG, "dismissProgressDialog");
        progressShowing = false;
        handler.post(() -> dismissProgressDialog());
    }

    /**
     * Uses the same guards as stopLink, refreshLinkStatus and fetchAppliances: offline is reported
     * and stops the call, and a running request also stops it.
     */
    private void startLink() {
        if (!isNetworkConnected()) {
            linkStatus = STATUS_OFFLINE;
            refreshUi();
            return;
        }

        if (progressShowing) {
            DebugLog.debugLog(TAG, "startLink is already called");
            return;
        }

        cocoroLinker.enableLink();
    }

    private void stopLink() {
        if (!isNetworkConnected()) {
            linkStatus = STATUS_OFFLINE;
            refreshUi();
            return;
        }

        if (progressShowing) {
            DebugLog.debugLog(TAG, "stopLink is already called");
            return;
        }

        cocoroLinker.disableLink();
    }

    /**
     * The switch always follows ApplianceUtility.isLinked, not linkStatus. STATUS_OFFLINE and
     * STATUS_ERROR leave the home preference unchanged. STATUS_ON sets no summary here, because
     * fetchAppliances fills it in later.
     */
    private void refreshUi() {
        boolean linked = ApplianceUtility.isLinked(context);
        postApplianceChecked(linked);
        switch (linkStatus) {
        case STATUS_UNCHECKED:
            postSummaryRes(R.string.appliance_status_unchecked);
            postHomeChecked(false);
            break;
        case STATUS_OFF:
            postSummaryRes(R.string.appliance_status_unavailable);
            postHomeChecked(true);
            break;
        case STATUS_OFFLINE:
            postSummaryRes(R.string.appliance_status_offline);
            break;
        case STATUS_ON:
            fetchAppliances();
            postHomeChecked(true);
            break;
        case STATUS_ERROR:
            postSummaryRes(R.string.appliance_status_error);
            break;
        }
    }

    /**
     * The summary is cleared before the request is sent. Each call creates a new connector that
     * uses the stored link token.
     */
    private void fetchAppliances() {
        if (!isNetworkConnected()) {
            linkStatus = STATUS_OFFLINE;
            refreshUi();
            return;
        }

        if (progressShowing) {
            DebugLog.debugLog(TAG, "getAppliance is already called");
            return;
        }

        handler.post(() -> clearApplianceSummary());
        ApplianceConnector connector = new ApplianceConnector(context, applianceListener);
        connector.getAppliances(CocoroPrefs.getLinkToken(context));
    }

    /**
     * Uses the deep link when the external app is installed, and otherwise shows the install
     * dialog. Either way needsRefresh is set, so returning to this screen checks the link again.
     */
    private void openApplianceList() {
        if (ApplianceUtility.isCocoroHomeInstalled(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("cocorohome://launch?screen=appliance_list"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            HomeAppInstallDialog.newInstance().show(getFragmentManager(), TAG);
        }
        needsRefresh = true;
    }
}
