/*
 * Dialog fragment shown when the home app is missing. Its only button opens the app's Play Store
 * page, and cancelling the dialog clears a flag through ApplianceUtility.
 */
package app.settings;

import app.appliance2.ApplianceUtility;
import app.device.MaterialDialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * ホームアプリ未インストール時に使用する、ストアへリンクするダイアログ
 */
public class HomeAppInstallDialog extends DialogFragment {

    // ストアの対象ページを開く
    private void openHomeStore(DialogInterface dialog, int id) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerhub");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the store view open as a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static HomeAppInstallDialog newInstance() {
        return new HomeAppInstallDialog();
    }

    /**
     * Runs only on a cancel, such as the back key or a tap outside, and not when the store button
     * closes the dialog, so choosing the store leaves the flag as it was.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ApplianceUtility.setNeedChEnable(getActivity(), false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilderWithTitleRes(
                requireActivity(), R.string.dialog_title_home_app_notinstalled);
        builder
                .setMessage(R.string.dialog_msg_home_app_notinstalled)
                .setPositiveButton(R.string.action_link_store, (dialog, which) -> openHomeStore(dialog, which));
        return builder.create();
    }
}
