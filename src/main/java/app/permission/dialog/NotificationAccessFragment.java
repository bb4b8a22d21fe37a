/*
 * Decides whether the app still needs notification listener access and, when it does, shows a
 * dialog that opens the system listener detail page for the app's NotificationTrigger component.
 * isAccessRequestNeeded combines two checks: the planner consent recorded in
 * ConsentPreferenceManager, and whether every required listener component is enabled in secure
 * settings. Declining clears that consent, notifies the listener and dismisses; cancelling only
 * notifies. The listener comes from the parent fragment, then the host context, else a default
 * that finishes the activity.
 */
package app.permission.dialog;

import app.consent.ConsentPreferenceManager;
import app.util.DebugLog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.notification.NotificationCallerPlanner;
import jp.co.welrirel.android.environment.catcher.notification.NotificationTrigger;

public class NotificationAccessFragment extends DialogFragment {

    /**
     * Flattened component names, in package/class form, that must all appear in the enabled list
     * for access to count as granted.
     */
    private static final List<String> requiredListeners
            = new ArrayList<>(Arrays.asList(new String[]{"jp.co.welrirel.android.emopar/jp.co.welrirel.android.environment.catcher.notification.NotificationTrigger"}));

    /**
     * Key under which the planner consent is both read and cleared.
     */
    private static final String plannerClassName = NotificationCallerPlanner.class.getName();

    public interface NotificationAccessListener {
        void onNotificationAccessCancel(final DialogInterface dialog);
    }

    private NotificationAccessListener listener = null;

    // Granted when every required listener appears among the enabled notification listeners
    public static boolean isAccessGranted(final Context context) {
        // Works on a copy so the shared static list keeps every entry across calls.
        List<String> listeners = new ArrayList<>(requiredListeners);
        // This secure setting holds a colon-separated list of enabled listener components. A null
        // or empty value leaves the copy full, so the method returns false.
        final String rawListeners = android.provider.Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (rawListeners != null && !rawListeners.isEmpty()) {
            final String[] names = rawListeners.split(":");
            try {
                for(String name : names) {
                    // Each matching name removes one entry. For example, with required [A] and
                    // enabled "B:A", A is removed on the second name, the list ends empty and
                    // access counts as granted.
                    for(int i = 0; i < listeners.size(); ++i) {
                        if(name.equals(listeners.get(i))) {
                            listeners.remove(i);
                            break;
                        }
                    }
                }
            } catch(IndexOutOfBoundsException ignored) {}
        }
        DebugLog.debugLog("NotificationAccessRequestDialog", "notification access setting is " + (listeners.isEmpty() ? "" : "NOT ") + "granted.");
        return listeners.isEmpty();
    }

    public static boolean hasPlannerSetting(final Context context) {
        return ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(plannerClassName);
    }

    private void finishActivity(final DialogInterface dialog) {
        getActivity().finish();
    }

    /**
     * Runs from the show listener, after the dialog's views exist. A NullPointerException is
     * swallowed, leaving the button in its default color.
     */
    private void tintNegativeButton(final DialogInterface dialog) {
        try {
            final Button negativeBtn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeBtn.setTextColor(requireContext().getColor(R.color.colorTextNo));
        } catch (NullPointerException ignored) {
        }
    }

    private void openNotificationSettings() {
        // Targets the detail page for this app's NotificationTrigger, built from the runtime
        // package name rather than from the fixed string in requiredListeners.
        final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
        intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                new ComponentName(requireContext().getPackageName(), NotificationTrigger.class.getName()).flattenToString());
        // Started from this fragment with request code 0, so any result is delivered to this
        // fragment rather than to its parent or the activity.
        startActivityForResult(intent, 0);
    }

    private void onPositive(final DialogInterface dialog, final int which) {
        openNotificationSettings();
    }

    private void onNegative(final DialogInterface dialog, final int which) {
        // Clearing consent makes hasPlannerSetting false, so isAccessRequestNeeded stops returning
        // true until consent is given again.
        ConsentPreferenceManager.getInstance(getActivity()).setAgreedFor(plannerClassName, false);
        if (listener != null) {
            listener.onNotificationAccessCancel(dialog);
        }
        // Uses dismiss rather than cancel, so onCancel does not fire and the listener is called
        // only once.
        dismiss();
    }

    public static boolean isAccessRequestNeeded(final Context context) {
        // Short-circuits: without planner consent, the secure setting is never read.
        return hasPlannerSetting(context) && !isAccessGranted(context);
    }

    public static NotificationAccessFragment newInstance() {
        return new NotificationAccessFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof NotificationAccessListener) {
            listener = (NotificationAccessListener) fragment;
        } else if (context instanceof NotificationAccessListener) {
            listener = (NotificationAccessListener) context;
        } else {
            // The fallback closes the host activity when the user backs out.
            listener = dialog -> finishActivity(dialog);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onNotificationAccessCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the platform AlertDialog rather than MaterialDialogs, which matches the
        // android.app.AlertDialog cast in tintNegativeButton.
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_notification_access_title)
                .setMessage(R.string.alert_notification_access_message)
                .setPositiveButton(R.string.label_permission_set, (dialog1, which) -> onPositive(dialog1, which))
                .setNegativeButton(R.string.label_notification_access_not_set, (dialog1, which) -> onNegative(dialog1, which))
                .create();
        dialog.setOnShowListener(dialog1 -> tintNegativeButton(dialog1));
        return dialog;
    }
}
