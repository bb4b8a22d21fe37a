/*
 * Builds HTML rationale text for runtime permissions, shows it, and re-requests the permissions
 * when the user confirms. buildPermissionMessage and buildLimitedMessage each start with an intro
 * string and append one paragraph per permission group found in the given array; callers pass the
 * result to newInstance, whose arguments onCreateDialog requires. The positive button sends the
 * request through the parent fragment when nested, else through the activity. A cancel calls a
 * DismissListener resolved at attach time, which defaults to finishing the activity.
 */
package app.permission.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;

public class PermissionRationaleFragment extends DialogFragment {

    public interface DismissListener {
        void onDismiss(final DialogInterface dialog);
    }

    private DismissListener listener = null;

    /**
     * Each group adds at most one paragraph, however many of its permissions are listed. The
     * paragraph order is fixed by the checks below, not by the array. An array with none of the
     * listed permissions yields only the intro.
     */
    public static String buildPermissionMessage(final Context context, final String[] permissions) {
        final StringBuilder messageBuilder = new StringBuilder();

        // The literal token "009688" in the intro is replaced by the accent color as six hex
        // digits. %08x gives eight digits including alpha, and substring(2) drops the alpha, so
        // 0xFF112233 becomes "ff112233" and then "112233".
        messageBuilder.append(context.getString(R.string.alert_permission_rationale_message_allow).replace("009688", String.format("%08x", ContextCompat.getColor(context, R.color.colorAccent)).substring(2)));
        final List<String> lPermissions = Arrays.asList(permissions);

        // Paragraphs are separated by two <br> tags because the text is later parsed as HTML.
        if (lPermissions.contains(Manifest.permission.READ_CALENDAR) || lPermissions.contains(Manifest.permission.WRITE_CALENDAR)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_calendar);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_microphone);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || lPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_location);
            messageBuilder.append("<br>").append("<br>").append(message);

            // On Android 12 and newer, if fine location is not yet granted, an extra line follows
            // after a single <br>. The primary color is passed to it as a format argument,
            // converted to hex the same way as above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final String limitedMessage = context.getString(R.string.alert_permission_rationale_message_add_fine_location, String.format("%08x", ContextCompat.getColor(context, R.color.colorPrimary)).substring(2));
                messageBuilder.append("<br>").append(limitedMessage);
            }
        }

        if (lPermissions.contains(Manifest.permission.ACTIVITY_RECOGNITION)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_kinesics);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        // The storage paragraph covers both the legacy read-storage permission and the
        // media-images permission.
        if (lPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                || lPermissions.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_storage);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.READ_PHONE_STATE)
                || lPermissions.contains(Manifest.permission.READ_PHONE_NUMBERS)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_phone);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.READ_CONTACTS)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_contacts);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT)
                || lPermissions.contains(Manifest.permission.BLUETOOTH_SCAN)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_bluetooth);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_notification);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        return messageBuilder.toString();
    }

    /**
     * A shorter variant with its own intro and only three groups: storage read or write, phone,
     * and contacts or accounts. No color substitution is done here.
     */
    public static String buildLimitedMessage(final Context context, final String[] permissions) {
        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(context.getString(R.string.alert_permission_rationale_message_allow2));
        final List<String> lPermissions = Arrays.asList(permissions);

        if (lPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                || lPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_storage2);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.READ_PHONE_STATE)
                || lPermissions.contains(Manifest.permission.READ_PHONE_NUMBERS)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_phone);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        if (lPermissions.contains(Manifest.permission.READ_CONTACTS)
                || lPermissions.contains(Manifest.permission.GET_ACCOUNTS)) {
            final String message = context.getString(R.string.alert_permission_rationale_message_contacts2);
            messageBuilder.append("<br>").append("<br>").append(message);
        }

        return messageBuilder.toString();
    }

    /**
     * Asking through the parent fragment makes that fragment's onRequestPermissionsResult receive
     * the result under requestCode. Without a parent, the activity receives it.
     */
    private void requestPermissions(final List<String> lPermission, final String[] permissions, final int requestCode, final DialogInterface dialog, final int which) {
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
        }
    }

    public static PermissionRationaleFragment newInstance(final String message, final String[] permissions, final int requestCode) {
        final PermissionRationaleFragment fragment = new PermissionRationaleFragment();
        final Bundle bundle = new Bundle();
        // Unlike the other factories in this package, a null message is stored as-is, and
        // onCreateDialog then rejects it.
        bundle.putString("message", message);
        bundle.putStringArray("permissions", permissions);
        bundle.putInt("request_code", requestCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof DismissListener) {
            listener = (DismissListener) fragment;
        } else if (context instanceof DismissListener) {
            listener = (DismissListener) context;
        } else {
            // The fallback closes the host activity when the rationale is cancelled.
            listener = new DismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    getActivity().finish();
                }
            };
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String message = args.getString("message");
        final String[] permissions = args.getStringArray("permissions");
        final int requestCode = args.getInt("request_code");
        final List<String> lPermissions = Arrays.asList(permissions);

        // request_code is checked with containsKey because getInt returns 0 for a missing key,
        // which would be indistinguishable from a real code of 0.
        if (message == null || permissions == null || !args.containsKey("request_code")) {
            throw new IllegalStateException();
        }

        // Only a positive button exists, so backing out always goes through onCancel to the
        // listener.
        return MaterialDialogs.createDialogBuilderWithTitleRes(requireActivity(), R.string.alert_permission_required_title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.label_permission_go_to_settings, (dialog, which) -> requestPermissions(lPermissions, permissions, requestCode, dialog, which))
                .create();
    }
}
